package net.neoforged.neoforge.client.event;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's events of the local player joining and leaving a server. */
public abstract class ClientPlayerNetworkEvent extends Event {
    private final ClientPacketListener connection;

    protected ClientPlayerNetworkEvent(ClientPacketListener connection) {
        this.connection = connection;
    }

    /**
     * The game's event returns the network Connection here, not a packet listener.
     */
    public ClientPacketListener getConnection() {
        return connection;
    }

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(ClientPacketListener connection) {
            super(connection);
        }
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(ClientPacketListener connection) {
            super(connection);
        }
    }
}
