package org.dorleza.figura.utils;

import java.util.UUID;

public class EntityUtils {
    /**
     * True for ids that are no real player's: none at all, or version 2, which servers give to
     * fake players.
     */
    public static boolean checkInvalidPlayer(UUID id) {
        return id == null || id.version() == 2;
    }
}
