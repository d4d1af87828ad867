/*
 * Tests the master election using rows inserted straight into AppInfo: which package wins, the
 * pruning of uninstalled packages, and how opting out and in through MobileStats changes the
 * table. Each test builds its own Host, which resets the singletons. The assertions rely on this
 * app's package being com.calvevio under Robolectric.
 */
package com.calvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvevio.appinfo.AppInfoRepository;
import com.calvevio.appinfo.AppInfoRepository_;
import com.calvevio.elections.MasterElection;
import com.calvevio.elections.MasterElection_;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MasterElectionTest {

    private final Host host = new Host();

    private final AppInfoRepository repository = AppInfoRepository_.getInstance_(host.context);

    @Test
    public void masterHasMostPermissionsAndFirstNameOnTies() {
        MasterElection election = MasterElection_.getInstance_(host.context);
        // One app with three permissions is the master, but it is not this package, so hasAppData
        // is true and isMaster is false.
        host.insertAppInfo("com.c", 3);
        assertTrue(election.hasAppData());
        assertFalse(election.isMaster());

        host.insertAppInfo("com.calvevio", 5);
        host.insertAppInfo("com.b", 5);
        // Two apps tie at five permissions, and com.b, which comes first by name, wins over
        // com.calvevio.
        assertEquals("com.b", repository.getMasterAppPackage());
        assertFalse(election.isMaster());

        host.insertAppInfo("com.a", 4);
        repository.remove("com.b");
        // Once com.b is gone, com.calvevio with five permissions beats com.a with four and com.c
        // with three.
        assertTrue(election.isMaster());
    }

    @Test
    public void removeUninstalledAppsKeepsOnlyInstalledOnes() {
        host.insertAppInfo("com.gone", 1);
        host.insertAppInfo("com.calvevio", 2);
        host.insertAppInfo("com.also.gone", 3);

        // The two packages that are not installed under Robolectric are removed, and the call
        // returns how many rows went.
        assertEquals(2, repository.removeUninstalledApps());
        assertEquals(Arrays.asList("package_name=com.calvevio"), host.rows("AppInfo", "package_name"));
    }

    @Test
    public void onlyOptInToOptOutElectsNewMaster() throws Exception {
        // Nothing listens on port 1, so any send fails; this test checks only the table.
        MobileStats.init(host.context, "KEY", "http://127.0.0.1:1/");
        host.insertAppInfo("com.gone", 1);

        // An opt-out before any opt-in leaves com.gone in place; the opt-in after it adds this
        // app's row after it.
        MobileStats.agreedToTerms(false);
        MobileStats.agreedToTerms(true);
        assertEquals(Arrays.asList("package_name=com.gone", "package_name=com.calvevio"),
                host.rows("AppInfo", "package_name"));

        MobileStats.agreedToTerms(false);
        // An opt-out after an opt-in removes this app and prunes com.gone, which is not installed,
        // leaving the table empty.
        assertEquals(Arrays.asList(), host.rows("AppInfo", "package_name"));
    }
}
