package org.dorleza.figura.utils;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** The mod's translatable texts: every key lives under {@code figura.}. */
public class FiguraText {
    public static MutableComponent of(String key, Object... args) {
        return Component.translatable("figura." + key, args);
    }
}
