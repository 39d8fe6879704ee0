package net.minecraft.commands;

/** Stand-in for the game's command source: here always the local player. */
public class CommandSourceStack {
}
