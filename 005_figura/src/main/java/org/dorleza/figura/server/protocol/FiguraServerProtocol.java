package org.dorleza.figura.server.protocol;

/**
 * Protocol constants and utilities for the {@code figura_server:main} plugin channel.
 *
 * <p>All protocol traffic is framed as custom-payload messages:
 * {@code packet_id : u8, body}.
 */
public final class FiguraServerProtocol {

    /**
     * Formal plugin channel namespace.
     */
    public static final String CHANNEL_NAMESPACE = "figura_server";
    /**
     * Formal plugin channel path.
     */
    public static final String CHANNEL_PATH = "main";

    /**
     * The protocol version this build implements.
     */
    public static final int VERSION = 1;
    /**
     * Lowest protocol version this build can speak.
     */
    public static final int MIN_SUPPORTED_VERSION = 1;
    /**
     * Highest protocol version this build can speak.
     */
    public static final int MAX_SUPPORTED_VERSION = 1;

    /**
     * SHA-256 digest length in bytes.
     */
    public static final int HASH_LENGTH = 32;

    /**
     * Maximum chunk payload bytes a peer may advertise.
     */
    public static final int HARD_MAX_CHUNK_SIZE = 30_000;
    /**
     * Hard upper bound any server may advertise for a single avatar version (64 MiB).
     */
    public static final int HARD_MAX_AVATAR_SIZE = 64 * 1024 * 1024;
    /**
     * Hard upper bound for a single ping payload, in bytes.
     */
    public static final int HARD_MAX_PING_SIZE = 30_000;

    /**
     * Hard cap on entries in any client-supplied UUID list (subscriptions).
     */
    public static final int HARD_MAX_UUID_LIST = 1024;
    /**
     * Hard cap on the length of protocol strings.
     */
    public static final int MAX_STRING_LENGTH = 1024;
    /**
     * Max length of the client version identifier, in characters.
     */
    public static final int MAX_CLIENT_VERSION_LENGTH = 64;

    /**
     * Holds only constants and static helpers and is never instantiated.
     */
    private FiguraServerProtocol() {
    }

    /**
     * Negotiates a mutually supported protocol version from two inclusive ranges.
     *
     * @return the chosen version, or {@code -1} when the ranges do not overlap
     */
    public static int negotiate(int clientMin, int clientMax, int serverMin, int serverMax) {
        // Picks the highest version both inclusive ranges contain. Example: client 1–3 and server
        // 2–5 give 3, while client 1–1 and server 2–2 give -1.
        int highest = Math.min(clientMax, serverMax);
        int lowest = Math.max(clientMin, serverMin);
        return highest >= lowest ? highest : -1;
    }
}
