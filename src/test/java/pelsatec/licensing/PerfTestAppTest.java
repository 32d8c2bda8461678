package pelsatec.licensing;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.ignite.IgniteState;
import org.apache.ignite.Ignition;
import org.junit.jupiter.api.Test;

class PerfTestAppTest {

    @Test
    void workersSharePermitsWithoutExceedingThem() {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setProperty("netbeans", "true");
        try {
            System.setOut(new PrintStream(buf, true));
            System.setErr(System.out);
            PerfTestApp.main(new String[] { "1", "2", "3", "2" });
        } finally {
            System.setOut(out);
            System.setErr(err);
            System.clearProperty("netbeans");
        }
        String log = buf.toString();
        assertFalse(log.contains("EXCEEDED PERMIT COUNT") || log.contains("Exception"), log);
        for (int i = 0; i < 3; i++)
            assertTrue(log.contains("[test-thread-name-" + i + "] finished all work and exiting"), log);
        assertEquals(IgniteState.STOPPED, Ignition.state("stresstest-1"));
    }
}
