package scanserver.licensing.srvclient;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

/**
 * The licence server's SOAP service.
 */
@WebService(name = "LicSrv", targetNamespace = LicSrv_Service.NAMESPACE)
public interface LicSrv {

    /**
     * @param licenseKey The licence key
     * @param hostInfo   The Java-serialized LicensingHostInfo of the requesting host
     * @return The licence file's bytes
     */
    @WebMethod
    @WebResult(name = "return")
    byte[] getLicense(@WebParam(name = "licenseKey") String licenseKey, @WebParam(name = "hostInfo") byte[] hostInfo)
        throws LicSrvException_Exception;

}
