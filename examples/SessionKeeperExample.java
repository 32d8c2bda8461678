/*
 * Runs a SessionKeeper against a real single-node cluster. It builds the node from
 * LoopbackProperties, creates the replicated session cache, and hands the cache, a named lock and
 * a named counter to the keeper as suppliers. It then sends every id from the command line through
 * start, ping and end. The executor and the node exist only for the run, and finally tears them
 * down even when a call throws.
 */
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.Ignition;

import pelsatec.IIgniteProperties;
import pelsatec.licensing.IgniteUtils;
import pelsatec.licensing.SessionPacket;
import pelsatec.licensing.model.SessionKeeper;

/**
 * The library's caller's part: one node on loopback, the session cache, lock and counter, and a
 * SessionKeeper allowing two sessions. Starts, pings and ends the sessions named on the command
 * line.
 */
public class SessionKeeperExample {

    /**
     * Discovery and communication both use fixed loopback ports, and the only listed discovery
     * address is this node's own, so the node can only find itself. The empty multicast address
     * keeps multicast out of discovery.
     */
    static class LoopbackProperties implements IIgniteProperties {
        public int tcpDiscoveryPort() { return 47500; }
        public String tcpLocalAddress() { return "127.0.0.1"; }
        public String multicastIp() { return ""; }
        public List<String> tcpDiscoveryAddresses() { return List.of("127.0.0.1:47500"); }
        public int tcpCommunicationPort() { return 47100; }
    }

    public static void main(String[] args) throws Exception {
        // Each run gets a new temporary work directory, so runs share no stored node state.
        String workDir = Files.createTempDirectory("ignite-example").toString();
        Ignite ignite = Ignition.start(IgniteUtils.generateConfig("example", new LoopbackProperties(), workDir, "127.0.0.1", "example-cluster"));
        ScheduledExecutorService ioExecutor = Executors.newSingleThreadScheduledExecutor();
        try {
            Supplier<IgniteCache<String, Object>> cache = IgniteUtils.createTransactionalReplicatedSyncCache(
                () -> ignite, "sessions", new ArrayList<>(), null);
            // The expiry date is one hour ahead (3_600_000 ms), and 2 is the number of sessions
            // the keeper allows.
            SessionKeeper keeper = new SessionKeeper("example", cache::get,
                () -> ignite.reentrantLock("sessions-lock", true, false, true),
                () -> ignite.atomicLong("sessions-count", 0, true),
                new Date(System.currentTimeMillis() + 3_600_000L), 2, 1, ioExecutor);

            // The outer loop runs over calls and the inner loop over ids. With ids s1 and s2 the
            // order is start s1, start s2, ping s1, ping s2, end s1, end s2, and each step prints
            // the keeper's count.
            for (String call : List.of("start", "ping", "end")) {
                for (String sessId : args) {
                    SessionPacket packet = new SessionPacket(sessId, "127.0.0.1");
                    boolean result = call.equals("start") ? keeper.sessionStart(packet)
                        : call.equals("ping") ? keeper.sessionPing(packet) : keeper.sessionEnd(packet);
                    System.out.printf("%s %s -> %s, sessions: %d%n", call, sessId, result, keeper.getActualSessionCount());
                }
            }
        } finally {
            ioExecutor.shutdown();
            ignite.close();
        }
    }
}
