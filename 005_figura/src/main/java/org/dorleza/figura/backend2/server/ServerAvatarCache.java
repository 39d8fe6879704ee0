package org.dorleza.figura.backend2.server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.dorleza.figura.FiguraMod;
import org.dorleza.figura.avatar.local.CacheAvatarLoader;
import org.dorleza.figura.server.protocol.Hashing;
import org.dorleza.figura.utils.IOUtils;

/**
 * Persistent, content-addressed cache of avatar NBT downloaded from a Figura server.
 *
 * <p>Files live under the avatar cache directory's {@code server} subfolder and are named
 * after the SHA-256 of their content ({@code <64-hex>.nbt}), which makes the filename
 * itself the integrity check: on load we re-hash and reject (delete) anything that does not
 * match. Files untouched for more than a week are pruned by {@link #cleanup()} — saving
 * writes the file and every load refreshes its mtime, so in-use avatars survive.
 */
public final class ServerAvatarCache {

    private static final String DIR = "server";
    private static final String SUFFIX = ".nbt";
    // Entries unused for this long are pruned. mtime is the recency signal: it is refreshed
    // when a file is saved and on every load, so files in regular use never age out.
    private static final long MAX_AGE_DAYS = 7;

    private ServerAvatarCache() {
    }

    public static Path getDirectory() {
        return IOUtils.getOrCreateDir(CacheAvatarLoader.getAvatarCacheDirectory(), DIR);
    }

    private static Path file(byte[] sha256) {
        String hex = Hashing.toHex(sha256);
        // Never build a filename from something that is not a valid hex hash
        if (!Hashing.isHashHex(hex)) {
            throw new IllegalArgumentException("Invalid hash");
        }
        return getDirectory().resolve(hex + SUFFIX);
    }

    /** Delete cache files that are not valid cache entries or have not been used for a week. */
    public static void cleanup() {
        Path dir = getDirectory();
        List<Path> children = IOUtils.listPaths(dir);
        // A null listing means the directory could not be read; nothing is pruned.
        if (children == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (Path child : children) {
            try {
                String name = IOUtils.getFileNameOrEmpty(child);
                // Leftover "<hex>.nbt.tmp" files from interrupted saves fail this check and are
                // deleted regardless of age.
                boolean valid = name.endsWith(SUFFIX) && Hashing.isHashHex(name.substring(0, name.length() - SUFFIX.length()));
                // toDays truncates, so a file 6 days and 23 hours old gives 6 and is kept;
                // deletion starts at 7 full days.
                long days = TimeUnit.MILLISECONDS.toDays(now - Files.getLastModifiedTime(child).toMillis());
                if (!valid || days >= MAX_AGE_DAYS) {
                    Files.deleteIfExists(child);
                    FiguraMod.debug("Deleted server avatar cache file \"{}\" ({} days old)", name, days);
                }
            } catch (Exception e) {
                // One failing file is logged and skipped so the rest of the directory is still
                // pruned.
                FiguraMod.debug("Failed to clean server avatar cache file \"{}\"", IOUtils.getFileNameOrEmpty(child));
            }
        }
    }

    /** Delete every cached avatar. */
    public static void clear() {
        List<Path> children = IOUtils.listPaths(getDirectory());
        if (children == null) {
            return;
        }
        for (Path child : children) {
            try {
                Files.deleteIfExists(child);
            } catch (Exception e) {
                FiguraMod.debug("Failed to delete server avatar cache file \"{}\"", IOUtils.getFileNameOrEmpty(child));
            }
        }
    }

    /** @return the raw NBT for a hash, or {@code null} when absent or corrupted (the broken file is deleted) */
    public static byte[] load(byte[] sha256) {
        Path path = file(sha256);
        if (!Files.isRegularFile(path)) {
            return null;
        }
        try {
            byte[] data = Files.readAllBytes(path);
            if (!Arrays.equals(Hashing.sha256(data), sha256)) {
                FiguraMod.LOGGER.warn("Server avatar cache file {} is corrupted, deleting it", path.getFileName());
                Files.deleteIfExists(path);
                return null;
            }
            // Mark it used: cleanup() drops files whose mtime is older than a week
            try {
                // If touching the mtime fails the data is still returned; the file may just be
                // pruned sooner.
                Files.setLastModifiedTime(path, FileTime.fromMillis(System.currentTimeMillis()));
            } catch (Exception ignored) {
            }
            return data;
        } catch (Exception e) {
            FiguraMod.LOGGER.warn("Failed to read server avatar cache file {}", path.getFileName(), e);
            return null;
        }
    }

    /** Store raw NBT under a hash. Written through a temp file and moved into place atomically. */
    public static void save(byte[] sha256, byte[] data) {
        // Checking before writing keeps the rule that a filename always equals the hash of its
        // content.
        if (!Arrays.equals(Hashing.sha256(data), sha256)) {
            FiguraMod.LOGGER.warn("Refusing to cache server avatar data with a mismatching hash");
            return;
        }
        Path path = file(sha256);
        // The temp file sits in the same directory so the move below stays on one filesystem.
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        try {
            Files.write(tmp, data);
            try {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception atomicFailed) {
                // Falls back to a plain replace where the filesystem does not support atomic
                // moves.
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            }
            FiguraMod.debug("Saved server avatar {} to cache", Hashing.toHex(sha256));
        } catch (Exception e) {
            // Only the first 12 hex digits are logged, enough to tell entries apart.
            FiguraMod.LOGGER.warn("Failed to save server avatar {} to cache", Hashing.toHex(sha256).substring(0, 12), e);
            try {
                // The temp file is removed on any failure; cleanup() would otherwise delete it
                // later as invalid.
                Files.deleteIfExists(tmp);
            } catch (Exception ignored) {
            }
        }
    }
}
