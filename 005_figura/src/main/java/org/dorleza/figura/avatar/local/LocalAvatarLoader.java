package org.dorleza.figura.avatar.local;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

import org.dorleza.figura.FiguraMod;
import org.dorleza.figura.avatar.AvatarManager;
import org.dorleza.figura.avatar.UserData;
import org.dorleza.figura.backend2.server.AvatarSources;
import org.dorleza.figura.parsers.LuaScriptParser;
import org.dorleza.figura.utils.IOUtils;

/** Loads avatar folders from disk as the local player's avatar. */
public class LocalAvatarLoader {
    private static Path lastLoadedPath;

    /** The folder of the selected local avatar; null when none is selected. */
    public static Path getLastLoadedPath() {
        return lastLoadedPath;
    }

    /** Loads the avatar folder into the user; a null path drops the local selection. */
    public static void loadAvatar(Path path, UserData user) {
        lastLoadedPath = path;
        if (path == null) return;
        try {
            user.loadAvatar(readAvatar(path));
            AvatarManager.localUploaded = false;
            AvatarSources.onLocalAvatarSelected();
        } catch (Exception e) {
            FiguraMod.LOGGER.error("Failed to load the avatar at {}", path, e);
        }
    }

    /**
     * An avatar folder as its avatar tag: the folder name (or {@code avatar.json}'s "name") as
     * metadata, each {@code .lua} file as a script.
     */
    public static CompoundTag readAvatar(Path path) throws IOException {
        CompoundTag metadata = new CompoundTag();
        String name = IOUtils.getFileNameOrEmpty(path);
        Path json = path.resolve("avatar.json");
        if (Files.isRegularFile(json)) {
            var meta = JsonParser.parseString(Files.readString(json)).getAsJsonObject();
            if (meta.has("name")) name = meta.get("name").getAsString();
        }
        metadata.putString("name", name);
        CompoundTag scripts = new CompoundTag();
        List<Path> files = IOUtils.listPaths(path);
        for (Path file : files == null ? List.<Path>of() : files) {
            String fileName = IOUtils.getFileNameOrEmpty(file);
            if (!fileName.endsWith(".lua") || !Files.isRegularFile(file)) continue;
            String script = fileName.substring(0, fileName.length() - 4);
            scripts.put(script, LuaScriptParser.parseScript(script, Files.readString(file, StandardCharsets.UTF_8)));
        }
        CompoundTag nbt = new CompoundTag();
        nbt.put("metadata", metadata);
        nbt.put("scripts", scripts);
        return nbt;
    }
}
