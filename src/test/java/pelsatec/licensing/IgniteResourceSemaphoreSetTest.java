/*
 * Tests IgniteResourceSemaphoreSet on one real node. Permits are held per holder id with a lease
 * in milliseconds. Each test uses its own semaphore name, because Ignite semaphores are shared
 * cluster-wide by name while JUnit builds a new set for every test method.
 */
package pelsatec.licensing;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteInterruptedException;
import org.apache.ignite.IgniteSemaphore;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IgniteResourceSemaphoreSetTest {

    static Ignite ignite;
    static ScheduledExecutorService exec = Executors.newScheduledThreadPool(1);
    IgniteResourceSemaphoreSet set = new IgniteResourceSemaphoreSet(exec, new ReentrantReadWriteLock());

    @BeforeAll
    static void start() {
        ignite = TestNodes.start("sem", 47660, "sem-cluster");
    }

    @AfterAll
    static void stop() {
        exec.shutdownNow();
        ignite.close();
    }

    Supplier<IgniteSemaphore> sem(String name, int permits) {
        // Uses failover-safe, create-if-missing semaphores: the first call makes the named
        // semaphore with the given permits, and later calls get the existing one.
        return () -> ignite.semaphore(name, permits, true, true);
    }

    static void awaitPermits(IgniteResourceSemaphoreSet s, String name, int n) {
        // Polls every 20 ms and cuts the test off after 5 seconds, because expiry happens in the
        // background and an immediate assert could race it.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            while (s.availablePermits(name) != n)
                Thread.sleep(20);
        });
    }

    @Test
    void acquireRenewReleaseAndRefusals() {
        set.addSemaphore(sem("a", 1));
        // With one permit, p1 takes it. p2's try then fails without waiting, and a second try by
        // p1 is refused with IllegalStateException instead of being counted twice.
        set.acquire("a", "p1", 10_000);
        assertEquals(0, set.availablePermits("a"));
        assertFalse(set.tryAcquire("a", "p2", 10_000));
        assertThrows(IllegalStateException.class, () -> set.tryAcquire("a", "p1", 10_000));
        set.renew("a", "p1", 10_000);
        // The first release frees the permit, and the second by the same holder changes nothing.
        // Renewing a lease that is no longer held throws.
        set.release("a", "p1");
        assertEquals(1, set.availablePermits("a"));
        set.release("a", "p1");
        assertEquals(1, set.availablePermits("a"));
        assertThrows(IllegalStateException.class, () -> set.renew("a", "p1", 10_000));
        // An unknown name throws on acquire and on release, but reports 0 available permits
        // instead of throwing.
        assertThrows(IllegalStateException.class, () -> set.tryAcquire("none", "p3", 10_000));
        assertThrows(IllegalStateException.class, () -> set.release("none", "p3"));
        assertEquals(0, set.availablePermits("none"));
        assertTrue(set.tryAcquire("a", "p2", 10_000));
        set.release("a", "p2");
    }

    @Test
    void leaseRunsOutUnlessRenewed() throws Exception {
        set.addSemaphore(sem("b", 2));
        // Trace: both permits are taken with 300 ms leases and p1 is renewed to 10 s. When p2's
        // lease runs out the count rises to 1, and 400 ms later it is still 1 because p1 holds.
        // Releasing the expired p2 frees nothing; releasing p1 brings the count back to 2.
        assertTrue(set.tryAcquire("b", "p1", 300));
        assertTrue(set.tryAcquire("b", "p2", 300));
        set.renew("b", "p1", 10_000);
        awaitPermits(set, "b", 1);
        Thread.sleep(400);
        assertEquals(1, set.availablePermits("b"));
        set.release("b", "p2");
        assertEquals(1, set.availablePermits("b"));
        set.release("b", "p1");
        assertEquals(2, set.availablePermits("b"));
    }

    @Test
    void cancelAcquireInterruptsWaiter() throws Exception {
        set.addSemaphore(sem("c", 1));
        assertTrue(set.tryAcquire("c", "p1", 10_000));
        AtomicReference<Throwable> err = new AtomicReference<>();
        Thread t = new Thread(() -> {
            try {
                set.acquire("c", "p2", 10_000);
            } catch (Throwable e) {
                err.set(e);
            }
        });
        t.start();
        Thread.sleep(200);
        assertTrue(t.isAlive());
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            // cancelAcquire is repeated until the thread ends, so the test does not depend on the
            // cancel arriving after the waiter has started waiting.
            while (t.isAlive()) {
                set.cancelAcquire("c", "p2");
                t.join(100);
            }
        });
        // A cancelled waiter ends with IgniteInterruptedException and holds no permit, so p2 can
        // acquire normally once p1 releases.
        assertInstanceOf(IgniteInterruptedException.class, err.get());
        assertEquals(0, set.availablePermits("c"));
        set.release("c", "p1");
        assertTrue(set.tryAcquire("c", "p2", 10_000));
        set.release("c", "p2");
    }

    @Test
    void regexNamesMatchWholeName() {
        // The extra true turns on regex names. scan-.* serves every name it matches in full, and
        // those names share its permits, which is why scan-b is refused while scan-a holds the
        // permit.
        IgniteResourceSemaphoreSet rs = new IgniteResourceSemaphoreSet(exec, true, new ReentrantReadWriteLock());
        rs.addSemaphore(sem("scan-.*", 1));
        assertTrue(rs.tryAcquire("scan-a", "r1", 10_000));
        assertEquals(0, rs.availablePermits("scan-.*"));
        assertFalse(rs.tryAcquire("scan-b", "r2", 10_000));
        // x-scan-a contains a match but is not a match as a whole, so no semaphore is found.
        assertThrows(IllegalStateException.class, () -> rs.tryAcquire("x-scan-a", "r3", 10_000));
        rs.release("scan-a", "r1");
        assertEquals(1, rs.availablePermits("scan-.*"));
        assertTrue(rs.removeSemaphore("scan-.*").isPresent());
        assertThrows(IllegalStateException.class, () -> rs.tryAcquire("scan-a", "r4", 10_000));
    }
}
