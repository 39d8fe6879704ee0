package net.minecraft.client.multiplayer;

/** Stand-in for the game's client level: present while the player is in a world. */
public final class ClientLevel {
}
