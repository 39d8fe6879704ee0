package net.minecraft.util;

/** Stand-in for the game's ordered, styled character sequence: here the plain text it spells. */
public record FormattedCharSequence(String text) {
}
