/*
 * A JAXB bean carried inside a SOAP fault. FIELD access binds the message field directly, so the
 * getter and setter play no part in the mapping.
 */
package scanserver.licensing.srvclient;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The fault bean of {@link LicSrvException_Exception}: the server's reason.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LicSrvException")
public class LicSrvException {

    protected String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
