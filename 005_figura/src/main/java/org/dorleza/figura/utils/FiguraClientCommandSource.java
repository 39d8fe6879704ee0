package org.dorleza.figura.utils;

/** The source of the mod's client commands: the local player. */
public interface FiguraClientCommandSource {
}
