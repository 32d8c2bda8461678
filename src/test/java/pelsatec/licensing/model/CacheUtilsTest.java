/*
 * Checks the CacheUtils helpers against one Ignite node started for the class. doAtomically must
 * commit a transactional cache's writes on success and roll all of them back when the body throws.
 * doWithLock must run its body only while holding the lock, release it even after a checked
 * exception, and refuse to run when the lock cannot be taken.
 */
package pelsatec.licensing.model;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.cache.CacheException;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pelsatec.licensing.IgniteUtils;
import pelsatec.licensing.TestNodes;

class CacheUtilsTest {

    static Ignite ignite;

    @BeforeAll
    static void start() {
        // Port 47665 lies inside the discovery range TestNodes configures; the node is closed in
        // stop after all tests.
        ignite = TestNodes.start(null, 47665, "cacheutils-cluster");
    }

    @AfterAll
    static void stop() {
        ignite.close();
    }

    @Test
    void doAtomicallyCommitsOrRollsBack() {
        // A transactional replicated cache, so the puts made inside doAtomically take part in one
        // transaction.
        IgniteCache<String, Integer> c = IgniteUtils.<String, Integer>createTransactionalReplicatedSyncCache(
            () -> ignite, "cu-tx", new ArrayList<>(), null).get();
        assertEquals(7, CacheUtils.doAtomically(() -> { c.put("a", 1); return 7; }));
        assertEquals(1, c.get("a"));
        IllegalStateException boom = new IllegalStateException();
        // The thrown exception comes back wrapped in a RuntimeException whose cause is the
        // original instance.
        RuntimeException e = assertThrows(RuntimeException.class, () -> CacheUtils.doAtomically(() -> {
            c.put("b", 2);
            c.put("a", 3);
            throw boom;
        }));
        assertSame(boom, e.getCause());
        // Both writes of the failed block are undone: b is absent and a still holds 1, not 3.
        assertFalse(c.containsKey("b"));
        assertEquals(1, c.get("a"));
    }

    @Test
    void doWithLockHoldsLockAndReleasesIt() {
        ReentrantLock lock = new ReentrantLock();
        assertTrue(CacheUtils.doWithLock(lock, lock::isHeldByCurrentThread));
        assertFalse(lock.isLocked());
        // The checked IOException reaches the caller unwrapped, and the lock is released anyway.
        assertThrows(IOException.class, () -> CacheUtils.doWithLock(lock, () -> { throw new IOException(); }));
        assertFalse(lock.isLocked());
    }

    @Test
    void doWithLockFailsWhenLockUnavailable() {
        // tryLock always refuses and unlock fails the test, so doWithLock must give up with
        // CacheException without running the body or calling unlock.
        ReentrantLock never = new ReentrantLock() {
            @Override
            public boolean tryLock(long t, TimeUnit u) {
                return false;
            }

            @Override
            public void unlock() {
                fail("unlock of a lock not held");
            }
        };
        assertThrows(CacheException.class, () -> CacheUtils.doWithLock(never, () -> fail("ran without lock")));
    }
}
