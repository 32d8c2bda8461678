/*
 * Builds the Ignite pieces that licensing needs: caches that can be rebuilt after a node restart,
 * a node configuration, and a map of cluster node addresses. createCache creates a cache and keeps
 * the live instance in the shared static caches map. It also adds a Runnable to the caller's
 * collection that closes and recreates the cache, so the caller must run those Runnables once a
 * new node is up. The Supplier it returns reads the map on every call, so holders see the
 * recreated instance. generateConfig and clusterNodeIps are independent helpers that share no
 * state.
 */
package pelsatec.licensing;

import com.imagetrust.asfaleia.ignite.SecurityCredentialsImpl;
import com.imagetrust.asfaleia.ignite.SecurityPluginProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteCluster;
import org.apache.ignite.cache.CacheAtomicityMode;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.CacheRebalanceMode;
import org.apache.ignite.cluster.ClusterNode;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.configuration.DataStorageConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.events.EventType;
import org.apache.ignite.logger.log4j2.Log4J2Logger;
import org.apache.ignite.plugin.PluginProvider;
import org.apache.ignite.spi.communication.tcp.TcpCommunicationSpi;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.TcpDiscoveryIpFinder;
import org.apache.ignite.spi.discovery.tcp.ipfinder.multicast.TcpDiscoveryMulticastIpFinder;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pelsatec.IIgniteProperties;

import scanclient.util.StringUtils;

public class IgniteUtils {
    private static final Logger logger = LogManager.getLogger(IgniteUtils.class);

    /* ---------------------- */
    /*      Cache mgmt        */
    /* ---------------------- */

    public static final Map<String, IgniteCache> caches = new ConcurrentHashMap<>();

    /**
     * The cache holds a full copy on every node. SYNC rebalancing makes cache start wait until the
     * node has loaded the existing data, and eager TTL removes expired entries in the background
     * instead of only when they are accessed.
     */
    public static <K, V> Supplier<IgniteCache<K, V>> createTransactionalReplicatedSyncCache(
        Supplier<Ignite> igniteSupp, String cacheName, Collection<Runnable> igniteRestartEvents,
        Function<IgniteCache<K, V>, IgniteCache<K, V>> postCreateConfig
    ) {
        CacheConfiguration<K, V> cacheCfg = new CacheConfiguration<>(cacheName);
        cacheCfg.setCacheMode(CacheMode.REPLICATED);
        cacheCfg.setRebalanceMode(CacheRebalanceMode.SYNC);
        cacheCfg.setAtomicityMode(CacheAtomicityMode.TRANSACTIONAL);
        cacheCfg.setEagerTtl(true);

        return createCache(igniteSupp, cacheName, cacheCfg, igniteRestartEvents, postCreateConfig);
    }

    /**
     * Create a cache and register a restart event that recreates it
     * 
     * @param postCreateConfig    A {@link Function} to apply extra configuration to the cache after creation. If none is needed this can be set to null
     * @return A {@link Supplier} of the current cache instance
     */
    public static <K, V> Supplier<IgniteCache<K, V>> createCache(Supplier<Ignite> igniteSupp, String cacheName, CacheConfiguration<K, V> cacheCfg,
            Collection<Runnable> igniteRestartEvents, Function<IgniteCache<K, V>, IgniteCache<K, V>> postCreateConfig) {

        logger.info("Creating cache {}", cacheName);
        // getOrCreateCache returns the existing cache when one with this name is already running,
        // so calling this again on a live node reuses the data.
        IgniteCache<K, V> cache = igniteSupp.get().getOrCreateCache(cacheCfg);

        if (postCreateConfig != null) {
            cache = postCreateConfig.apply(cache);
        }

        // A second call with the same name replaces the map entry and adds another restart
        // Runnable, so the cache is then rebuilt once per registration.
        caches.put(cacheName, cache);

        // The Runnable is only registered here, not run. It captures igniteSupp, so on a restart
        // that supplier must already return the new node.
        igniteRestartEvents.add(() -> {
            logger.info("Cache {} restarting", cacheName);

            IgniteCache oldCache = caches.get(cacheName);
            if (oldCache != null) {
                // The old proxy is closed before a new one is fetched from the current node.
                oldCache.close();
            }

            try {
                IgniteCache<K, V> newCache = igniteSupp.get().getOrCreateCache(cacheCfg);

                if (postCreateConfig != null) {
                    newCache = postCreateConfig.apply(newCache);
                }

                caches.put(cacheName, newCache);
                logger.info("Cache {} was restarted", cacheName);

            } catch (Exception e) {
                // If recreation fails, the map keeps the old instance that was just closed, and
                // the returned Supplier keeps handing out that instance.
                logger.info("Cache {} could not be restarted with error {}", cacheName, e.getMessage());
            }
        });

        return () -> caches.get(cacheName);
    }

