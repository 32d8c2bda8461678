/*
 * Holds the network settings a node is built from. Zero ports and empty addresses leave Ignite's
 * defaults in place.
 */
package pelsatec;

import java.util.List;

/**
 * Network settings of an Ignite node, handed in by the library's caller.
 */
public interface IIgniteProperties {

    int tcpDiscoveryPort();

    String tcpLocalAddress();

    String multicastIp();

    List<String> tcpDiscoveryAddresses();

    int tcpCommunicationPort();

}
