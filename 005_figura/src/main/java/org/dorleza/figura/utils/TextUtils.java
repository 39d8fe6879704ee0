package org.dorleza.figura.utils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class TextUtils {
    /** The text cut at every {@code regex} match, each part keeping the text's style. */
    public static List<Component> splitText(Component text, String regex) {
        List<Component> parts = new ArrayList<>();
        for (String part : text.getString().split(regex, -1))
            parts.add(Component.literal(part).withStyle(text.getStyle()));
        return parts;
    }
}
