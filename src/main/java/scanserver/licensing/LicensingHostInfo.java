/*
 * Plain data with public fields, filled by Licensing.getHostInfo. The fixed serialVersionUID keeps
 * the serialized form readable from one build to the next.
 */
package scanserver.licensing;

import java.io.Serializable;

/**
 * What a licence request says of the host: sent to the licence server serialized, or as query
 * parameters.
 */
public class LicensingHostInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String hostName;
    public String bindingMac;
    public String systemVersion;
    public String primaryIpAddress;

}
