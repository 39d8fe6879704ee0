package org.dorleza.figura.backend2.server;

/**
 * Outbound side of the server protocol session.
 */
public interface ServerTransport {

    /** Whether frames can be sent right now. */
    boolean canSend();

    /** Send one protocol frame to the remote side. */
    void send(byte[] frame);
}
