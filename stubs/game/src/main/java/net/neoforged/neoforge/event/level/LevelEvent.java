package net.neoforged.neoforge.event.level;

import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's level events. */
public abstract class LevelEvent extends Event {
    /** Posted as a level is unloaded. */
    public static class Unload extends LevelEvent {
    }
}
