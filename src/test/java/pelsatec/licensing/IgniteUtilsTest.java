/*
 * Tests IgniteUtils against a shared node of utils-cluster. It checks how generateConfig maps
 * IIgniteProperties when values are given and when zero or empty values keep Ignite's defaults. It
 * checks how the cache supplier rebuilds after its registered restart hook runs, and that the
 * security plugin admits a node of the same cluster name but refuses one from another cluster. The
 * node counts assume no other test leaves a node running.
 */
package pelsatec.licensing;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteException;
import org.apache.ignite.Ignition;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.spi.communication.tcp.TcpCommunicationSpi;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.multicast.TcpDiscoveryMulticastIpFinder;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.imagetrust.asfaleia.ignite.SecurityPluginProvider;

class IgniteUtilsTest {

    static Ignite ignite;

    @BeforeAll
    static void start() {
        ignite = TestNodes.start("utils", 47662, "utils-cluster");
    }

    @AfterAll
    static void stop() {
        ignite.close();
    }

    /**
     * Reads the configured discovery port from a private field by reflection; the second case
     * compares it with a fresh TcpDiscoverySpi to show that the default was kept.
     */
    static int locPort(TcpDiscoverySpi d) throws Exception {
        var f = TcpDiscoverySpi.class.getDeclaredField("locPort");
        f.setAccessible(true);
        return f.getInt(d);
    }

    @Test
    void configFollowsProperties() throws Exception {
        IgniteConfiguration c = IgniteUtils.generateConfig("n1",
            new TestNodes.Props(47690, "127.0.0.1", "", List.of("127.0.0.1:47690"), 47190), "/tmp/w", "127.0.0.1", "c");
        TcpDiscoverySpi d = (TcpDiscoverySpi) c.getDiscoverySpi();
        assertEquals(47690, locPort(d));
        // A port range of 0 pins the node to exactly the given port instead of trying the
        // following ports.
        assertEquals(0, d.getLocalPortRange());
        assertEquals("127.0.0.1", d.getLocalAddress());
        TcpDiscoveryVmIpFinder f = (TcpDiscoveryVmIpFinder) d.getIpFinder();
        // TcpDiscoveryMulticastIpFinder extends TcpDiscoveryVmIpFinder, so the cast alone does not
        // rule out multicast; this assertion does.
        assertFalse(f instanceof TcpDiscoveryMulticastIpFinder);
        assertTrue(f.isShared());
        assertEquals(1, f.getRegisteredAddresses().size());
        assertEquals(47690, f.getRegisteredAddresses().iterator().next().getPort());
        TcpCommunicationSpi comm = (TcpCommunicationSpi) c.getCommunicationSpi();
        assertEquals(47190, comm.getLocalPort());
        assertEquals(0, comm.getLocalPortRange());
        assertEquals("n1", c.getIgniteInstanceName());
        assertEquals("/tmp/w", c.getWorkDirectory());
        assertEquals("127.0.0.1", c.getLocalHost());
        // The configuration carries exactly one plugin provider, the security plugin, which the
        // refusal test depends on.
        assertEquals(1, c.getPluginProviders().length);
        assertInstanceOf(SecurityPluginProvider.class, c.getPluginProviders()[0]);

        // Second case: port 0, an empty local address, a multicast group, no listed addresses and
        // communication port 0. The discovery port and range stay at their defaults, the local
        // address and local host are null, discovery uses the given multicast group, and no
        // communication SPI is set.
        c = IgniteUtils.generateConfig(null, new TestNodes.Props(0, "", "228.1.2.9", List.of(), 0), "/tmp/w", "", "c");
        d = (TcpDiscoverySpi) c.getDiscoverySpi();
        TcpDiscoverySpi defaults = new TcpDiscoverySpi();
        assertEquals(locPort(defaults), locPort(d));
        assertEquals(defaults.getLocalPortRange(), d.getLocalPortRange());
        assertNull(d.getLocalAddress());
        assertEquals("228.1.2.9", ((TcpDiscoveryMulticastIpFinder) d.getIpFinder()).getMulticastGroup());
        assertNull(c.getCommunicationSpi());
        assertNull(c.getLocalHost());
    }

    @Test
    void restartEventRecreatesCache() {
        // createTransactionalReplicatedSyncCache registers one restart runnable in this list;
        // configured reaches 2 across creation and one restart.
        List<Runnable> restarts = new ArrayList<>();
        AtomicInteger configured = new AtomicInteger();
        Supplier<IgniteCache<String, Integer>> cache = IgniteUtils.createTransactionalReplicatedSyncCache(
            () -> ignite, "utils-restart", restarts, c -> { configured.incrementAndGet(); return c; });
        IgniteCache<String, Integer> old = cache.get();
        old.put("k", 1);
        assertEquals(1, restarts.size());
        restarts.get(0).run();
        // After the restart, the supplier hands out a new cache object, yet entries written before
        // it are still readable and new writes work.
        assertNotSame(old, cache.get());
        assertEquals(2, configured.get());
        cache.get().put("k2", 2);
        assertEquals(2, cache.get().get("k2"));
        assertEquals(1, cache.get().get("k"));
    }

    @Test
    void sameClusterJoinsOtherClusterRefused() {
        // Same settings except the cluster name, so this node presents different credentials. The
        // 500 ms network timeout shortens the wait before the refused start fails.
        IgniteConfiguration foreign = TestNodes.config("foreign", 47664, "other-cluster");
        ((TcpDiscoverySpi) foreign.getDiscoverySpi()).setNetworkTimeout(500);
        Throwable e = assertThrows(IgniteException.class, () -> Ignition.start(foreign));
        // The refusal arrives wrapped in several exceptions, and the innermost one carries the
        // message the cluster sent.
        while (e.getCause() != null)
            e = e.getCause();
        assertTrue(e.getMessage().contains("wrong credentials"), e.getMessage());
        assertEquals(1, ignite.cluster().nodes().size());
        // try-with-resources closes the second node, so the shared node is alone again afterwards.
        try (Ignite second = TestNodes.start("second", 47663, "utils-cluster")) {
            assertEquals(2, ignite.cluster().nodes().size());
            // The map has one entry per node, keyed by the node's consistent id as a string, with
            // that node's IP addresses as the value.
            Map<String, Collection<String>> ips = IgniteUtils.clusterNodeIps(ignite);
            assertEquals(2, ips.size());
            assertTrue(ips.get(ignite.cluster().localNode().consistentId().toString()).contains("127.0.0.1"));
            assertTrue(ips.containsKey(second.cluster().localNode().consistentId().toString()));
        }
    }
}
