package org.dorleza.figura.backend2.server;

import net.minecraft.network.chat.Component;

import org.dorleza.figura.FiguraMod;
import org.dorleza.figura.avatar.Avatar;
import org.dorleza.figura.avatar.AvatarManager;
import org.dorleza.figura.avatar.UserData;
import org.dorleza.figura.backend2.NetworkStuff;
import org.dorleza.figura.config.Configs;
import org.dorleza.figura.gui.FiguraToast;
import org.dorleza.figura.utils.FiguraText;

/**
 * Resolves the avatar source the client should use right now —
 * the official Figura backend or the connected server — per the configured
 * {@linkplain Mode mode} and the live connection state.
 *
 * <p>Connection state lives in {@link NetworkStuff} for the backend and
 * {@link ServerAvatarSource} for the server; this class only holds the cached
 * {@linkplain #active() active source} that call sites read. That cache is
 * refreshed by {@link #update(boolean)}, which is the only place a source flip
 * clears the source-owned avatars.
 */
public final class AvatarSources {

    private AvatarSources() {
    }

    // The user-facing choice.
    public enum Mode {
        AUTO,
        OFFICIAL,
        SERVER_ONLY
    }

    // What the client is actually using.
    public enum Source {
        OFFICIAL,
        SERVER,
        NONE
    }

    /** The configured mode, read fresh on every call so changes apply at once. */
    public static Mode mode() {
        // A missing config reads as 0. Any value other than 1 or 2 falls through to AUTO, so an
        // unknown setting never leaves the client without a mode.
        int value = Configs.AVATAR_SOURCE == null
                ? 0
                : Configs.AVATAR_SOURCE.value;
        return switch (value) {
            case 1 -> Mode.OFFICIAL;
            case 2 -> Mode.SERVER_ONLY;
            default -> Mode.AUTO;
        };
    }

    // OFFICIAL is a valid source even before update() first runs.
    private static volatile Source active = Source.OFFICIAL;

    // The cached active source, as of the most recent update() refresh.
    public static Source active() {
        return active;
    }

    public static boolean isServerActive() {
        return active == Source.SERVER;
    }

    // Recompute the source from mode and connection state; never changes the cached active
    // source itself, update() owns that.
    private static Source compute() {
        Mode mode = mode();
        if (mode == Mode.OFFICIAL) { // OFFICIAL never consults the server source
            return Source.OFFICIAL;
        }
        // An announced server wins in both AUTO and SERVER_ONLY. Only OFFICIAL, handled above,
        // ignores it.
        if (ServerAvatarSource.isAnnounced()) {
            return Source.SERVER;
        }
        // Mid backend switch: hold the current source so nothing resolves against a
        // transient NONE.
        if (ServerAvatarSource.isSwitchingBackend()) {
            return active;
        }
        // SERVER_ONLY without an announced server yields NONE. Every routing method below then
        // does nothing or reports unavailability.
        return mode == Mode.SERVER_ONLY ? Source.NONE : Source.OFFICIAL;
    }

    // Refresh the cache: logs, and optionally clears source-scoped avatars when the active
    // source flipped.
    static void update(boolean clearOnChange) {
        Source now = compute();
        Source old = active;
        // An unchanged source returns before logging or clearing, so calling this every tick costs
        // only the compute.
        if (now == old) {
            return;
        }
        active = now;
        FiguraMod.LOGGER.info("Figura avatar source changed: {} -> {} (mode {})", old, now, mode());
        // Clearing happens only on a real flip. Without it, avatars fetched from the old source
        // would stay displayed under the new one.
        if (clearOnChange) {
            AvatarManager.clearSourceAvatars();
        }
    }

    // Ticks the server source, then recomputes so a flip is handled on the same tick.
    public static void tick() {
        // The server source ticks first so that compute() sees its latest announced and switching
        // state on this same tick.
        ServerAvatarSource.tick();
        update(true);
    }

    /** Route a per-player avatar fetch to the active source. */
    public static void fetchUser(UserData user) {
        // NONE drops the fetch silently; the player simply gets no avatar from any source.
        switch (active) {
            case OFFICIAL -> NetworkStuff.getUser(user);
            case SERVER -> ServerAvatarSource.fetch(user);
            case NONE -> {
            }
        }
    }

