/*
 * Checks how AvatarSources picks a source from the configured mode and whether the server offers
 * the avatar channel, and that each call reaches only that source. A fake official-backend bridge
 * logs its calls in bridgeCalls. The server session's frames are decoded into frames by the
 * transport from ServerAvatarSourceTest.recording. setUp puts the shared static state back before
 * every test, and join sets the config and channel flag before calling onJoin.
 */
package org.dorleza.figura.backend2.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.nbt.CompoundTag;

import org.dorleza.figura.avatar.Avatar;
import org.dorleza.figura.avatar.AvatarManager;
import org.dorleza.figura.avatar.UserData;
import org.dorleza.figura.backend2.NetworkStuff;
import org.dorleza.figura.backend2.server.AvatarSources.Mode;
import org.dorleza.figura.backend2.server.AvatarSources.Source;
import org.dorleza.figura.config.Configs;
import org.dorleza.figura.server.protocol.Message;
import org.dorleza.figura.server.protocol.MessageCodec;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class AvatarSourcesTest {
    /**
     * Another player's id, used for fetches and loaded avatars.
     */
    static final UUID OTHER = new UUID(5, 5);
    final Minecraft mc = Minecraft.getInstance();
    /**
     * Names of the calls the fake bridge received, in order, so a test can tell which calls went
     * to the official backend.
     */
    final List<String> bridgeCalls = new ArrayList<>();
    final List<Message.Serverbound> frames = new ArrayList<>();
    /**
     * Read by the transport's canSend through a lambda, so join decides whether the server appears
     * to offer the channel.
     */
    boolean channel;

    @BeforeEach
    void setUp() {
        mc.connection = new ClientPacketListener((c, b) -> { });
        // Runs the disconnect handling before each test. Clearing the toasts afterwards means
        // toasts read by index come only from the test itself.
        ServerAvatarSource.onDisconnect(null);
        mc.getToastManager().toasts.clear();
        // Status 3 with no reason is what the official-source test expects from getStatus and
        // getDisconnectedReason.
        NetworkStuff.backendStatus = 3;
        NetworkStuff.disconnectedReason = null;
        NetworkStuff.bridge = new NetworkStuff.Bridge() {
            public void connect() { bridgeCalls.add("connect"); }
            public void tick() { }
            public void reset() { }
            public void get(UserData user) { bridgeCalls.add("get " + user.id); }
            public void clear(UUID id) { }
            public boolean canUpload() { bridgeCalls.add("canUpload"); return true; }
            // Returned as getSizeLimit when the official source is active.
            public int limit() { return 1234; }
            public void upload(Avatar avatar) { bridgeCalls.add("upload"); }
            public void delete() { bridgeCalls.add("delete"); }
            public void ping(int id, boolean sync, byte[] data) { bridgeCalls.add("ping " + id); }
        };
        // Frames the session sends are decoded into frames, and canSend follows the channel field.
        ServerAvatarSource.transport = ServerAvatarSourceTest.recording(frames, () -> channel);
    }

    /**
     * The config value and the channel flag are both set before onJoin.
     */
    void join(int mode, boolean serverChannel) {
        Configs.AVATAR_SOURCE.value = mode;
        channel = serverChannel;
        ServerAvatarSource.onJoin(mc.connection);
    }

    /**
     * The value 7 is outside the listed modes and comes back as AUTO.
     */
    @ParameterizedTest
    @CsvSource({"0,AUTO", "1,OFFICIAL", "2,SERVER_ONLY", "7,AUTO"})
    void modeFromConfig(int value, Mode mode) {
        Configs.AVATAR_SOURCE.value = value;
        assertEquals(mode, AvatarSources.mode());
    }

    /**
     * AUTO chooses SERVER when the channel exists and OFFICIAL otherwise, OFFICIAL ignores the
     * channel, and SERVER_ONLY gives SERVER or NONE. The second assert checks that clearing the
     * level and then forcing an update keeps the same source.
     */
    @ParameterizedTest
    @CsvSource({"0,false,OFFICIAL", "0,true,SERVER", "1,true,OFFICIAL", "1,false,OFFICIAL", "2,true,SERVER", "2,false,NONE"})
    void activeSource(int mode, boolean serverChannel, Source expected) {
        join(mode, serverChannel);
        assertEquals(expected, AvatarSources.active());
        ServerAvatarSource.onLevelCleared();
        AvatarSources.update(true);
        assertEquals(expected, AvatarSources.active(), "held while switching backend");
    }

    /**
     * Under AUTO with no channel the source is OFFICIAL. A forced update without a config change
     * keeps OTHER's loaded avatar. Setting the mode to 2 makes the source NONE, and OTHER's user
     * data is gone.
     */
    @Test
    void aFlipClearsSourceAvatarsOnlyWhenTheSourceChanged() {
        join(0, false);
        AvatarManager.getAvatarForPlayer(OTHER);
        AvatarManager.getUserData(OTHER).loadAvatar(new CompoundTag());
        AvatarSources.update(true);
        assertNotNull(AvatarManager.getLoadedAvatar(OTHER));
        Configs.AVATAR_SOURCE.value = 2;
        AvatarSources.update(true);
        assertEquals(Source.NONE, AvatarSources.active());
        assertNull(AvatarManager.getUserData(OTHER));
    }

    /**
     * The expected list follows the call order; onReloadRequested shows up as the bridge's
     * connect. canUpload is called last so that its log entry follows the others.
     */
    @Test
    void theOfficialSourceRoutesToTheBridge() {
        join(1, true);
        AvatarSources.fetchUser(new UserData(OTHER));
        AvatarSources.upload(null);
        AvatarSources.delete();
        AvatarSources.sendPing(4, false, new byte[0]);
        AvatarSources.onReloadRequested();
        AvatarSources.canUpload();
        assertEquals(List.of("get " + OTHER, "upload", "delete", "ping 4", "connect", "canUpload"), bridgeCalls);
        assertEquals(1234, AvatarSources.getSizeLimit());
        assertEquals(3, AvatarSources.getStatus());
        assertNull(AvatarSources.getDisconnectedReason());
        // Changing the bridge's static status fields after join is seen at once, so these getters
        // read them on every call.
        NetworkStuff.backendStatus = 1;
        NetworkStuff.disconnectedReason = "banned";
        assertEquals("banned", AvatarSources.getDisconnectedReason().getString());
        assertEquals("gui.status.backend", AvatarSources.getStatusKey());
    }

    /**
     * Under AUTO with the channel, status is 2 before the hello and 3 after it. A fetch made
     * before the hello goes out as GetAvatarInfo once the hello arrives. The size limit then
     * reported is 1024 * 1024. Uploading with no avatar fails with a toast, read here as the
     * second toast, and the bridge is never called.
     */
    @Test
    void theServerSourceRoutesToTheSession() {
        join(0, true);
        assertEquals(2, AvatarSources.getStatus());
        assertEquals(false, AvatarSources.canUpload());
        AvatarSources.fetchUser(new UserData(OTHER));
        ServerAvatarSource.onPayload(MessageCodec.encode(SessionTest.HELLO));
        assertEquals(3, AvatarSources.getStatus());
        assertEquals(new Message.GetAvatarInfo(OTHER), frames.get(frames.size() - 1), "the queued fetch goes out once ready");
        assertEquals(true, AvatarSources.canUpload());
        assertEquals(false, AvatarSources.canDelete(), "nothing published");
        assertEquals(1024 * 1024, AvatarSources.getSizeLimit());
        AvatarSources.upload(null);
        assertEquals("Upload failed: No avatar is loaded", mc.getToastManager().toasts.get(1).title().getString());
        assertEquals(List.of(), bridgeCalls);
    }

    /**
     * With SERVER_ONLY and no channel nothing is reachable. Upload fails with a toast giving the
     * reason, the fetch adds no call, and the getters report false, false, Integer.MAX_VALUE and
     * status 1. The disconnect reason text matches the toast's message.
     */
    @Test
    void theNoneSourceAnswersUnavailable() {
        join(2, false);
        AvatarSources.upload(null);
        AvatarSources.fetchUser(new UserData(OTHER));
        var toast = mc.getToastManager().toasts.get(0);
        assertEquals("Avatar upload failed: This server offers no avatar exchange", toast.title().getString() + ": " + toast.message().getString());
        assertEquals(List.of(false, false, Integer.MAX_VALUE, 1), List.of(AvatarSources.canUpload(), AvatarSources.canDelete(), AvatarSources.getSizeLimit(), AvatarSources.getStatus()));
        assertEquals("This server offers no avatar exchange", AvatarSources.getDisconnectedReason().getString());
        assertEquals(List.of(), bridgeCalls);
    }
}
