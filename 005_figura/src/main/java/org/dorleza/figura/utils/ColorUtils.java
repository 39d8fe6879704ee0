/*
 * Named colours of the mod, each kept both as its RGB value and as a text style in that colour.
 */
package org.dorleza.figura.utils;

import net.minecraft.network.chat.Style;

public class ColorUtils {
    public enum Colors {
        AWESOME_BLUE(0x5EA5FF);

        public final int hex;
        public final Style style;

        Colors(int hex) {
            this.hex = hex;
            this.style = Style.EMPTY.withColor(hex);
        }
    }
}
