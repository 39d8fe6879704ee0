/*
 * Drives the server avatar source through one whole session in a single test. A join sends a
 * ClientHello, and a ServerHello reply makes the source READY. Clearing the level, or a disconnect
 * from the same handler, makes it INACTIVE, while a rejection, a handshake error or a timeout
 * leaves it FAILED until a retry. Replies go in by encoding a clientbound message with
 * MessageCodec and handing the bytes to onPayload, and frames gathers what the client sends.
 * ServerAvatarSource keeps its session in static state, so each step starts from what the last one
 * left and the steps cannot be reordered.
 */
package org.dorleza.figura.backend2.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

import org.dorleza.figura.backend2.server.ServerAvatarSource.State;
import org.dorleza.figura.config.Configs;
import org.dorleza.figura.server.protocol.ErrorCode;
import org.dorleza.figura.server.protocol.Limits;
import org.dorleza.figura.server.protocol.Message;
import org.dorleza.figura.server.protocol.MessageCodec;
import org.junit.jupiter.api.Test;

class SessionTest {
    final List<Message.Serverbound> frames = new ArrayList<>();
    final Minecraft mc = Minecraft.getInstance();

    void reply(Message.Clientbound message) {
        ServerAvatarSource.onPayload(MessageCodec.encode(message));
    }

    Message.Serverbound last() {
        return frames.get(frames.size() - 1);
    }

    /**
     * The good reply, sent for each handshake the test wants to succeed.
     */
    static final Message.ServerHello HELLO = new Message.ServerHello(1, new UUID(3, 3), 9, new UUID(4, 4), Limits.DEFAULT, 1);

    @Test
    void handshakeReadyFailedRetriedTimedOutAndEnded() throws Exception {
        Configs.AVATAR_SOURCE.value = 0;
        mc.connection = new ClientPacketListener((c, b) -> { });
        // This same object is passed to onDisconnect at the end; only that identity ends the
        // session, as the check with a fresh Object shows.
        Object handler = mc.connection;
        ServerAvatarSource.transport = ServerAvatarSourceTest.recording(frames, () -> true);

        ServerAvatarSource.onJoin(handler);
        assertEquals(State.HANDSHAKING, ServerAvatarSource.getState());
        assertInstanceOf(Message.ClientHello.class, last());
        assertTrue(AvatarSources.isServerActive());
        reply(HELLO);
        assertEquals(State.READY, ServerAvatarSource.getState());
        assertInstanceOf(Message.GetAvatarInfo.class, last(), "its own published avatar is looked up");

        ServerAvatarSource.onLevelCleared();
        assertEquals(State.INACTIVE, ServerAvatarSource.getState());
        assertTrue(ServerAvatarSource.isSwitchingBackend());

        ServerAvatarSource.onJoin(handler);
        reply(new Message.HelloRejected(2, 3, "too old"));
        assertEquals(State.FAILED, ServerAvatarSource.getState());
        assertTrue(ServerAvatarSource.describeState().getString().contains("too old"));
        reply(HELLO);
        assertEquals(State.FAILED, ServerAvatarSource.getState(), "only a timed-out handshake takes a late reply");

        // Emptied so that last() can only return what the retry sends, not the ClientHello left
        // over from the earlier join.
        frames.clear();
        assertTrue(ServerAvatarSource.retryHandshake());
        assertInstanceOf(Message.ClientHello.class, last());
        reply(new Message.ErrorReply(Message.ErrorScope.HANDSHAKE, 0, ErrorCode.NOT_READY, "wait"));
        assertEquals(State.FAILED, ServerAvatarSource.getState());

        assertTrue(ServerAvatarSource.retryHandshake());
        // Waits just over ten seconds before calling tick, which must then mark the handshake as
        // not answered in time; unlike a rejection, this failure still takes the late HELLO.
        Thread.sleep(10_100);
        ServerAvatarSource.tick();
        assertEquals(State.FAILED, ServerAvatarSource.getState());
        assertTrue(ServerAvatarSource.describeState().getString().contains("in time"));
        reply(HELLO);
        assertEquals(State.READY, ServerAvatarSource.getState(), "a late reply after the timeout is taken");

        ServerAvatarSource.onDisconnect(new Object());
        assertEquals(State.READY, ServerAvatarSource.getState(), "another connection's logout is ignored");
        ServerAvatarSource.onDisconnect(handler);
        assertEquals(State.INACTIVE, ServerAvatarSource.getState());
        assertEquals(false, ServerAvatarSource.isAnnounced());
    }
}
