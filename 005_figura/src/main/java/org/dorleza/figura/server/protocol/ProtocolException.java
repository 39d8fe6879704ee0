package org.dorleza.figura.server.protocol;

/**
 * Thrown when a message cannot be decoded or violates the wire format. Carries an
 * {@link ErrorCode} used when replying to the peer.
 */
public class ProtocolException extends Exception {
    /**
     * The code reported to the peer. It is MALFORMED when only a message is given.
     */
    public final ErrorCode code;

    public ProtocolException(ErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * For wire-format violations; the code defaults to MALFORMED.
     */
    public ProtocolException(String message) {
        this(ErrorCode.MALFORMED, message);
    }
}
