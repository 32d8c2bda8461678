package pelsatec.licensing;

import java.io.File;
import java.util.List;

import org.apache.ignite.Ignite;
import org.apache.ignite.Ignition;
import org.apache.ignite.configuration.IgniteConfiguration;

import pelsatec.IIgniteProperties;

public final class TestNodes {

    public record Props(int tcpDiscoveryPort, String tcpLocalAddress, String multicastIp,
            List<String> tcpDiscoveryAddresses, int tcpCommunicationPort) implements IIgniteProperties {
    }

    public static IgniteConfiguration config(String name, int port, String cluster) {
        // The given port becomes the discovery port, while the communication port is passed as 0
        // and the multicast address as empty.
        Props p = new Props(port, "127.0.0.1", "", List.of("127.0.0.1:47660..47669"), 0);
        // All nodes share the work directory target/ignite-work, resolved against the current
        // working directory.
        return IgniteUtils.generateConfig(name, p, new File("target/ignite-work").getAbsolutePath(), "127.0.0.1", cluster);
    }

    public static Ignite start(String name, int port, String cluster) {
        return Ignition.start(config(name, port, cluster));
    }
}
