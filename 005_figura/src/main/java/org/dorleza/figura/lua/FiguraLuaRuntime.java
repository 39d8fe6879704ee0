package org.dorleza.figura.lua;

import java.util.Map;

import net.minecraft.nbt.ByteArrayTag;

import org.dorleza.figura.FiguraMod;
import org.dorleza.figura.avatar.Avatar;
import org.dorleza.figura.lua.api.nameplate.NameplateAPI;

/**
 * The runtime of an avatar's scripts. The script engine itself is not part of this program: the
 * runtime holds the scripts and the state they set, and logs the pings it is handed.
 */
public class FiguraLuaRuntime {
    public final Avatar owner;
    public final Map<String, ByteArrayTag> scripts;
    public final NameplateAPI nameplate = new NameplateAPI();

    public FiguraLuaRuntime(Avatar owner, Map<String, ByteArrayTag> scripts) {
        this.owner = owner;
        this.scripts = scripts;
    }

    public void runPing(int id, byte[] data) {
        FiguraMod.LOGGER.info("Ping {} ({} bytes) for the avatar of {}", id, data.length, owner.owner);
    }
}