    /**
     * Hook for "the local player picked an avatar" — requests an auto-upload to the connected
     * Figura server when that source is active and auto-upload is enabled.
     */
    public static void onLocalAvatarSelected() {
        if (active == Source.SERVER && Configs.SERVER_AUTO_UPLOAD.value) {
            ServerAvatarSource.requestAutoUpload();
        }
    }

    /** Upload the local avatar to the active source. */
    public static void upload(Avatar avatar) {
        switch (active) {
            case OFFICIAL -> NetworkStuff.uploadAvatar(avatar);
            case SERVER -> ServerAvatarSource.upload(avatar, false);
            // NONE is the only source where a user action gives visible feedback, as an error
            // toast.
            case NONE -> FiguraToast.sendToast(FiguraText.of("server.upload_failed_title"), FiguraText.of("server.unavailable.none"), FiguraToast.ToastType.ERROR);
        }
    }

    /** Delete the local avatar from the active source. */
    public static void delete() {
        switch (active) {
            case OFFICIAL -> NetworkStuff.deleteAvatar(null);
            case SERVER -> ServerAvatarSource.delete(false);
            case NONE -> {
            }
        }
    }

    /** "Reload avatars" — only the official backend re-authenticates here. */
    public static void onReloadRequested() {
        if (active == Source.OFFICIAL) {
            NetworkStuff.auth();
        }
    }

    /** Send a combined avatar ping to the active source. */
    public static void sendPing(int message, boolean sync, byte[] buffer) {
        switch (active) {
            case OFFICIAL -> NetworkStuff.sendPing(message, sync, buffer);
            case SERVER -> ServerAvatarSource.sendPing(message, sync, buffer);
            case NONE -> {
            }
        }
    }

    /** Can the active source accept an upload right now? */
    public static boolean canUpload() {
        return switch (active) {
            case OFFICIAL -> NetworkStuff.canUpload();
            case SERVER -> ServerAvatarSource.canUploadNow();
            case NONE -> false;
        };
    }

    /** Can the active source delete an avatar right now? */
    public static boolean canDelete() {
        return switch (active) {
            case OFFICIAL -> NetworkStuff.isConnected() && AvatarManager.localUploaded;
            case SERVER -> ServerAvatarSource.canDeleteNow();
            case NONE -> false;
        };
    }

    /** Max uploaded avatar size in bytes from the active source. */
    public static int getSizeLimit() {
        return switch (active) {
            case OFFICIAL -> NetworkStuff.getSizeLimit();
            case SERVER -> ServerAvatarSource.getSizeLimit();
            // NONE reports no size limit; canUpload() is already false for it, so the value never
            // gates a real upload.
            case NONE -> Integer.MAX_VALUE;
        };
    }

    /**
     * A coarse status code in the shape the GUI already understands: 1 error, 2 pending,
     * 3 online; the official backend reports its own status.
     */
    public static int getStatus() {
        return switch (active) {
            case OFFICIAL -> NetworkStuff.backendStatus;
            case SERVER -> switch (ServerAvatarSource.getState()) {
                case READY -> 3;
                // INACTIVE counts as pending rather than error, the same as an ongoing handshake.
                case HANDSHAKING, INACTIVE -> 2;
                case FAILED -> 1;
            };
            case NONE -> 1;
        };
    }

    /** Lang key matching {@link #getStatus()} for the active source. */
    public static String getStatusKey() {
        // NONE shares the server status key, paired with the error code 1 that getStatus() returns
        // for it.
        return active == Source.OFFICIAL ? "gui.status.backend" : "gui.status.server";
    }

    /** The error to show when the active source failed; null when nothing is wrong. */
    public static Component getDisconnectedReason() {
        return switch (active) {
            case OFFICIAL -> {
                String dc = NetworkStuff.disconnectedReason;
                // A backend reason is shown only while status is 1 and the text is non-blank; any
                // other state yields null.
                yield (NetworkStuff.backendStatus == 1 && dc != null && !dc.isBlank()) ? Component.literal(dc) : null;
            }
            case SERVER -> ServerAvatarSource.getState() == ServerAvatarSource.State.FAILED
                    ? ServerAvatarSource.describeState() : null;
            // NONE always returns a reason, never null, since having no source counts as a
            // failure.
            case NONE -> FiguraText.of("server.unavailable.none");
        };
    }
}
