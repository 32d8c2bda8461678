/*
 * Runs PerfTestApp in-process and as a separate JVM to check two things about the cluster-wide
 * permit counter. Its workers must share the counter without going over the limit. A process
 * stopped by SIGTERM must remove only its own holders from the counter. The first test captures
 * stdout and stderr into a buffer and inspects the log. The second starts a node here through
 * setup, then launches a child process, and waits for the child's log to report two nodes before
 * stopping it. Both tests set the netbeans system property and clear it in finally.
 */
package pelsatec.licensing;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.apache.ignite.IgniteAtomicLong;
import org.apache.ignite.IgniteState;
import org.apache.ignite.Ignition;
import org.junit.jupiter.api.Test;

class PerfTestAppTest {

    @Test
    void workersSharePermitsWithoutExceedingThem() {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Set before main runs and cleared in finally, so it does not leak into the other test.
        System.setProperty("netbeans", "true");
        try {
            System.setOut(new PrintStream(buf, true));
            // stderr goes into the same buffer, so stack traces printed by main are caught by the
            // check for "Exception" below.
            System.setErr(System.out);
            PerfTestApp.main(new String[] { "1", "2", "3", "2" });
        } finally {
            // Restored in finally, so a failure inside main cannot leave the JVM's streams
            // pointing at the buffer.
            System.setOut(out);
            System.setErr(err);
            System.clearProperty("netbeans");
        }
        String log = buf.toString();
        // The whole log is passed as the failure message, so a failing run shows all of its
        // output.
        assertFalse(log.contains("EXCEEDED PERMIT COUNT") || log.contains("Exception"), log);
        for (int i = 0; i < 3; i++)
            assertTrue(log.contains("[test-thread-name-" + i + "] finished all work and exiting"), log);
        // main must have stopped its node named stresstest-1 before returning.
        assertEquals(IgniteState.STOPPED, Ignition.state("stresstest-1"));
    }

    @Test
    void killedProcessTakesOnlyItsOwnHoldersOffTheSharedCounter() throws Exception {
        Path out = Path.of("target/perftest-killed.out");
        Process p = null;
        System.setProperty("netbeans", "true");
        try {
            PerfTestApp.setup(9);
            // Created if absent with initial value 0, under the same name whose value the test
            // checks after the child is stopped.
            IgniteAtomicLong counter = PerfTestApp.ignite.atomicLong("permitCounter", 0L, true);
            counter.incrementAndGet(); // a permit held on this node
            // The child uses this JVM's java binary and class path plus the ignite.jvmopts options
            // file, with all output sent to one file that the test polls.
            p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "@ignite.jvmopts",
                    "-Dnetbeans", "-cp", System.getProperty("java.class.path"), PerfTestApp.class.getName(), "2", "5", "2", "100")
                .redirectErrorStream(true).redirectOutput(out.toFile()).start();
            // Polls the child's log until it reports a topology of two nodes, meaning it has
            // joined this node's cluster, and fails after 60 s.
            assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
                while (!Files.readString(out).contains("TopologySize: 2"))
                    Thread.sleep(100);
            });
            // Gives the child's workers time to take permits before it is stopped.
            Thread.sleep(300);
            p.destroy(); // SIGTERM: the shutdown hook runs
            // waitFor returns false if the child is still running after 30 s, which fails the
            // test.
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
            // Only the permit taken on this node remains, because the child's shutdown hook
            // removed whatever the child had added.
            assertEquals(1, counter.get());
        } finally {
            // Forcible kill in case the child outlived the test, so no stray JVM stays in the
            // cluster.
            if (p != null)
                p.destroyForcibly();
            PerfTestApp.ignite.close();
            System.clearProperty("netbeans");
        }
    }
}
