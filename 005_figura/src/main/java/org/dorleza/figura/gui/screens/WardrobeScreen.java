/*
 * Lists each folder under figura/avatars as a button and adds Upload, Delete, Reload and Back
 * buttons. Picking a folder loads it as the local player's avatar and records it as the selected
 * entry. Upload and Delete go through AvatarSources and are enabled or disabled on every tick from
 * what the source allows, so init must create both before it calls tick. render draws a centred
 * status line built from the source's status key, status code, failure reason and size limit.
 */
package org.dorleza.figura.gui.screens;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.dorleza.figura.FiguraMod;
import org.dorleza.figura.avatar.AvatarManager;
import org.dorleza.figura.avatar.local.LocalAvatarLoader;
import org.dorleza.figura.backend2.server.AvatarSources;
import org.dorleza.figura.gui.widgets.lists.AvatarList;
import org.dorleza.figura.utils.FiguraText;
import org.dorleza.figura.utils.IOUtils;
import org.dorleza.figura.utils.MathUtils;

/**
 * The wardrobe: the active avatar source's status, the local avatar folders to pick from, and
 * upload, delete and reload through the active source.
 */
public class WardrobeScreen extends Screen {
    /**
     * The screen that Back returns to.
     */
    private final Screen parent;
    private Button upload, delete;

    public WardrobeScreen(Screen parent) {
        super(Component.literal("Wardrobe"));
        this.parent = parent;
    }

    /** The folder of local avatars, {@code figura/avatars} under the game directory. */
    public static Path getAvatarsDirectory() {
        return IOUtils.getOrCreateDir(FiguraMod.getFiguraDirectory(), "avatars");
    }

    @Override
    protected void init() {
        // A null listing counts as no folders. Plain files are skipped, so only directories become
        // buttons.
        List<Path> folders = IOUtils.listPaths(getAvatarsDirectory());
        for (Path folder : folders == null ? List.<Path>of() : folders) {
            if (!Files.isDirectory(folder)) continue;
            // Each button is labelled with its folder's name and keeps its own folder path.
            addRenderableWidget(Button.builder(Component.literal(IOUtils.getFileNameOrEmpty(folder)), b -> {
                LocalAvatarLoader.loadAvatar(folder, AvatarManager.getLocalUser());
                AvatarList.selectedEntry = folder;
            }).build());
        }
        // Sends the local player's loaded avatar. getLoadedAvatar gives null while nothing is
        // loaded, and that null is passed on unchanged.
        upload = addRenderableWidget(Button.builder(Component.literal("Upload"),
                b -> AvatarSources.upload(AvatarManager.getLoadedAvatar(FiguraMod.getLocalPlayerUUID()))).build());
        delete = addRenderableWidget(Button.builder(Component.literal("Delete"), b -> AvatarSources.delete()).build());
        addRenderableWidget(Button.builder(Component.literal("Reload"), b -> {
            // The source hears of the reload first. Then the selected folder, if any, is read from
            // disk again.
            AvatarSources.onReloadRequested();
            Path selected = LocalAvatarLoader.getLastLoadedPath();
            if (selected != null) LocalAvatarLoader.loadAvatar(selected, AvatarManager.getLocalUser());
        }).build());
        addRenderableWidget(Button.builder(Component.literal("Back"), b -> minecraft.setScreen(parent)).build());
        // Runs once here so Upload and Delete start with the right state instead of waiting a
        // tick.
        tick();
    }

    @Override
    public void tick() {
        upload.active = AvatarSources.canUpload();
        delete.active = AvatarSources.canDelete();
    }

    /** The status line: the source's status key and code, the reason it failed, and its size limit. */
    public static Component statusLine() {
        MutableComponent line = FiguraText.of(AvatarSources.getStatusKey()).append(": " + AvatarSources.getStatus());
        Component reason = AvatarSources.getDisconnectedReason();
        if (reason != null) line.append(" (").append(reason).append(")");
        int limit = AvatarSources.getSizeLimit();
        // Integer.MAX_VALUE reads as "none"; any other limit is shown through asFileSize.
        return line.append(", size limit " + (limit == Integer.MAX_VALUE ? "none" : MathUtils.asFileSize(limit)));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        String status = statusLine().getString();
        // Centres the text. On a 400 wide screen with a 100 wide line, it starts at x 150, 30
        // down, without shadow.
        graphics.drawString(minecraft.font, status, (width - minecraft.font.width(status)) / 2, 30, 0xAAAAAA, false);
    }
}
