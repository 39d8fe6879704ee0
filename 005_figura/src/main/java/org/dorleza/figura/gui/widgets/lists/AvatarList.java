package org.dorleza.figura.gui.widgets.lists;

import java.nio.file.Path;

public class AvatarList {
    /** The avatar folder picked in the wardrobe; null when none is. */
    public static Path selectedEntry;
}
