package org.dorleza.figura.avatar;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.dorleza.figura.FiguraMod;
import org.dorleza.figura.avatar.local.LocalAvatarLoader;
import org.dorleza.figura.backend2.server.AvatarSources;

/**
 * The players' avatars. A player's first ask fetches their avatar from the active source;
 * clearing a player makes the next ask fetch it again.
 */
public class AvatarManager {
    private static final Map<UUID, UserData> LOADED_USERS = new ConcurrentHashMap<>();

    /** Whether the local player's avatar is the one published on the active source. */
    public static boolean localUploaded;
    /** Panic mode: avatars keep out of rendering. */
    public static boolean panic;

    public static UserData getUserData(UUID id) {
        return LOADED_USERS.get(id);
    }

    /** The local player's data, made without a fetch when a local avatar is about to be loaded. */
    public static UserData getLocalUser() {
        return LOADED_USERS.computeIfAbsent(FiguraMod.getLocalPlayerUUID(), UserData::new);
    }

    /** The player's main avatar, as the player renderer asks for it; null while none is loaded. */
    public static Avatar getAvatarForPlayer(UUID id) {
        UserData user = LOADED_USERS.get(id);
        if (user == null) {
            user = new UserData(id);
            LOADED_USERS.put(id, user);
            AvatarSources.fetchUser(user);
        }
        return user.getMainAvatar();
    }

    /** The player's main avatar once it is loaded, without fetching anything. */
    public static Avatar getLoadedAvatar(UUID id) {
        UserData user = LOADED_USERS.get(id);
        Avatar avatar = user == null ? null : user.getMainAvatar();
        return avatar != null && avatar.loaded ? avatar : null;
    }

    public static void clearAvatars(UUID id) {
        UserData user = LOADED_USERS.remove(id);
        if (user != null) user.clear();
    }

    /**
     * Drops the player's avatar; the next ask fetches it again. The local player's unpublished
     * avatar comes from its folder instead, so that is loaded again.
     */
    public static void reloadAvatar(UUID id) {
        clearAvatars(id);
        Path local = LocalAvatarLoader.getLastLoadedPath();
        if (FiguraMod.isLocal(id) && !localUploaded && local != null) LocalAvatarLoader.loadAvatar(local, getLocalUser());
    }

    public static void clearAllAvatars() {
        LOADED_USERS.keySet().forEach(AvatarManager::clearAvatars);
    }

    /** Clears every avatar that came from a source; an unpublished local avatar stays. */
    public static void clearSourceAvatars() {
        for (UUID id : LOADED_USERS.keySet()) {
            if (!FiguraMod.isLocal(id) || localUploaded) clearAvatars(id);
        }
    }
}
