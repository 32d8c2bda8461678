/*
 * Gathers what a licence request needs from this host and sets up how the licensing client reaches
 * the network. getHostInfo picks one interface through hasHardwareAddress, reads its MAC and an
 * IPv4 address, and turns every I/O failure into the checked BindindUniqueIdException.
 * getLicensingDir resolves the download folder from properties. CustomProxySelector and
 * ProxyAuthenticator are separate pieces that a caller installs to route traffic through one proxy
 * and answer its login prompt.
 */
package scanserver.licensing;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Licensing {
    private static final Logger logger = LogManager.getLogger(Licensing.class);

    /**
     * This host as a licence request describes it. The binding MAC is that of the first network
     * interface that is up, not loopback, and has a hardware address; the primary IP is that
     * interface's first IPv4 address, or the local host's address if it has none.
     */
    public static LicensingHostInfo getHostInfo() throws LicensingBackend.BindindUniqueIdException {
        // The lowest interface index is chosen instead of the first in enumeration order, so the
        // same set of interfaces always yields the same binding MAC.
        try {
            NetworkInterface binding = NetworkInterface.networkInterfaces()
                .filter(Licensing::hasHardwareAddress)
                .min(Comparator.comparingInt(NetworkInterface::getIndex))
                .orElseThrow(() -> new LicensingBackend.BindindUniqueIdException("No network interface with a hardware address"));

            LicensingHostInfo hostInfo = new LicensingHostInfo();
            InetAddress localHost = InetAddress.getLocalHost();
            hostInfo.hostName = localHost.getHostName();
            StringBuilder mac = new StringBuilder();
            // Each byte becomes two upper-case hex digits, with a colon before every byte but the
            // first. Formatter treats negative bytes as unsigned, so the bytes 0x00, 0x1A and 0xAB
            // give 00:1A:AB.
            for (byte b : binding.getHardwareAddress()) {
                mac.append(mac.length() == 0 ? "" : ":").append(String.format("%02X", b));
            }
            hostInfo.bindingMac = mac.toString();
            hostInfo.systemVersion = System.getProperty("os.name") + " " + System.getProperty("os.version");
            // Only this interface's addresses are searched, in enumeration order; the local-host
            // fallback may belong to another interface.
            hostInfo.primaryIpAddress = binding.inetAddresses()
                .filter(a -> a instanceof Inet4Address)
                .findFirst()
                .orElse(localHost)
                .getHostAddress();
            return hostInfo;
        } catch (IOException ex) {
            throw new LicensingBackend.BindindUniqueIdException("Cannot read the network interfaces: " + ex.getMessage());
        }
    }

    /**
     * An interface whose state cannot be read is treated as unusable, so one bad interface does
     * not fail the whole search.
     */
    private static boolean hasHardwareAddress(NetworkInterface ni) {
        try {
            byte[] mac = ni.getHardwareAddress();
            return ni.isUp() && !ni.isLoopback() && mac != null && mac.length > 0;
        } catch (SocketException ex) {
            return false;
        }
    }

    /**
     * The folder for downloaded licence files: scanapp.lic.dir, by default "licenses" in the
     * working folder.
     */
    public static File getLicensingDir(Properties licProps) {
        // A relative value, including the default, resolves against the process's working folder;
        // an absolute value is used as it is.
        return new File(licProps.getProperty("scanapp.lic.dir", "licenses"));
    }

    /**
     * Sends every request through one HTTP proxy, whose host is resolved when the selector is made.
     */
    public static class CustomProxySelector extends ProxySelector {

        private final Proxy proxy;

        /**
         * The host is resolved once, here. A later change to where the name points is not seen,
         * and an unknown host makes construction throw UnknownHostException.
         */
        public CustomProxySelector(String host, int port) throws UnknownHostException {
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getByName(host), port));
        }

        @Override
        public List<Proxy> select(URI uri) {
            return Collections.singletonList(proxy);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            logger.warn("Connection to {} through proxy {} failed: {}", uri, sa, ioe.getMessage());
        }
    }

    /**
     * Answers a proxy's authentication request with the given user and password.
     */
    public static class ProxyAuthenticator extends Authenticator {

        private final String user;
        private final char[] password;

        public ProxyAuthenticator(String user, char[] password) {
            this.user = user;
            this.password = password;
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            // Prompts from a server rather than a proxy, or with no user configured, get null, so
            // no credentials are sent.
            if (getRequestorType() != RequestorType.PROXY || user == null) {
                return null;
            }
            // A null password is sent as an empty one, so a user without a password can still
            // answer the prompt.
            return new PasswordAuthentication(user, password != null ? password : new char[0]);
        }
    }

}
