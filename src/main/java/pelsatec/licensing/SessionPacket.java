/*
 * A mutable holder with public fields; nothing checks the id or the address, and either may be
 * null.
 */
package pelsatec.licensing;

/**
 * A session request: the session id and the IP address of the client that sent it.
 */
public class SessionPacket {

    public String sessId;
    public String ipAddr;

    public SessionPacket(String sessId, String ipAddr) {
        this.sessId = sessId;
        this.ipAddr = ipAddr;
    }

}
