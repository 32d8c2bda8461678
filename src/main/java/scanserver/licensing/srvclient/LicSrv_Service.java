/*
 * The client entry point for the licence SOAP service. It is built from a WSDL location and a
 * service name, and it hands out LicSrv proxies.
 */
package scanserver.licensing.srvclient;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

@WebServiceClient(name = "LicSrv", targetNamespace = LicSrv_Service.NAMESPACE)
public class LicSrv_Service extends Service {

    public static final String NAMESPACE = "http://srv.web.licensing.pelsatec/";

    public LicSrv_Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    @WebEndpoint(name = "LicSrvPort")
    public LicSrv getLicSrvPort() {
        // The port name must match the one in the WSDL, or getPort fails.
        return super.getPort(new QName(NAMESPACE, "LicSrvPort"), LicSrv.class);
    }

}
