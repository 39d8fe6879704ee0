package org.dorleza.figura.avatar.local;

import java.nio.file.Path;

import org.dorleza.figura.FiguraMod;
import org.dorleza.figura.utils.IOUtils;

public class CacheAvatarLoader {
    /** The folder of cached avatars, {@code figura/cache/avatars} under the game directory. */
    public static Path getAvatarCacheDirectory() {
        return IOUtils.getOrCreateDir(IOUtils.getOrCreateDir(FiguraMod.getFiguraDirectory(), "cache"), "avatars");
    }
}
