package com.mojang.brigadier.context;

/** Stand-in for Brigadier's command context: the source that runs the command and its input. */
public record CommandContext<S>(S getSource, String getInput) {
}
