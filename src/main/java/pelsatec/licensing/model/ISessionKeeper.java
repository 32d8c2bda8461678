/*
 * Defines the session lifecycle operations of start, ping and end, each reporting success as a
 * boolean.
 */
package pelsatec.licensing.model;

import pelsatec.licensing.SessionPacket;

public interface ISessionKeeper {

    boolean sessionStart(SessionPacket sessionId);

    boolean sessionPing(SessionPacket sessionId);

    boolean sessionEnd(SessionPacket sessionId);

}
