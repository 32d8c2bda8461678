/*
 * Drives SessionKeeper against one Ignite node by starting, pinging and ending sessions described
 * by SessionPacket (session id and IP). The tests check the total and per-IP session limits,
 * licence expiry and the two counts kept. Every keeper shares the sk-sessions cache and the
 * sk-lock lock, but each uuid has its own atomic counter. Some updates run on the single-thread io
 * executor, so tests call drain before reading counts.
 */
package pelsatec.licensing.model;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pelsatec.licensing.IgniteUtils;
import pelsatec.licensing.SessionPacket;
import pelsatec.licensing.TestNodes;

class SessionKeeperTest {

    static Ignite ignite;
    static Supplier<IgniteCache<String, Object>> cache;
    /**
     * One thread for the keepers' background work; drain relies on it being single-threaded.
     */
    static ScheduledExecutorService io = Executors.newSingleThreadScheduledExecutor();
    /**
     * Expiry one hour ahead, for keepers whose licence is still valid.
     */
    static final Date FUTURE = new Date(System.currentTimeMillis() + 3_600_000L);

    @BeforeAll
    static void start() {
        ignite = TestNodes.start("sessions", 47661, "sessions-cluster");
        cache = IgniteUtils.createTransactionalReplicatedSyncCache(() -> ignite, "sk-sessions", new ArrayList<>(), null);
    }

    @AfterAll
    static void stop() {
        io.shutdownNow();
        ignite.close();
    }

    /**
     * Keepers built with the same uuid share the counter uuid + "-count" and the cache, so a new
     * keeper sees sessions started by an earlier one.
     */
    static SessionKeeper keeper(String uuid, Date expires, int max, int perIp) {
        return new SessionKeeper(uuid, cache::get, () -> ignite.reentrantLock("sk-lock", true, false, true),
            () -> ignite.atomicLong(uuid + "-count", 0, true), expires, max, perIp, io);
    }

    static SessionPacket p(String id, String ip) {
        return new SessionPacket(id, ip);
    }

    static void drain() throws Exception {
        // An empty task submitted and awaited returns only after every task queued before it on
        // the single thread has run.
        io.submit(() -> { }).get();
    }

    @Test
    void startPingEndAndDuplicate() throws Exception {
        SessionKeeper k = keeper("u1", FUTURE, 5, 1);
        assertTrue(k.sessionStart(p("s1", "127.0.0.1")));
        // A second start for an active id is refused even from another IP. A ping from a new IP is
        // accepted, but a ping for an unknown id is not.
        assertFalse(k.sessionStart(p("s1", "127.0.0.2")));
        assertTrue(k.sessionPing(p("s1", "127.0.0.3")));
        assertFalse(k.sessionPing(p("s2", "127.0.0.1")));
        drain();
        assertEquals(1, k.getSessionCount());
        assertEquals(1, k.getActualSessionCount());
        assertTrue(k.sessionEnd(p("s1", "127.0.0.3")));
        // The second end finds no session and returns false.
        assertFalse(k.sessionEnd(p("s1", "127.0.0.3")));
        drain();
        assertEquals(0, k.getSessionCount());
        assertEquals(0, k.getActualSessionCount());
    }

    @Test
    void limitRefusesNewSessionsAfterRescan() throws Exception {
        SessionKeeper k = keeper("u2", FUTURE, 2, 1);
        // The counter is forced to 7, above max 2, yet the next start is accepted and after drain
        // the count reads 1, so the count was rebuilt from the sessions actually held.
        ignite.atomicLong("u2-count", 0, true).getAndSet(7);
        assertTrue(k.sessionStart(p("a", "127.0.0.1")));
        drain();
        assertEquals(1, k.getSessionCount());
        assertTrue(k.sessionStart(p("b", "127.0.0.1")));
        drain();
        // With a and b active and max 2, a third session is refused. Ending a frees a place, even
        // though its end packet carries an empty IP, so ending matches by session id.
        assertFalse(k.sessionStart(p("c", "127.0.0.2")));
        assertTrue(k.sessionEnd(p("a", "")));
        drain();
        assertTrue(k.sessionStart(p("c", "127.0.0.2")));
    }

    @Test
    void perIpAllowanceAtLimitAndCounts() throws Exception {
        SessionKeeper k = keeper("u3", FUTURE, 1, 2);
        // A session under another uuid in the shared cache, which must not count toward u3's
        // limit.
        assertTrue(keeper("other", FUTURE, 5, 2).sessionStart(p("o", "127.0.0.1")));
        assertTrue(k.sessionStart(p("a", "127.0.0.1")));
        drain();
        assertFalse(k.sessionStart(p("b", "127.0.0.2")));
        assertTrue(k.sessionStart(p("c", "127.0.0.1")));
        drain();
        assertFalse(k.sessionStart(p("d", "127.0.0.1")));
        assertEquals(Map.of("127.0.0.1", 2), k.updateEffectiveSessionCount());
        assertEquals(1, k.getSessionCount());
        assertEquals(2, k.getActualSessionCount());
    }

    @Test
    void expiredLicenceRefusesStartAndPingButEnds() throws Exception {
        keeper("u4", FUTURE, 5, 1).sessionStart(p("a", "127.0.0.1"));
        // Same uuid as the keeper above, so it sees session a, but its licence ended a second ago.
        SessionKeeper k = keeper("u4", new Date(System.currentTimeMillis() - 1000), 5, 1);
        assertFalse(k.sessionStart(p("b", "127.0.0.1")));
        assertFalse(k.sessionPing(p("a", "127.0.0.1")));
        // Ending still works after expiry, so open sessions can be closed and both counts drop to
        // zero.
        assertTrue(k.sessionEnd(p("a", "127.0.0.1")));
        drain();
        assertEquals(0, k.getActualSessionCount());
        assertEquals(0, k.getSessionCount());
    }

    @Test
    void removeAllSessionsClearsRecordsAndCount() throws Exception {
        SessionKeeper k = keeper("u5", FUTURE, 5, 1);
        assertTrue(k.sessionStart(p("a", "127.0.0.1")));
        assertTrue(k.sessionStart(p("b", "127.0.0.2")));
        drain();
        // Clears every record and the count with no drain needed, after which the same id can
        // start again.
        k.removeAllSessions();
        assertEquals(0, k.getActualSessionCount());
        assertEquals(0, k.getSessionCount());
        assertTrue(k.sessionStart(p("a", "127.0.0.1")));
    }
}
