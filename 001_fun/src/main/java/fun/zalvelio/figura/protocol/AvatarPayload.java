/*
 * Carries one avatar-protocol message as a custom network packet: a kind code, an owner UUID, and
 * a slice of avatar bytes located by the total size and the slice offset. Messages without data
 * are built by simple with zeros and an empty array. The codec writes the kind as a single byte
 * and reads it back unsigned, so kind codes must fit in 0 to 255.
 */
package fun.zalvelio.figura.protocol;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AvatarPayload(int kind, UUID owner, int total, int offset, byte[] data) implements CustomPacketPayload {
    /**
     * Upper bound on one data slice; the codec's read limit and ChunkAssembly's per-chunk check
     * both use it.
     */
    public static final int CHUNK = 16_384;
    public static final int MAX_AVATAR = 1_048_576;

    public static final int HELLO = 0;
    public static final int GET = 1;
    public static final int UPLOAD = 2;
    public static final int DELETE = 3;
    public static final int PING = 4;

    public static final int WELCOME = 10;
    public static final int AVATAR = 11;
    public static final int EMPTY = 12;
    public static final int INVALIDATE = 13;
    public static final int ACK = 14;
    public static final int ERROR = 15;
    public static final int PING_OUT = 16;

    public static final UUID NIL = new UUID(0, 0);

    public static final Type<AvatarPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("zalvelio_figura", "avatar")
    );

    public static final StreamCodec<FriendlyByteBuf, AvatarPayload> CODEC = StreamCodec.of(
            (b, p) -> {
                b.writeByte(p.kind);
                b.writeUUID(p.owner);
                // Variable-length ints keep small totals and offsets compact on the wire.
                b.writeVarInt(p.total);
                b.writeVarInt(p.offset);
                b.writeByteArray(p.data);
            },
            b -> new AvatarPayload(b.readUnsignedByte(), b.readUUID(), b.readVarInt(), b.readVarInt(),
                    b.readByteArray(CHUNK))
    );

    /**
     * Zero total and offset with no bytes mark a message that carries no avatar slice.
     */
    public static AvatarPayload simple(int kind, UUID owner) {
        return new AvatarPayload(kind, owner, 0, 0, new byte[0]);
    }

    @Override
    public Type<AvatarPayload> type() {
        return TYPE;
    }
}
