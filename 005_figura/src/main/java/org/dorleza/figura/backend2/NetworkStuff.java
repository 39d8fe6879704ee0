package org.dorleza.figura.backend2;

import java.util.UUID;

import org.dorleza.figura.avatar.Avatar;
import org.dorleza.figura.avatar.UserData;

/**
 * The official avatar backend. The exchange itself is the platform's {@link Bridge}, which the
 * platform sets at start; until then nothing is sent and the backend stays offline.
 */
public class NetworkStuff {
    /** The exchange behind the backend calls. */
    public interface Bridge {
        /** Says hello to the server again. */
        void connect();

        void tick();

        /** Drops all state of the current server. */
        void reset();

        /** Asks for a player's avatar. */
        void get(UserData user);

        /** Drops what is pending for a player. */
        void clear(UUID id);

        boolean canUpload();

        /** The largest avatar the server takes, in bytes. */
        int limit();

        void upload(Avatar avatar);

        void delete();

        void ping(int id, boolean sync, byte[] data);
    }

    public static Bridge bridge;

    /** 1 error or offline, 2 connecting, 3 connected. */
    public static int backendStatus = 1;
    public static String disconnectedReason;
    public static boolean debug;
    public static int pingsSent, pingsReceived, lastPing;

    public static boolean isConnected() {
        return backendStatus == 3;
    }

    public static boolean canUpload() {
        return isConnected() && bridge != null && bridge.canUpload();
    }

    public static void tick() {
        if (bridge != null) bridge.tick();
    }

    /** Connects to the backend again. */
    public static void auth() {
        if (bridge != null) bridge.connect();
    }

    public static void getUser(UserData user) {
        if (bridge != null) bridge.get(user);
    }

    public static void uploadAvatar(Avatar avatar) {
        if (bridge != null) bridge.upload(avatar);
    }

    /** Deletes the local player's avatar; the bridge keeps one avatar a player, so the id picks nothing. */
    public static void deleteAvatar(String avatarId) {
        if (bridge != null) bridge.delete();
    }

    public static void sendPing(int id, boolean sync, byte[] data) {
        if (bridge != null) bridge.ping(id, sync, data);
    }

    public static int getSizeLimit() {
        return bridge != null ? bridge.limit() : Integer.MAX_VALUE;
    }
}
