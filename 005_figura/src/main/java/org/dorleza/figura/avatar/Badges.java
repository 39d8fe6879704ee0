package org.dorleza.figura.avatar;

import java.util.BitSet;

/** A player's badges, one bit each. */
public class Badges {
    public static BitSet emptyBadges() {
        return new BitSet();
    }
}
