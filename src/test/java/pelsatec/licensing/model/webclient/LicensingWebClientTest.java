/*
 * Checks LicensingWebClient's download paths, its Ant task and its proxy setup against a licensing
 * server started locally on a free port. That server refuses every key for this host. Each test
 * expects the refusal, the bad parameter or the proxy problem to surface with a fixed message, and
 * expects no licence file in the temporary directory. Before each test the static licenseAPI field
 * is reset, so the client is rebuilt with that test's proxy settings. After each test the
 * server-URL system property, the default ProxySelector, the default Authenticator and the log4j
 * configuration are put back.
 */
package pelsatec.licensing.model.webclient;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import licserver.LicenceServerStandIn;
import pelsatec.licensing.model.webclient.LicensingWebClient.DownloadLicenseTask;
import scanserver.licensing.Licensing;
import scanserver.licensing.LicensingHostInfo;

class LicensingWebClientTest {

    /**
     * Config passed directly to downloadLicenseFile and initRemoteLicenseDownload instead of
     * through Properties keys.
     */
    record Cfg(boolean useSystemProxy, String proxyHost, int proxyPort, String proxyUser, String proxyPassword,
            String licenseAdministratorUrl) implements LicensingWebClient.Config {
    }

    static ServerSocket server;
    static String base;
    /**
     * The default selector before a test changes it, so restore can reinstate it and the bad-port
     * test can check that it was left alone.
     */
    final ProxySelector selector = ProxySelector.getDefault();
    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        // A socket on port 0 is opened and closed only to learn a free port number for the server.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = LicenceServerStandIn.start(port);
        // The old-style calls append LicSrv to this base; the newer calls use it as is.
        base = "http://127.0.0.1:" + port + "/licensing/";
        // Cleared because, when set, this property overrides the URL passed in props.
        System.clearProperty("scanapp.lic.server.url");
    }

    @BeforeEach
    void newClient() throws Exception {
        // Each test's first download builds the client, with the proxy settings then in force.
        var api = LicensingWebClient.class.getDeclaredField("licenseAPI");
        api.setAccessible(true);
        // null makes the next download create the client again.
        api.set(null, null);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @AfterEach
    void restore() {
        System.clearProperty("scanapp.lic.server.url");
        ProxySelector.setDefault(selector);
        Authenticator.setDefault(null);
        ((LoggerContext) LogManager.getContext(false)).reconfigure();
    }

    /**
     * Server URL, the flag not to use the system proxy, the licence directory, then extra
     * key/value pairs taken two at a time.
     */
    Properties props(String url, String... more) {
        Properties p = new Properties();
        p.setProperty("scanapp.lic.server.url", url);
        p.setProperty("scanapp.proxy.notSystem", "true");
        p.setProperty("scanapp.lic.dir", dir.toString());
        for (int i = 0; i < more.length; i += 2) {
            p.setProperty(more[i], more[i + 1]);
        }
        return p;
    }

    /**
     * The refusal text the server sends, built from this host's name and binding MAC as Licensing
     * reports them.
     */
    static String refusal(String key) throws Exception {
        LicensingHostInfo h = Licensing.getHostInfo();
        return "Licence key " + key + " is not licensed for " + h.hostName + " (" + h.bindingMac + ")";
    }

    void assertNoLicence() throws Exception {
        // Closed by try-with-resources because Files.list keeps the directory open.
        try (var files = Files.list(dir)) {
            assertEquals(0, files.count());
        }
    }

    @Test
    void downloadLicenseOldReportsServerRefusal() throws Exception {
        // downloadLicenseOld prefixes the server's message with "Error while acquiring license: ".
        Exception ex = assertThrows(Exception.class, () -> LicensingWebClient.downloadLicenseOld("K-1", props(base + "LicSrv")));
        assertEquals("Error while acquiring license: " + refusal("K-1"), ex.getMessage());
        assertNoLicence();
    }

    @Test
    void downloadLicenseOldChecksKeyProxyPortAndPrefersSystemUrl() throws Exception {
        // Empty and null keys both fail before any request, with the same message.
        for (String key : new String[] { "", null }) {
            Exception ex = assertThrows(Exception.class, () -> LicensingWebClient.downloadLicenseOld(key, props(base + "LicSrv")));
            assertEquals("No value for attribute licenseKey", ex.getMessage());
        }
        // A non-numeric port fails with a message naming the key and value and a
        // NumberFormatException as cause, and the default ProxySelector is left unchanged.
        Exception ex = assertThrows(Exception.class, () -> LicensingWebClient.downloadLicenseOld("K",
                props(base + "LicSrv", "scanapp.proxy.host", "127.0.0.1", "scanapp.proxy.port", "abc")));
        assertEquals("Invalid value for scanapp.proxy.port : abc", ex.getMessage());
        assertInstanceOf(NumberFormatException.class, ex.getCause());
        assertSame(selector, ProxySelector.getDefault());

        // The system property wins over the URL in props, which points at port 1, so the request
        // still reaches the local server and gets its refusal.
        System.setProperty("scanapp.lic.server.url", base + "LicSrv");
        ex = assertThrows(Exception.class, () -> LicensingWebClient.downloadLicenseOld("K-2", props("http://127.0.0.1:1/none")));
        assertEquals("Error while acquiring license: " + refusal("K-2"), ex.getMessage());
    }

    @Test
    void downloadLicenseNewReportsRefusalAndWritesNoFile() throws Exception {
        // This path uses a different message prefix and the base URL without LicSrv.
        Exception ex = assertThrows(Exception.class, () -> LicensingWebClient.downloadLicenseNew("K-3", props(base)));
        assertEquals("Unable to acquire license with error " + refusal("K-3"), ex.getMessage());
        assertNoLicence();
        ex = assertThrows(Exception.class, () -> LicensingWebClient.downloadLicenseNew("", props(base)));
        assertEquals("No value for attribute licenseKey", ex.getMessage());
        // Unlike downloadLicenseOld, a bad port here throws the NumberFormatException itself,
        // carrying the same message.
        ex = assertThrows(NumberFormatException.class, () -> LicensingWebClient.downloadLicenseNew("K",
                props(base, "scanapp.proxy.host", "127.0.0.1", "scanapp.proxy.port", "abc")));
        assertEquals("Invalid value for scanapp.proxy.port : abc", ex.getMessage());
    }

    @Test
    void downloadLicenseFileReportsRefusalAndWritesNoFile() throws Exception {
        File licFile = dir.resolve("lic.bin").toFile();
        // No system proxy and no proxy host; on refusal the target licence file must not be
        // created.
        Exception ex = assertThrows(Exception.class, () -> LicensingWebClient.downloadLicenseFile("K-4", 3, false,
                new Cfg(false, null, 0, null, null, base), dir.toFile(), licFile));
        assertEquals("Unable to acquire license with error " + refusal("K-4"), ex.getMessage());
        assertFalse(licFile.exists());
        assertNoLicence();
    }

    /** An HTTP proxy that answers 407 until it is given a user, then relays the request to its server. */
    static ServerSocket proxy(List<String> seen) throws Exception {
        // Bound to the loopback address on a free port with a backlog of 50.
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Serves one connection at a time; any error, including accept failing once the socket is
        // closed, ends the thread.
        Thread relay = new Thread(() -> {
            while (true) {
                try (Socket client = proxy.accept()) {
                    var in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                    // The request line splits into method, absolute URI and version, which is how
                    // a client addresses a proxy.
                    String[] request = in.readLine().split(" ");
                    String auth = null;
                    // Reads headers up to the blank line and keeps the value after the
                    // 20-character "proxy-authorization:" prefix.
                    for (String h = in.readLine(); !h.isEmpty(); h = in.readLine()) {
                        if (h.toLowerCase().startsWith("proxy-authorization:")) {
                            auth = h.substring(20).trim();
                        }
                    }
                    // Every request records its credentials, or null when none were sent, so the
                    // test can check their order.
                    seen.add(auth);
                    if (auth == null) {
                        // Without credentials it answers 407 with a Basic challenge and closes, so
                        // the client has to retry with credentials.
                        client.getOutputStream().write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=x\r\n"
                                + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                        continue;
                    }
                    // Rewrites the absolute URI into a path-and-query request line with a Host
                    // header, then copies the server's whole reply back to the client.
                    URI uri = URI.create(request[1]);
                    try (Socket server = new Socket(uri.getHost(), uri.getPort())) {
                        server.getOutputStream().write((request[0] + " " + uri.getRawPath() + "?" + uri.getRawQuery() + " HTTP/1.1\r\nHost: "
                                + uri.getAuthority() + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                        server.getInputStream().transferTo(client.getOutputStream());
                    }
                } catch (Exception ex) {
                    return;
                }
            }
        });
        // Daemon, so a relay blocked in accept cannot keep the JVM alive.
        relay.setDaemon(true);
        relay.start();
        return proxy;
    }

    @Test
    void initRemoteLicenseDownloadSendsRequestsThroughProxyWithUser() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        try (ServerSocket proxy = proxy(seen)) {
            // Proxy on the relay's port with user and password; useSystemProxy is false, so this
            // proxy is the one used.
            Cfg cfg = new Cfg(false, "127.0.0.1", proxy.getLocalPort(), "user", "password", base);
            // Installs the proxy and its credentials before the download that uses cfg.
            LicensingWebClient.initRemoteLicenseDownload(cfg);
            Exception ex = assertThrows(Exception.class, () -> LicensingWebClient.downloadLicenseFile("K-6", 1, false, cfg, dir.toFile(), null));
            assertEquals("Unable to acquire license with error " + refusal("K-6"), ex.getMessage());
            // Exactly two requests reach the proxy: the first without credentials, answered with
            // 407, then the retry carrying Base64 of user:password.
            assertEquals(Arrays.asList(null, "Basic " + Base64.getEncoder().encodeToString("user:password".getBytes())), seen);
        }
        assertNoLicence();
    }

    @Test
    void downloadLicenseTaskFailsBuildWithCause() {
        // Ant project holding the same settings props() builds, which the task reads as project
        // properties.
        Project project = new Project();
        project.init();
        project.setProperty("scanapp.lic.server.url", base + "LicSrv");
        project.setProperty("scanapp.proxy.notSystem", "true");
        project.setProperty("scanapp.lic.dir", dir.toString());
        // A refused key and an empty key both end in a BuildException with a fixed message, with
        // the underlying error as its cause.
        for (String key : new String[] { "K-5", "" }) {
            DownloadLicenseTask task = new DownloadLicenseTask();
            task.setProject(project);
            task.setLicenseKey(key);
            BuildException ex = assertThrows(BuildException.class, task::execute);
            assertEquals("Error while executing DownloadLicenseTask", ex.getMessage());
            assertEquals(key.isEmpty() ? "No value for attribute licenseKey" : "Error while acquiring license: "
                    + assertDoesNotThrow(() -> refusal(key)), ex.getCause().getMessage());
        }
        // On failure the task leaves the licence filename property unset.
        assertNull(project.getProperty("scanapp.lic.lic_filename"));
    }
}
