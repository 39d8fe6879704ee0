package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

/** Stand-in for the game's text component. */
public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    /** The plain text, translations resolved from the {@code en_us.json} files on the class path. */
    String getString();

    Style getStyle();

    MutableComponent copy();

    default FormattedCharSequence getVisualOrderText() {
        return new FormattedCharSequence(getString());
    }
}
