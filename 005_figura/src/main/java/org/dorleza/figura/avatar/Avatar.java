package org.dorleza.figura.avatar;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.dorleza.figura.FiguraMod;
import org.dorleza.figura.lua.FiguraLuaRuntime;
import org.dorleza.figura.permissions.PermissionPack;
import org.dorleza.figura.permissions.Permissions;

/**
 * One loaded avatar of a player: its tag, its metadata and, when it has scripts, their runtime.
 */
public class Avatar {
    public final UUID owner;
    public final PermissionPack permissions = new PermissionPack();
    public CompoundTag nbt;
    public String name;
    public boolean loaded;
    public FiguraLuaRuntime luaRuntime;

    public Avatar(UUID owner) {
        this.owner = owner;
        // the local player trusts their own avatar fully
        if (FiguraMod.isLocal(owner)) permissions.insert(Permissions.NAMEPLATE_EDIT, 1);
    }

    /** Takes the avatar tag: {@code metadata.name} and the {@code scripts} compound. */
    public void load(CompoundTag nbt) {
        this.nbt = nbt;
        CompoundTag metadata = nbt.getCompoundOrEmpty("metadata");
        this.name = metadata.getStringOr("name", "");
        Map<String, ByteArrayTag> scripts = new LinkedHashMap<>();
        CompoundTag scriptTag = nbt.getCompoundOrEmpty("scripts");
        for (String key : scriptTag.getAllKeys()) {
            Tag script = scriptTag.get(key);
            if (script instanceof ByteArrayTag bytes) scripts.put(key, bytes);
        }
        this.luaRuntime = scripts.isEmpty() ? null : new FiguraLuaRuntime(this, scripts);
        this.loaded = true;
    }

    /** Hands a ping to the avatar's scripts; an avatar without scripts drops it. */
    public void runPing(int id, byte[] data) {
        if (luaRuntime != null) luaRuntime.runPing(id, data);
    }

    /** Ends the avatar: its scripts stop and it counts as unloaded. */
    public void clean() {
        luaRuntime = null;
        loaded = false;
    }
}
