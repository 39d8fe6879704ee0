/*
 * Builds the client-side "server" command tree of status, upload, delete and reload literals, each
 * acting through ServerAvatarSource. Upload, delete and reload first pass through
 * checkServerSource, which lets them proceed only while AvatarSources reports the server as the
 * active source and otherwise chats an error. Each handler returns 1 when it acted and 0 when it
 * was refused or the source call failed.
 */
package org.dorleza.figura.backend2.server;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.network.chat.Component;

import org.dorleza.figura.FiguraMod;
import org.dorleza.figura.avatar.Avatar;
import org.dorleza.figura.avatar.AvatarManager;
import org.dorleza.figura.avatar.local.LocalAvatarLoader;
import org.dorleza.figura.gui.widgets.lists.AvatarList;
import org.dorleza.figura.utils.FiguraClientCommandSource;
import org.dorleza.figura.utils.FiguraText;

/**
 * The {@code /figura server ...} subcommands: status, upload, delete and reload.
 */
public final class ServerCommands {

    private ServerCommands() {
    }

    public static LiteralArgumentBuilder<FiguraClientCommandSource> getCommand() {
        LiteralArgumentBuilder<FiguraClientCommandSource> root = LiteralArgumentBuilder.literal("server");

        LiteralArgumentBuilder<FiguraClientCommandSource> status = LiteralArgumentBuilder.literal("status");
        // Status works in any mode because it reads ServerAvatarSource directly and never consults
        // checkServerSource.
        status.executes(context -> {
            ServerAvatarSource.chat(FiguraText.of("server.command.status"), false);
            for (Component line : ServerAvatarSource.statusLines()) {
                FiguraMod.sendChatMessage(Component.literal("  ").append(line));
            }
            return 1;
        });
        root.then(status);

        LiteralArgumentBuilder<FiguraClientCommandSource> upload = LiteralArgumentBuilder.literal("upload");
        upload.executes(context -> {
            if (!checkServerSource(true)) {
                return 0;
            }

            Avatar avatar = AvatarManager.getAvatarForPlayer(FiguraMod.getLocalPlayerUUID());
            // When upload reports false, the local selection is kept and the command returns 0.
            if (!ServerAvatarSource.upload(avatar, true)) {
                return 0;
            }

            // The server now holds this upload; drop the local file selection
            LocalAvatarLoader.loadAvatar(null, null);
            AvatarList.selectedEntry = null;
            return 1;
        });
        root.then(upload);

        LiteralArgumentBuilder<FiguraClientCommandSource> delete = LiteralArgumentBuilder.literal("delete");
        // The short-circuit && means delete is never attempted unless the server source is active.
        delete.executes(context -> checkServerSource(false) && ServerAvatarSource.delete(true) ? 1 : 0);
        root.then(delete);

        LiteralArgumentBuilder<FiguraClientCommandSource> reload = LiteralArgumentBuilder.literal("reload");
        reload.executes(context -> {
            if (!checkServerSource(false)) {
                return 0;
            }

            // After a failure, retry the handshake instead of reloading
            if (ServerAvatarSource.getState() == ServerAvatarSource.State.FAILED && ServerAvatarSource.retryHandshake()) {
                ServerAvatarSource.chat(FiguraText.of("server.retry"), false);
                return 1;
            }

            if (!ServerAvatarSource.isReady()) {
                ServerAvatarSource.chat(FiguraText.of("server.not_ready", ServerAvatarSource.describeState()), true);
                return 0;
            }

            // The order matters: the local player's avatars and local selection are cleared and
            // localUploaded is set before getAvatarForPlayer is called again, and that call's
            // return value is discarded.
            AvatarManager.clearAvatars(FiguraMod.getLocalPlayerUUID());
            LocalAvatarLoader.loadAvatar(null, null);
            AvatarManager.localUploaded = true;
            AvatarList.selectedEntry = null;
            AvatarManager.getAvatarForPlayer(FiguraMod.getLocalPlayerUUID());
            ServerAvatarSource.chat(FiguraText.of("server.reload"), false);
            return 1;
        });
        root.then(reload);

        return root;
    }

    /**
     * The upload flag only changes the message wrapping. In AUTO and SERVER_ONLY mode the reason
     * is the "none" key; only OFFICIAL mode gets the "official" key.
     */
    private static boolean checkServerSource(boolean upload) {
        if (AvatarSources.isServerActive()) {
            return true;
        }

        // Upload failures wrap the reason in the upload_failed message
        Component reason = AvatarSources.mode() == AvatarSources.Mode.OFFICIAL
                ? FiguraText.of("server.unavailable.official")
                : FiguraText.of("server.unavailable.none");
        ServerAvatarSource.chat(upload ? FiguraText.of("server.upload_failed", reason) : reason, true);
        return false;
    }
}
