package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's mod-bus event that sets up a mod's client side. */
public class FMLClientSetupEvent extends Event {
}
