/*
 * End-to-end tests of the MobileStats entry points against Host's recording server. init must
 * create the three tables and persist the key, the URL and a device UUID without posting anything.
 * hasViewedTerms must fail before init and turn true after any answer. Each answer must be posted
 * and must add or remove this app's AppInfo row.
 */
package com.calvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.calvevio.core.Config;
import com.calvevio.core.Config_;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileStatsTest {

    private final Host host = new Host();

    @After
    public void stopServer() {
        host.stopServer();
    }

    @Test
    public void initCreatesTablesAndKeepsConfigAndUuid() throws Exception {
        String url = host.startServer();
        MobileStats.init(host.context, "KEY", url);

        Config config = Config_.getInstance_(host.context);
        String uuid = config.getDeviceUUID();
        assertNotNull(uuid);
        assertEquals("KEY", config.getApiKey());
        assertEquals(url, config.getApiUrl());
        for (String table : new String[]{"AppInfo", "Stats", "StatState"}) {
            // Querying only _ID proves that each table exists and is empty.
            assertEquals(Collections.emptyList(), host.rows(table, "_ID"));
        }

        // A simulated restart clears the singletons but keeps the stored preferences, so the
        // second init must reuse the same UUID.
        host.restart();
        MobileStats.init(host.context, "KEY", url);
        assertEquals(uuid, Config_.getInstance_(host.context).getDeviceUUID());
        // init alone never posts, even with a working server.
        assertEquals(Collections.emptyList(), host.posts);
    }

    @Test
    public void hasViewedTermsOnlyAfterAnAnswerAndAfterRestart() throws Exception {
        // Host() has just cleared the static state, so this is what a fresh process sees.
        assertThrows(IllegalStateException.class, MobileStats::hasViewedTerms);
        MobileStats.init(host.context, "KEY", host.startServer());
        assertFalse(MobileStats.hasViewedTerms());

        MobileStats.agreedToTerms(false);
        assertTrue(MobileStats.hasViewedTerms());

        host.restart();
        // A dead URL here shows that the stored viewed flag survives the restart without the
        // server.
        MobileStats.init(host.context, "KEY", "http://127.0.0.1:1/");
        assertTrue(MobileStats.hasViewedTerms());
    }

    @Test
    public void optInPostsAnswerAndSavesAppRowThenOptOutRemovesIt() throws Exception {
        MobileStats.init(host.context, "KEY", host.startServer());
        String uuid = Config_.getInstance_(host.context).getDeviceUUID();

        MobileStats.agreedToTerms(true);
        // The opt-in answer has already been sent, because Host runs background work inline.
        assertEquals(1, host.posts.size());
        String optIn = host.posts.get(0).get(0);
        // The expected message is optin_1=KEY, 0.1.0, and, the UUID, a run of digits, com.calvevio
        // and true, with the fields joined by |,|.
        assertTrue(optIn, optIn.matches("optin_1=KEY\\|,\\|0\\.1\\.0\\|,\\|and\\|,\\|"
                + uuid + "\\|,\\|\\d+\\|,\\|com\\.calvevio\\|,\\|true"));
        // The row holds this app's two declared permissions joined with semicolons, their count of
        // 2 and a version code of 0.
        assertEquals(Arrays.asList("package_name=com.calvevio permissions=android.permission.INTERNET;"
                        + "android.permission.ACCESS_NETWORK_STATE; perms_count=2 version_code=0"),
                host.rows("AppInfo", "package_name", "permissions", "perms_count", "version_code"));

        MobileStats.agreedToTerms(false);
        // The opt-out is posted as its own request ending in false, and the app's row is deleted.
        assertTrue(host.posts.get(1).get(0).endsWith("|,|com.calvevio|,|false"));
        assertEquals(Collections.emptyList(), host.rows("AppInfo", "package_name"));
    }
}
