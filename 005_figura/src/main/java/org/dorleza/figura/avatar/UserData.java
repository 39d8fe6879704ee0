/*
 * Holds one player's avatars, with the main one first, and the player's badge bits. loadAvatar
 * builds and loads the new avatar before clearing the old ones, so if load throws, the previous
 * avatars stay in place.
 */
package org.dorleza.figura.avatar;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.dorleza.figura.FiguraMod;

/** One player's avatars (the first is the main one) and badges. */
public class UserData {
    public final UUID id;
    private final List<Avatar> avatars = new ArrayList<>();
    private BitSet badges = Badges.emptyBadges();

    public UserData(UUID id) {
        this.id = id;
    }

    /** Replaces the player's avatars with one loaded from the tag. */
    public void loadAvatar(CompoundTag nbt) {
        Avatar avatar = new Avatar(id);
        avatar.load(nbt);
        clear();
        avatars.add(avatar);
        FiguraMod.LOGGER.info("Loaded avatar \"{}\" of {}", avatar.name, id);
    }

    public void loadBadges(BitSet badges) {
        this.badges = badges;
    }

    public Avatar getMainAvatar() {
        return avatars.isEmpty() ? null : avatars.get(0);
    }

    public List<Avatar> getAvatars() {
        // Hands out the live list, so changes a caller makes land on this user's avatars.
        return avatars;
    }

    public void clear() {
        // Each avatar is cleaned before the list drops it, so none keeps its script runtime.
        avatars.forEach(Avatar::clean);
        avatars.clear();
    }
}
