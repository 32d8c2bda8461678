/*
 * STAND-IN for the licence server, which can't be had here. It serves what LicensingWebClient
 * calls, on 127.0.0.1 at the port given on its command line, and refuses every request:
 *   - the SOAP service LicSrv at /licensing/LicSrv (its WSDL at ?wsdl) answers with the
 *     LicSrvException fault;
 *   - the HTTP GET LicServlet at /licensing/LicServlet answers 403, the reason in its status line
 *     and body.
 * Each reason names the licence key and the host that the request described.
 */
package licserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import com.sun.net.httpserver.HttpServer;

import scanserver.licensing.LicensingHostInfo;
import scanserver.licensing.srvclient.LicSrv;
import scanserver.licensing.srvclient.LicSrvException;
import scanserver.licensing.srvclient.LicSrvException_Exception;
import scanserver.licensing.srvclient.LicSrv_Service;

public class LicenceServerStandIn {

    @WebService(endpointInterface = "scanserver.licensing.srvclient.LicSrv", serviceName = "LicSrv", portName = "LicSrvPort",
            targetNamespace = LicSrv_Service.NAMESPACE)
    public static class RefusingLicSrv implements LicSrv {

        @Override
        public byte[] getLicense(String licenseKey, byte[] hostInfo) throws LicSrvException_Exception {
            String host;
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(hostInfo))) {
                LicensingHostInfo info = (LicensingHostInfo) in.readObject();
                host = info.hostName + " (" + info.bindingMac + ")";
            } catch (IOException | ClassNotFoundException | RuntimeException ex) {
                host = "an unreadable host";
            }
            LicSrvException fault = new LicSrvException();
            fault.setMessage(refusal(licenseKey, host));
            System.out.println("LicSrv refused: " + fault.getMessage());
            throw new LicSrvException_Exception(fault.getMessage(), fault);
        }
    }

    static String refusal(String licenseKey, String host) {
        return String.format("Licence key %s is not licensed for %s", licenseKey, host);
    }

    /**
     * Serves on 127.0.0.1 at the port. The SOAP service runs on the JDK's HTTP server at a free
     * port of its own, and each connection for it is relayed there; LicServlet is answered here,
     * since the JDK's server can't put a reason of its own in the status line.
     */
    public static ServerSocket start(int port) throws IOException {
        // Bound first, so that a port in use ends here before any server thread runs.
        ServerSocket front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        HttpServer soapServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        Endpoint.create(new RefusingLicSrv()).publish(soapServer.createContext("/licensing/LicSrv"));
        soapServer.start();

        daemon(() -> {
            // accept throws once the front socket is closed, which stops the SOAP server too.
            try {
                while (true) {
                    Socket client = front.accept();
                    daemon(() -> serve(client, soapServer.getAddress()));
                }
            } finally {
                soapServer.stop(0);
            }
        });
        return front;
    }

    private static void serve(Socket client, InetSocketAddress soapAddress) throws IOException {
        BufferedInputStream in = new BufferedInputStream(client.getInputStream());
        in.mark(8192);
        StringBuilder requestLine = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            requestLine.append((char) c);
        }
        String[] request = requestLine.toString().split(" ");
        String path = request.length > 1 ? request[1] : "";
        if (!path.startsWith("/licensing/LicServlet")) {
            in.reset();
            Socket soap = new Socket(soapAddress.getAddress(), soapAddress.getPort());
            daemon(() -> in.transferTo(soap.getOutputStream()));
            soap.getInputStream().transferTo(client.getOutputStream());
            client.close();
            return;
        }
        Map<String, String> query = new HashMap<>();
        String rawQuery = URI.create(path).getRawQuery();
        for (String param : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = param.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String reason = refusal(query.get("licenseKey"), query.get("hostName") + " (" + query.get("bindingMac") + ")");
        System.out.println("LicServlet refused: " + reason);
        byte[] body = reason.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 403 " + reason.replaceAll("[^\\x20-\\x7e]", "?") + "\r\nContent-Type: text/plain; charset=UTF-8\r\n"
            + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        client.getOutputStream().write(head.getBytes(StandardCharsets.ISO_8859_1));
        client.getOutputStream().write(body);
        client.close();
    }

    private interface IORunnable {
        void run() throws IOException;
    }

    private static void daemon(IORunnable task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (IOException ex) {
                // The connection or the server socket was closed.
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Licence server stand-in on http://127.0.0.1:" + args[0] + "/licensing/ (LicSrv, LicServlet)");
    }
}
