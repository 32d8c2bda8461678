/*
 * JAX-WS throws this when the server answers LicSrv.getLicense with the named fault. The server's
 * reason comes through faultInfo.
 */
package scanserver.licensing.srvclient;

import javax.xml.ws.WebFault;

/**
 * The fault the licence server answers with when it refuses a request.
 */
@WebFault(name = "LicSrvException", targetNamespace = LicSrv_Service.NAMESPACE)
public class LicSrvException_Exception extends Exception {

    private final LicSrvException faultInfo;

    public LicSrvException_Exception(String message, LicSrvException faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public LicSrvException getFaultInfo() {
        return faultInfo;
    }

}