    public static IgniteConfiguration generateConfig(String instanceName, IIgniteProperties props, String workingDir, String localHost,
            String clusterName) {

        IgniteConfiguration igniteCfg = new IgniteConfiguration();
        igniteCfg.setIgniteInstanceName(instanceName);

        /* ------------------------------- */
        /*      Discovery Conf             */
        /* ------------------------------- */
        TcpDiscoverySpi spi = new TcpDiscoverySpi();
        // A positive port with range 0 pins discovery to exactly that port instead of letting
        // Ignite try the ports above it. Zero or a negative value keeps Ignite's default port.
        if (props.tcpDiscoveryPort() > 0) {
            spi.setLocalPort(props.tcpDiscoveryPort());
            spi.setLocalPortRange(0);
        }
        if (!props.tcpLocalAddress().isEmpty()) {
            spi.setLocalAddress(props.tcpLocalAddress());
        }
        // A non-empty multicast group selects multicast discovery. Otherwise a shared static
        // finder is used, which also records the addresses of nodes that join.
        TcpDiscoveryIpFinder ipFinder = !props.multicastIp().isEmpty() ? new TcpDiscoveryMulticastIpFinder().setMulticastGroup(props.multicastIp())
                : new TcpDiscoveryVmIpFinder(true);

        // The static address list is applied to whichever finder was chosen above.
        if (!props.tcpDiscoveryAddresses().isEmpty()) {
            ((TcpDiscoveryVmIpFinder) ipFinder).setAddresses(Collections.unmodifiableList(props.tcpDiscoveryAddresses()));
        }

        spi.setIpFinder(ipFinder);
        igniteCfg.setDiscoverySpi(spi);

        // The communication SPI is replaced only when a port is given, and like discovery it is
        // pinned to that single port.
        if (props.tcpCommunicationPort() > 0) {
            TcpCommunicationSpi commSpi = new TcpCommunicationSpi();
            commSpi.setLocalPort(props.tcpCommunicationPort());
            commSpi.setLocalPortRange(0);
            igniteCfg.setCommunicationSpi(commSpi);
        }

        /* End Discovery Conf */

        igniteCfg.setWorkDirectory(workingDir);
        // A frequency of 0 turns off Ignite's periodic metrics log output.
        igniteCfg.setMetricsLogFrequency(0);

        // set explicit local host to run in-process
        if (!StringUtils.nullOrEmpty(localHost)) {
            igniteCfg.setLocalHost(localHost);
        }

        // initialize security
        igniteCfg.setPluginProviders(new PluginProvider[] { new SecurityPluginProvider(SecurityCredentialsImpl.get(clusterName), clusterName) });

        igniteCfg.setGridLogger(new Log4J2Logger());

        DataStorageConfiguration storageCfg = new DataStorageConfiguration();
        // The default data region is in memory only, so cache contents do not survive a full
        // cluster stop.
        storageCfg.getDefaultDataRegionConfiguration().setPersistenceEnabled(false);
        igniteCfg.setDataStorageConfiguration(storageCfg);

        // Ignite records only the event types listed here, so listeners receive rebalance events
        // and nothing else.
        igniteCfg.setIncludeEventTypes(EventType.EVT_CACHE_REBALANCE_OBJECT_LOADED, EventType.EVT_CACHE_REBALANCE_STARTED,
                EventType.EVT_CACHE_REBALANCE_STOPPED);

        return igniteCfg;
    }

    public static Map<String, Collection<String>> clusterNodeIps(Ignite ignite) {

        IgniteCluster cluster = ignite.cluster();

        // Takes a snapshot of the topology at its current version and maps each node's consistent
        // id, as a string, to the addresses that node reports.
        return cluster.topology(cluster.topologyVersion()).stream()
            .collect(Collectors.toMap(
                        clusterNode -> clusterNode.consistentId().toString(),
                        ClusterNode::addresses));
    }
}
