/*
 * Tests how StatsRepository stores stats and how they are sent. Stats go out in batches after
 * opt-in and stay stored without consent or without a server. Stored data is masked yet read back
 * unchanged, oldest first, and the state for each type is saved and loaded.
 */
package com.calvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvevio.core.Config_;
import com.calvevio.stats.Stat;
import com.calvevio.stats.StatState;
import com.calvevio.stats.StatsRepository;
import com.calvevio.stats.StatsRepository_;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    private final Host host = new Host();

    private final StatsRepository repository = StatsRepository_.getInstance_(host.context);

    @After
    public void stopServer() {
        host.stopServer();
    }

    /**
     * Adds count DP stats whose data runs from "data 1" to "data <count>".
     */
    private void addStats(int count) throws Exception {
        for (int i = 1; i <= count; i++) {
            repository.add(Stat.Type.DP, "data " + i);
        }
    }

    @Test
    public void storedStatsAreSentInBatchesOfFiveAfterOptIn() throws Exception {
        addStats(7);
        MobileStats.init(host.context, "KEY", host.startServer());
        // The opt-in triggers the send; posts.get(0) is the opt-in answer itself, so the stat
        // posts start at index 1.
        MobileStats.agreedToTerms(true);

        // This prefix starts every DP message; stripping it leaves only the stat's data.
        String header = "dp_1=KEY|,|0.1.0|,|and|,|" + Config_.getInstance_(host.context).getDeviceUUID() + "|,|";
        List<String> sent = new ArrayList<>();
        for (List<String> post : host.posts.subList(1, host.posts.size())) {
            sent.add(post.size() + ":" + post.get(0).replace(header, ""));
        }
        // Seven stats go out as two POSTs: five messages starting with data 1, then two starting
        // with data 6.
        assertEquals(Arrays.asList("5:data 1", "2:data 6"), sent);
        // The second message of the last POST is data 7, so order is kept within a batch.
        assertEquals(header + "data 7", host.posts.get(2).get(1));
        // Nothing is left stored once both batches have gone.
        assertEquals(0, repository.list(10).size());
    }

    @Test
    public void statsStayBeforeOptInWhenServerIsDownAndAfterOptOut() throws Exception {
        addStats(2);
        String url = host.startServer();
        MobileStats.init(host.context, "KEY", url);
        // Before any opt-in, init sends none of the stored stats.
        assertEquals(0, host.posts.size());

        host.restart();
        MobileStats.init(host.context, "KEY", "http://127.0.0.1:1/");
        MobileStats.agreedToTerms(true);
        // With the server unreachable, the opt-in sends nothing and both stats stay stored.
        assertEquals(2, repository.list(10).size());

        MobileStats.agreedToTerms(false);
        host.restart();
        MobileStats.init(host.context, "KEY", url);
        // After an opt-out, a restart with a working server still sends nothing and keeps the
        // stats.
        assertEquals(0, host.posts.size());
        assertEquals(2, repository.list(10).size());
    }

    @Test
    public void statsAreMaskedAndComeBackIntactOldestFirst() throws Exception {
        repository.add(Stat.Type.LH, "héllo wörld ✓ 0123456789");
        repository.add(Stat.Type.SH, "second");
        repository.add(Stat.Type.AH, "third");

        String hex = host.rows("Stats", "hex(data)").get(0);
        // The hex of the stored blob must not contain the given run, so the text is not kept in
        // plain form.
        assertTrue(hex, !hex.contains("6C6C6F2077"));
        // list(2) returns only the two oldest stats, in the order they were added.
        List<Stat> stats = repository.list(2);
        assertEquals(2, stats.size());
        assertEquals(Stat.Type.LH, stats.get(0).type);
        // Non-ASCII characters come back unchanged after unmasking.
        assertEquals("héllo wörld ✓ 0123456789", stats.get(0).data);
        assertEquals("second", stats.get(1).data);

        // remove drops only the listed stats, which leaves "third" as the oldest.
        repository.remove(stats);
        assertEquals("third", repository.list(5).get(0).data);
    }

    @Test
    public void savedStateLoadsBackFromTheDatabase() throws Exception {
        long before = System.currentTimeMillis();
        repository.saveState(Stat.Type.PPV, "first");
        // A second save for the same type replaces the first, as the load of "state" shows.
        repository.saveState(Stat.Type.PPV, "state");

        StatState state = StatsRepository_.getInstance_(host.context).loadState(Stat.Type.PPV);
        assertEquals(Stat.Type.PPV, state.type);
        assertEquals("state", state.data);
        assertTrue(state.last >= before && state.last <= System.currentTimeMillis());
        // A type that was never saved loads as null.
        assertEquals(null, StatsRepository_.getInstance_(host.context).loadState(Stat.Type.SH));
    }
}
