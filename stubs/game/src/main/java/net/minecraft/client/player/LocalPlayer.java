package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.world.entity.player.Inventory;

/** Stand-in for the game's local player: its profile id and its inventory. */
public class LocalPlayer {
    private final UUID uuid;
    private final Inventory inventory = new Inventory();

    public LocalPlayer(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Inventory getInventory() {
        return inventory;
    }
}
