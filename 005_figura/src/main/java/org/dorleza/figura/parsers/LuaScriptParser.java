package org.dorleza.figura.parsers;

import java.nio.charset.StandardCharsets;

import net.minecraft.nbt.ByteArrayTag;

public class LuaScriptParser {
    /** A script as the avatar tag keeps it: its source's UTF-8 bytes. */
    public static ByteArrayTag parseScript(String name, String source) {
        return new ByteArrayTag(source.getBytes(StandardCharsets.UTF_8));
    }
}
