/*
 * Assigns each error a fixed numeric id that the codec sends as a u16. byId reverses the mapping
 * by scanning all constants and returns UNKNOWN for any id it does not know, so decoding an
 * unfamiliar code never throws.
 */
package org.dorleza.figura.server.protocol;

/**
 * Machine-readable error codes carried by {@code S2C_ERROR}, {@code S2C_UPLOAD_RESULT},
 * and {@code S2C_DELETE_RESULT}.
 */
public enum ErrorCode {
    UNKNOWN(0),
    UNSUPPORTED_VERSION(1),
    NOT_READY(2),
    TOO_LARGE(3),
    RATE_LIMITED(4),
    BUSY(5),
    BAD_SEQUENCE(6),
    HASH_MISMATCH(7),
    INVALID_AVATAR(8),
    TIMEOUT(9),
    NOT_FOUND(10),
    STORAGE_FAILURE(11),
    CANCELLED(12),
    FORBIDDEN(13),
    INTERNAL(14),
    CHANGED(15),
    MALFORMED(16);

    public final int id;

    ErrorCode(int id) {
        this.id = id;
    }

    public static ErrorCode byId(int id) {
        for (ErrorCode code : values()) {
            if (code.id == id)
                return code;
        }
        return UNKNOWN;
    }
}
