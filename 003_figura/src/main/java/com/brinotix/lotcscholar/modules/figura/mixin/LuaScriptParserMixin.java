/*
 * Cleans the second String argument of parseScript before parsing. A leading byte order mark is
 * dropped first, then a leading hashbang line together with its terminator, which may be \n, \r or
 * \r\n.
 */
package com.brinotix.lotcscholar.modules.figura.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(targets = "org.dorleza.figura.parsers.LuaScriptParser", remap = false)
public abstract class LuaScriptParserMixin {
    @ModifyVariable(
            method = "parseScript(Ljava/lang/String;Ljava/lang/String;)Lnet/minecraft/nbt/ByteArrayTag;",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 1,
            remap = false
    )
    private static String glade$sanitizeScriptSource(String scriptSource) {
        // Null and empty sources pass through unchanged, which also keeps the charAt(0) check in
        // range.
        if (scriptSource == null || scriptSource.isEmpty()) return scriptSource;

        String sanitized = scriptSource;

        // 1) Remove UTF-8 BOM if present.
        if (sanitized.charAt(0) == '\uFEFF') sanitized = sanitized.substring(1);

        // 2) Remove a leading hashbang line (`#!...`).
        if (sanitized.startsWith("#!")) {
            int newline = sanitized.indexOf('\n');
            int carriage = sanitized.indexOf('\r');
            int lineEnd;
            if (newline == -1) lineEnd = carriage;
            else if (carriage == -1) lineEnd = newline;
            else lineEnd = Math.min(newline, carriage);

            // A hashbang with no line break is the whole script, so nothing remains.
            if (lineEnd == -1) return "";

            int next = lineEnd + 1;
            // For "#!lua\r\nx", lineEnd is 5 at the \r. Since a \n follows, next moves from 6 to
            // 7, and the result is "x".
            if (next < sanitized.length() && sanitized.charAt(lineEnd) == '\r' && sanitized.charAt(next) == '\n') {
                next++;
            }
            sanitized = sanitized.substring(next);
        }

        return sanitized;
    }
}
