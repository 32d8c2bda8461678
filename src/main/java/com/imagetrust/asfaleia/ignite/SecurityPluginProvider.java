/*
 * Implements an Ignite plugin whose only job is checking that a node may join. Each node offers
 * its credentials as discovery data, and validateNewNode compares what a joining node sent with
 * the local credentials. Every other lifecycle and extension hook is left empty. The provider also
 * serves as its own plugin instance.
 */
package com.imagetrust.asfaleia.ignite;

import java.io.Serializable;
import java.util.UUID;

import org.apache.ignite.cluster.ClusterNode;
import org.apache.ignite.plugin.CachePluginContext;
import org.apache.ignite.plugin.CachePluginProvider;
import org.apache.ignite.plugin.ExtensionRegistry;
import org.apache.ignite.plugin.IgnitePlugin;
import org.apache.ignite.plugin.PluginConfiguration;
import org.apache.ignite.plugin.PluginContext;
import org.apache.ignite.plugin.PluginProvider;
import org.apache.ignite.plugin.PluginValidationException;
import org.apache.ignite.plugin.security.SecurityCredentials;

/**
 * Lets a node join only nodes that hold the same credentials: a joining node presents its
 * credentials in its discovery data, and the nodes of the cluster refuse it if they differ from
 * their own.
 */
public class SecurityPluginProvider implements PluginProvider<PluginConfiguration>, IgnitePlugin {

    /**
     * These are sent as they are and compared with equals, so both nodes must build them the same
     * way, as SecurityCredentialsImpl.get does from the cluster name.
     */
    private final SecurityCredentials credentials;
    private final String clusterName;

    public SecurityPluginProvider(SecurityCredentials credentials, String clusterName) {
        this.credentials = credentials;
        this.clusterName = clusterName;
    }

    @Override
    public String name() {
        return "security";
    }

    @Override
    public String version() {
        return "1.0";
    }

    @Override
    public String copyright() {
        return "";
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends IgnitePlugin> T plugin() {
        // The provider is the plugin, so any requested plugin type receives this object.
        return (T) this;
    }

    @Override
    public void initExtensions(PluginContext ctx, ExtensionRegistry registry) {
    }

    @Override
    public <T> T createComponent(PluginContext ctx, Class<T> cls) {
        // Returning null here and in createCacheProvider means the plugin adds no components and
        // no cache plugin.
        return null;
    }

    @Override
    public CachePluginProvider createCacheProvider(CachePluginContext ctx) {
        return null;
    }

    @Override
    public void start(PluginContext ctx) {
    }

    @Override
    public void stop(boolean cancel) {
    }

    @Override
    public void onIgniteStart() {
    }

    @Override
    public void onIgniteStop(boolean cancel) {
    }

    @Override
    public Serializable provideDiscoveryData(UUID nodeId) {
        // The same credentials go out whichever node id is asked for.
        return credentials;
    }

    @Override
    public void receiveDiscoveryData(UUID nodeId, Serializable data) {
    }

    @Override
    public void validateNewNode(ClusterNode node) {
        // Joining nodes are checked with their discovery data, below.
    }

    @Override
    public void validateNewNode(ClusterNode node, Serializable data) {
        // A joining node whose data differs is refused, and so is one that sent no data at all.
        if (!credentials.equals(data)) {
            // The first message is logged locally; the second is what the refused node receives,
            // and the join test checks it for the text wrong credentials.
            throw new PluginValidationException("Node " + node.id() + " presented wrong credentials for cluster " + clusterName,
                "Refused by cluster " + clusterName + ": wrong credentials", node.id());
        }
    }

}
