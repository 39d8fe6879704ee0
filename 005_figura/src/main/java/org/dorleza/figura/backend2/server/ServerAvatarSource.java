package org.dorleza.figura.backend2.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.dorleza.figura.FiguraMod;
import org.dorleza.figura.avatar.Avatar;
import org.dorleza.figura.avatar.AvatarManager;
import org.dorleza.figura.avatar.UserData;
import org.dorleza.figura.backend2.NetworkStuff;
import org.dorleza.figura.config.Configs;
import org.dorleza.figura.gui.FiguraToast;
import org.dorleza.figura.server.protocol.AvatarMeta;
import org.dorleza.figura.server.protocol.ChunkAssembler;
import org.dorleza.figura.server.protocol.ErrorCode;
import org.dorleza.figura.server.protocol.FiguraServerProtocol;
import org.dorleza.figura.server.protocol.Hashing;
import org.dorleza.figura.server.protocol.LimitedInputStream;
import org.dorleza.figura.server.protocol.Limits;
import org.dorleza.figura.server.protocol.Message;
import org.dorleza.figura.server.protocol.MessageCodec;
import org.dorleza.figura.server.protocol.ProtocolException;
import org.dorleza.figura.server.protocol.TokenBucket;
import org.dorleza.figura.utils.ColorUtils;
import org.dorleza.figura.utils.EntityUtils;
import org.dorleza.figura.utils.FiguraText;
import org.dorleza.figura.utils.MathUtils;

/**
 * The client side of the server avatar exchange. It owns the channel state, the handshake,
 * subscriptions, downloads through the avatar cache, the own-avatar upload/delete flow, ping
 * routing and diagnostics.
 * <p>
 * Everything except the worker tasks runs on the game thread.
 * <p>
 * A session starts when the local client joins a server ({@link #onJoin}) and ends when it leaves.
 * Each session has a generation number: asynchronous work (cache reads, NBT decoding, avatar
 * loading) checks it before touching any shared state, so stale results are dropped after a
 * session reset or revision change.
 */
public final class ServerAvatarSource {

	/**
	 * The transport implementing packet exchange for this platform.
	 * Must be assigned during client initialization, before any payload can arrive. A null
	 * transport is treated as "channel not registered" and disables the server exchange.
	 */
	public static volatile ServerTransport transport;

	public enum State {
		/** No session. */
		INACTIVE,
		/** Channel registered, ClientHello sent, waiting for ServerHello. */
		HANDSHAKING,
		/** Handshake complete; the exchange is fully operational. */
		READY,
		/** The exchange failed and won't be retried automatically. */
		FAILED
	}

	/**
	 * The handshake fails locally after 10 s without a reply. A late ServerHello or HelloRejected
	 * is still accepted while the failure code is TIMEOUT.
	 */
	private static final long HANDSHAKE_TIMEOUT_MS = 10_000;
	private static final int UPLOAD_CHUNKS_PER_TICK = 2;
	/**
	 * Grace added on top of the negotiated transfer timeout before a silent upload is abandoned.
	 */
	private static final long UPLOAD_GRACE_MS = 15_000;
	/**
	 * Absolute cap of 5 minutes per upload, counted from construction, however active the transfer
	 * still is.
	 */
	private static final long UPLOAD_MAX_DURATION_MS = 5 * 60_000;
	private static final long DELETE_TIMEOUT_MS = 30_000;
	private static final long INFO_TIMEOUT_MS = 30_000;
	private static final long DOWNLOAD_GRACE_MS = 10_000;
	/** Pause after a BUSY download error before trying the queue again. */
	private static final long BUSY_BACKOFF_MS = 1_000;
	/**
	 * A fourth start for the same owner is refused. Attempts are counted per session and never
	 * reset on success.
	 */
	private static final int MAX_DOWNLOAD_ATTEMPTS = 3;
	/** Re-evaluate subscriptions every 10 ticks. */
	private static final int SUBSCRIPTION_INTERVAL_TICKS = 10;

	// -- Worker --

	/**
	 * Serializes cache reads/writes, NBT (de)compression and avatar loading, all of which must
	 * stay off the game thread. Results come back through {@link #runOnMain} and are checked
	 * against the session generation.
	 */
	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
		// One named thread, so worker jobs run strictly in submission order.
		Thread thread = new Thread(r, "Figura Server Avatars");
		// Daemon, so a pending job never keeps the JVM alive on exit.
		thread.setDaemon(true);
		return thread;
	});

	/** Bumped on every session reset. */
	private static final AtomicInteger GENERATION = new AtomicInteger();
	/** Correlation and transfer ids; 0 is reserved as "no id". */
	private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

	// -- Channel and session --

	/** The connection handler of the current session. */
	private static Object listener;

	/** Whether the local client is currently in a server session. */
	private static boolean joined;
	/** Whether the transport can currently send on the channel. */
	private static boolean announced;
	/** Set when the level is cleared while joined; reset on the next join or disconnect. */
	private static boolean switchingBackend;

	/** Volatile so the public reads work off the game thread; writes are game-thread only. */
	private static volatile State state = State.INACTIVE;

	/** Set by {@link #requestAutoUpload}, cleared once the auto upload starts or is disabled. */
	private static boolean autoUploadPending;
	/** The avatar tag whose upload was confirmed while it was the loaded local avatar; compared by identity. */
	private static CompoundTag publishedNbt;
	/** The SHA the server confirmed for {@link #publishedNbt}. */
	private static byte[] publishedSha;
	/**
	 * Read by describeState while FAILED and cleared on every new handshake or reset.
	 */
	private static Component failReason;
	private static ErrorCode failCode;

	private static long handshakeDeadline;
	private static int version;
	private static UUID serverId;
	private static UUID playerId;
	private static long sessionId;
	private static Limits limits;
	private static boolean canUpload;

	/**
	 * Built from the negotiated limits on ServerHello; null outside READY.
	 */
	private static TokenBucket pingBucket;

	private static AvatarMeta ownMeta;
	private static boolean ownMetaKnown;
	/**
	 * Malformed payloads seen this session; only the first 10 are logged.
	 */
	private static int malformed;

	private static final Map<UUID, UserData> USERS = new HashMap<>();
	/** Users to resolve once the handshake completes (fetched while still HANDSHAKING). */
	private static final Set<UUID> QUEUED_FETCHES = new LinkedHashSet<>();
	/** GetAvatarInfo requests in flight, owner to send time (main thread only). */
	private static final Map<UUID, Long> INFO_PENDING = new HashMap<>();
	/** Info re-requests per owner after CHANGED/NOT_FOUND download errors; caps the refresh loop. */
	private static final Map<UUID, Integer> INFO_RETRIES = new HashMap<>();

	/** Owners with an avatar we want loaded. Read from the worker, hence concurrent. */
	private static final Map<UUID, AvatarMeta> DESIRED = new ConcurrentHashMap<>();
	/** Owners whose avatar is being read from the cache or decoded on the worker right now. */
	private static final Set<UUID> LOADING = new HashSet<>();
	private static final ArrayDeque<UUID> DOWNLOAD_QUEUE = new ArrayDeque<>();
	private static final Map<Integer, Download> DOWNLOADS = new HashMap<>();
	/**
	 * Starts of each owner's downloads in this session, kept even after the owner's desire is
	 * dropped.
	 */
	private static final Map<UUID, Integer> DOWNLOAD_ATTEMPTS = new HashMap<>();
	private static long downloadPauseUntil;

	/** The loaded server avatar per owner, mutated on the game thread only. */
	private static final Map<UUID, Loaded> LOADED = new ConcurrentHashMap<>();

	/** Owners currently subscribed to pushes. */
	private static final Set<UUID> SUBSCRIBED = new LinkedHashSet<>();
	private static int subscriptionTimer;

	private static Upload upload;
	private static long deleteDeadline;
	private static boolean deleteToChat;

	// -- Records --

	/** One in-flight download. */
	private static final class Download {
		final int requestId;
		final UUID owner;
		final AvatarMeta meta;
		final int generation;
		ChunkAssembler assembler;
		long lastActivity;

		Download(int requestId, UUID owner, AvatarMeta meta, int generation, long now) {
			this.requestId = requestId;
			this.owner = owner;
			this.meta = meta;
			this.generation = generation;
			this.lastActivity = now;
		}
	}

	/** A decoded and loaded server avatar, tagged with the meta it was loaded for. */
	private record Loaded(Avatar avatar, AvatarMeta meta) {}

	/** Own upload state; pump fields are game-thread only, {@link #data} and {@link #sha256} are handed out to the worker once. */
	private static final class Upload {
		/**
		 * Id and generation are fixed at construction, so an upload started before a session reset
		 * is recognised as stale in beginUpload.
		 */
		final int transferId = nextId();
		final int generation = GENERATION.get();
		final boolean toChat;
		final long started = now();
		/** The exact NBT instance being published. */
		CompoundTag nbt;
		long lastActivity = started;
		byte[] data;
		byte[] sha256;
		int chunkSize;
		int chunkCount;
		int nextChunk;
		boolean begun;
		boolean accepted;
		boolean committed;

		Upload(boolean toChat) {
			this.toChat = toChat;
		}
	}

	// -- Low-level helpers --

	public static State getState() {
		return state;
	}

	/** True after the level was cleared while joined, until the next join or disconnect. */
	public static boolean isSwitchingBackend() {
		return switchingBackend;
	}

	public static boolean isAnnounced() {
		return joined && announced;
	}

	public static boolean isReady() {
		return state == State.READY;
	}

	/** The localized reason behind the last failure, for status hints. Null when no failure is recorded. */
	public static Component getFailReason() {
		return failReason;
	}

	/** Negotiated limits, or null outside a READY session. */
	public static Limits getLimits() {
		return limits;
	}

	/** True when an upload would be accepted right now (READY, allowed, no upload in flight). */
	public static boolean canUploadNow() {
		return state == State.READY && canUpload && upload == null;
	}

	/** True when a delete could be sent right now: READY, allowed, something published, none in flight. */
	public static boolean canDeleteNow() {
		return state == State.READY && canUpload && ownMeta != null && deleteDeadline == 0;
	}

	/** True while an upload is being prepared or transferred. */
	public static boolean isUploading() {
		return upload != null;
	}

	/** Maximum uploadable avatar size for the UI, unbounded before negotiation. */
	public static int getSizeLimit() {
		return state == State.READY && limits != null ? limits.maxAvatarSize() : Integer.MAX_VALUE;
	}

	/** Allocates the next correlation/transfer id, never 0. */
	private static int nextId() {
		// After the counter wraps past Integer.MAX_VALUE it eventually yields 0, which is skipped
		// so 0 keeps meaning "no id".
		int id;
		do {
			id = NEXT_ID.getAndIncrement();
		} while (id == 0);
		return id;
	}

	private static long now() {
		return System.currentTimeMillis();
	}

	private static boolean onMainThread() {
		return Minecraft.getInstance().isSameThread();
	}

	private static void runOnMain(Runnable task) {
		Minecraft.getInstance().execute(task);
	}

	/**
	 * A transport that throws is treated as unable to send, so callers never see the exception.
	 */
	private static boolean transportCanSend() {
		ServerTransport t = transport;
		if (t == null) return false;
		try {
			return t.canSend();
		} catch (Exception e) {
			return false;
		}
	}

	/** Encodes and sends one frame; on any failure returns false and lets the caller map the outcome. */
	private static boolean send(Message.Serverbound message) {
		ServerTransport t = transport;
		if (t == null || !transportCanSend()) return false;
		try {
			t.send(MessageCodec.encode(message));
			return true;
		} catch (Exception e) {
			FiguraMod.LOGGER.warn("Failed to send Figura server message {}", message.getClass().getSimpleName(), e);
			return false;
		}
	}

	private static boolean isSelf(UUID id) {
		// Matches either the id the server assigned in ServerHello or the local profile. Before
		// the handshake playerId is null, and equals(null) is false.
		return id.equals(playerId) || FiguraMod.isLocal(id);
	}

	private static String shortHash(byte[] sha256) {
		return Hashing.toHex(sha256).substring(0, 12);
	}

	// -- Session lifecycle --

	/** The local client joined a server; starts a new session if the channel is already registered. */
	public static void onJoin(Object handler) {
		// A fresh play session is not a world swap.
		switchingBackend = false;
		resetSession("new play session", false);
		listener = handler;
		joined = true;
		announced = transportCanSend();
		FiguraMod.LOGGER.info("Joined a server; Figura server avatar channel is {}", announced ? "available" : "not available");
		// Nothing a previous source left behind survives a join.
		AvatarManager.clearSourceAvatars();
		if (announced && AvatarSources.mode() != AvatarSources.Mode.OFFICIAL)
			sendHello();
		// Re-evaluate the active source.
		AvatarSources.update(false);
	}

	/** The local client left a server; ends the session. Disconnects of other handlers are ignored. */
	public static void onDisconnect(Object handler) {
		// With no listener recorded, any handler's disconnect ends the session.
		if (listener != null && handler != listener) return;
		switchingBackend = false;
		endConnection("disconnected");
		AvatarManager.clearAllAvatars();
	}

	/** The level is being cleared; ends the session, remembering whether it was joined. */
	public static void onLevelCleared() {
		// Captured before endConnection clears joined, so a level clear during a session is
		// remembered as a backend switch.
		switchingBackend = joined;
		endConnection("level cleared");
	}

	/** Clears the live connection state without a goodbye. */
	private static void endConnection(String reason) {
		// Nothing left to tear down, so repeated callbacks for one connection don't trigger
		// another AvatarSources update.
		if (!joined && state == State.INACTIVE && upload == null) return; // Repeated callbacks for the same connection.
		resetSession(reason, false);
		listener = null;
		joined = false;
		announced = false;
		AvatarSources.update(true);
	}

	/** The transport's registered channels changed. */
	public static void onChannelsChanged(Object handler) {
		// Ignored when not joined or when the event belongs to another connection handler.
		if (!joined || listener != null && handler != listener) return;
		updateAnnounced();
		AvatarSources.update(true);
	}

	private static void updateAnnounced() {
		boolean can = joined && transportCanSend();
		if (can == announced) return;
		announced = can;
		FiguraMod.LOGGER.info("Figura server avatar channel is now {}", can ? "available" : "unavailable");
		// The channel is gone, so there is no one to say goodbye to; stop the exchange quietly.
		if (!can && state != State.INACTIVE)
			resetSession("server unregistered the channel", false);
	}

	/**
	 * Drops all session state, server entries included. A new generation turns every pending
	 * worker result and in-flight transfer into garbage. When {@code goodbye} is set and the
	 * session is READY, unsubscribes and cancels the running transfers first.
	 */
	private static void resetSession(String reason, boolean goodbye) {
		// Bumped first, so any worker job already queued sees a mismatching generation and drops
		// its result.
		GENERATION.incrementAndGet();

		if (goodbye && state == State.READY) {
			// Goodbyes go out before the sets and the state are cleared, because they read
			// SUBSCRIBED, DOWNLOADS and upload and need the channel still READY.
			if (!SUBSCRIBED.isEmpty()) sendUuidBatches(new ArrayList<>(SUBSCRIBED), false);
			for (Download d : DOWNLOADS.values())
				send(new Message.CancelTransfer(d.requestId, Message.TransferKind.DOWNLOAD));
			if (upload != null && upload.begun)
				send(new Message.CancelTransfer(upload.transferId, Message.TransferKind.UPLOAD));
		}

		// upload is nulled before reporting, so nothing the report triggers can see the cancelled
		// upload as still running.
		if (upload != null) {
			Upload u = upload;
			upload = null;
			reportUpload(u, false, FiguraText.of("server.upload_cancelled"));
		}
		if (deleteDeadline != 0) {
			deleteDeadline = 0;
			reportDelete(false, FiguraText.of("server.upload_cancelled"));
		}

		if (state != State.INACTIVE)
			FiguraMod.LOGGER.info("Figura server session ended ({})", reason);
		state = State.INACTIVE;
		failReason = null;
		failCode = null;
		handshakeDeadline = 0;
		version = 0;
		serverId = null;
		playerId = null;
		sessionId = 0;
		limits = null;
		canUpload = false;
		pingBucket = null;
		ownMeta = null;
		ownMetaKnown = false;
		malformed = 0;
		autoUploadPending = false;
		publishedNbt = null;
		publishedSha = null;

		USERS.clear();
		QUEUED_FETCHES.clear();
		INFO_PENDING.clear();
		INFO_RETRIES.clear();
		DESIRED.clear();
		LOADING.clear();
		DOWNLOAD_QUEUE.clear();
		DOWNLOADS.clear();
		DOWNLOAD_ATTEMPTS.clear();
		downloadPauseUntil = 0;
		LOADED.clear();
		SUBSCRIBED.clear();
		subscriptionTimer = 0;
	}

	// -- Public actions --

	/** Resets the session and sends a new handshake; rejected while one is in flight. */
	public static boolean retryHandshake() {
		// A handshake in flight is never restarted, so only one ClientHello is outstanding at a
		// time.
		if (!isAnnounced() || AvatarSources.mode() == AvatarSources.Mode.OFFICIAL || state == State.HANDSHAKING)
			return false;
		resetSession("handshake retry", false);
		sendHello();
		return true;
	}

	/** Sends the ClientHello for the current session; a failed send fails the exchange. */
	private static void sendHello() {
		state = State.HANDSHAKING;
		failReason = null;
		failCode = null;
		handshakeDeadline = now() + HANDSHAKE_TIMEOUT_MS;
		String clientVersion = "figura/" + FiguraMod.VERSION.noBuildString();
		FiguraMod.LOGGER.info("Figura server channel available, sending handshake (protocol {}-{}, {})",
				FiguraServerProtocol.MIN_SUPPORTED_VERSION, FiguraServerProtocol.MAX_SUPPORTED_VERSION, clientVersion);
		if (!send(new Message.ClientHello(FiguraServerProtocol.MIN_SUPPORTED_VERSION, FiguraServerProtocol.MAX_SUPPORTED_VERSION, 0, clientVersion)))
			fail(ErrorCode.INTERNAL, FiguraText.of("server.send_failed"));
	}

	private static void fail(ErrorCode code, Component reason) {
		boolean wasReady = state == State.READY;
		// Captured before the reset, because resetSession sets the state to INACTIVE.
		if (wasReady || upload != null)
			resetSession("failed: " + code, false);
		// Assigned after any reset, because resetSession clears state, failCode and failReason. A
		// handshake failure skips the reset and keeps the session data it has.
		state = State.FAILED;
		failCode = code;
		failReason = reason;
		// A timed-out handshake may still be answered, so its queued fetches stay.
		if (code != ErrorCode.TIMEOUT) QUEUED_FETCHES.clear();
		FiguraMod.LOGGER.warn("Figura server avatar exchange unavailable: {} ({})", reason.getString(), code);
		FiguraToast.sendToast(FiguraText.of("server.unavailable"), reason, FiguraToast.ToastType.ERROR);
		// Source avatars are cleared only when a working session broke; a failed handshake never
		// loaded any.
		if (wasReady) AvatarManager.clearSourceAvatars();
	}

	// -- Tick --

	public static void tick() {
		if (!joined) return;

		// A vanished connection ends the session here as if it had been disconnected.
		if (Minecraft.getInstance().getConnection() == null) {
			// The connection closed without a disconnect callback.
			switchingBackend = false;
			endConnection("connection closed");
			AvatarManager.clearAllAvatars();
			return;
		}

		// Channel changes may arrive without an event.
		updateAnnounced();

		// The official Cloud source turns the server exchange off.
		if (AvatarSources.mode() == AvatarSources.Mode.OFFICIAL) {
			// A READY session gets a goodbye (unsubscribe and cancels) before the switch to the
			// official Cloud.
			if (state != State.INACTIVE) resetSession("avatar source set to the official Cloud", true);
			return;
		}

		// Only inert sessions start a new handshake; failed ones are retried explicitly.
		if (announced && state == State.INACTIVE) {
			sendHello();
			return;
		}

		long now = now();
		switch (state) {
			case HANDSHAKING -> {
				// The deadline is checked once per tick, so the timeout can fire up to one tick
				// late.
				if (now > handshakeDeadline)
					fail(ErrorCode.TIMEOUT, FiguraText.of("server.handshake_timeout"));
			}
			// Info requests older than INFO_TIMEOUT_MS are dropped at the end of this branch, so
			// requestInfo may send them again.
			case READY -> {
				tickAutoUpload();
				tickUpload(now);
				tickDelete(now);
				tickDownloads(now);
				tickSubscriptions();
				// Expire unanswered info requests.
				INFO_PENDING.values().removeIf(time -> now - time > INFO_TIMEOUT_MS);
			}
			default -> {}
		}
	}

	/** Arms publishing the selected avatar as soon as the exchange is ready. */
	public static void requestAutoUpload() {
		autoUploadPending = true;
	}

	/**
	 * Publishes the selected avatar once the exchange is ready and the local avatar is loaded.
	 * Disarms when the switch is off or the local avatar is already published.
	 */
	private static void tickAutoUpload() {
		// Waits while an upload runs or uploads are forbidden; the pending flag stays armed
		// meanwhile.
		if (!autoUploadPending || upload != null || !canUpload)
			return;
		// The config switch and an already published local avatar disarm the request for good, not
		// just for this tick.
		if (!Configs.SERVER_AUTO_UPLOAD.value || AvatarManager.localUploaded) {
			autoUploadPending = false;
			return;
		}
		// No usable loaded copy yet: keep waiting.
		Avatar avatar = AvatarManager.getLoadedAvatar(FiguraMod.getLocalPlayerUUID());
		if (avatar == null || avatar.nbt == null || !avatar.loaded)
			return;
		autoUploadPending = false;
		FiguraMod.LOGGER.info("Publishing the selected avatar on the Figura server");
		upload(avatar, false);
	}

	/** Reconciles the subscription set with the online players, capacity-aware, every interval. */
	private static void tickSubscriptions() {
		// With an interval of 10, the reconciliation runs on every tenth READY tick.
		if (++subscriptionTimer < SUBSCRIPTION_INTERVAL_TICKS) return;
		subscriptionTimer = 0;

		ClientPacketListener connection = Minecraft.getInstance().getConnection();
		if (connection == null) return;

		Set<UUID> online = new LinkedHashSet<>();
		for (UUID id : connection.getOnlinePlayerIds())
			if (!EntityUtils.checkInvalidPlayer(id)) online.add(id);

		List<UUID> unsub = new ArrayList<>();
		for (UUID id : SUBSCRIBED)
			if (!online.contains(id)) unsub.add(id);
		if (!unsub.isEmpty()) {
			unsub.forEach(SUBSCRIBED::remove);
			sendUuidBatches(unsub, false);
		}

		// limits is non-null here because this only runs while READY. Existing subscriptions are
		// never dropped for capacity, only for going offline.
		int room = limits.maxSubscriptions() - SUBSCRIBED.size();
		List<UUID> sub = new ArrayList<>();
		for (UUID id : online) {
			if (room <= 0) break;
			if (SUBSCRIBED.add(id)) {
				sub.add(id);
				room--;
			}
		}
		if (!sub.isEmpty()) sendUuidBatches(sub, true);
	}

	/** Splits a UUID set across as many {@link Message.Subscribe}/{@link Message.Unsubscribe} as needed. */
	private static void sendUuidBatches(List<UUID> ids, boolean subscribe) {
		// Sent in batches of at most 1024 ids: 2500 ids go out as 1024, 1024 and 452.
		for (int i = 0; i < ids.size(); i += FiguraServerProtocol.HARD_MAX_UUID_LIST) {
			List<UUID> batch = List.copyOf(ids.subList(i, Math.min(ids.size(), i + FiguraServerProtocol.HARD_MAX_UUID_LIST)));
			send(subscribe ? new Message.Subscribe(batch) : new Message.Unsubscribe(batch));
		}
		if (NetworkStuff.debug)
			FiguraMod.debug("{} {} players on the Figura server", subscribe ? "Subscribed to" : "Unsubscribed from", ids.size());
	}

	// -- Inbound dispatch --

	/** Entry point for one inbound payload; ignored outside of a session, malformed frames are dropped. */
	public static void onPayload(byte[] data) {
		if (!joined || state == State.INACTIVE) {
			FiguraMod.debug("Ignoring Figura server payload outside of a session");
			return;
		}

		Message.Clientbound message;
		try {
			message = MessageCodec.decodeClientbound(data);
		} catch (ProtocolException e) {
			// Counted per session, since resetSession zeroes it, so a noisy server logs at most 10
			// warnings per session.
			if (malformed++ < 10)
				FiguraMod.LOGGER.warn("Received a malformed Figura server payload ({} bytes): {}", data.length, e.getMessage());
			return;
		}

		switch (message) {
			case Message.HelloRejected m -> onHelloRejected(m);
			case Message.ServerHello m -> onServerHello(m);
			// A handshake error ends the handshake.
			case Message.ErrorReply m when state == State.HANDSHAKING && m.scope() == Message.ErrorScope.HANDSHAKE -> fail(m.code(), errorText(m.code(), m.message()));
			default -> {
				if (state == State.READY)
					handleReady(message);
				else
					FiguraMod.debug("Ignoring {} while {}", message.getClass().getSimpleName(), state);
			}
		}
	}

	private static void handleReady(Message.Clientbound message) {
		switch (message) {
			case Message.AvatarInfo m -> onAvatarInfo(m.owner(), m.meta());
			case Message.AvatarChanged m -> onAvatarChanged(m.owner(), m.meta());
			case Message.UploadAccepted m -> onUploadAccepted(m);
			case Message.UploadResult m -> onUploadResult(m);
			case Message.DownloadBegin m -> onDownloadBegin(m);
			case Message.DownloadChunk m -> onDownloadChunk(m);
			case Message.PingIn m -> onPingIn(m);
			case Message.ErrorReply m -> onError(m);
			case Message.DeleteResult m -> onDeleteResult(m);
			default -> FiguraMod.debug("Ignoring unexpected {}", message.getClass().getSimpleName());
		}
	}

	// -- Handshake replies --

	/** A reply arriving after the local handshake timeout is still accepted. */
	private static boolean acceptsHandshakeReply() {
		// Only a TIMEOUT failure can be revived by a late reply. Failures for any other reason
		// ignore handshake replies.
		return state == State.HANDSHAKING || (state == State.FAILED && failCode == ErrorCode.TIMEOUT);
	}

	private static void onHelloRejected(Message.HelloRejected m) {
		if (!acceptsHandshakeReply()) return;
		FiguraMod.LOGGER.warn("Figura server rejected the handshake: server protocol {}-{}, client {}-{}, reason: {}",
				m.serverMinVersion(), m.serverMaxVersion(), FiguraServerProtocol.MIN_SUPPORTED_VERSION, FiguraServerProtocol.MAX_SUPPORTED_VERSION, m.reason());
		fail(ErrorCode.UNSUPPORTED_VERSION, FiguraText.of("server.hello_rejected",
				m.serverMinVersion() + "-" + m.serverMaxVersion(), "1-1", m.reason()));
	}

	private static void onServerHello(Message.ServerHello m) {
		if (!acceptsHandshakeReply()) {
			FiguraMod.debug("Ignoring unexpected ServerHello");
			return;
		}
		// Only protocol version 1 is supported, so any other value fails the handshake.
		if (m.version() < FiguraServerProtocol.MIN_SUPPORTED_VERSION || m.version() > FiguraServerProtocol.MAX_SUPPORTED_VERSION) {
			fail(ErrorCode.UNSUPPORTED_VERSION, FiguraText.of("server.hello_rejected",
					String.valueOf(m.version()), "1-1", ""));
			return;
		}

		version = m.version();
		serverId = m.serverId();
		sessionId = m.sessionId();
		playerId = m.playerId();
		// Limits are clamped before use; every size, rate and timeout check in this session reads
		// these clamped values.
		limits = m.limits().clamped();
		canUpload = m.canUpload();
		// The bucket is seeded with System.nanoTime, so tryAcquire must be fed the same clock.
		pingBucket = new TokenBucket(limits.pingsPerSecond(), limits.pingBurst(), System.nanoTime());

		failReason = null;
		failCode = null;
		state = State.READY;
		FiguraMod.LOGGER.info("Figura server handshake complete: protocol {}, serverId {}, sessionId {}, playerId {} (v{}), canUpload {}, {}",
				version, serverId, Long.toHexString(sessionId), playerId, playerId.version(), canUpload, limits);

		// playerId is not guaranteed to equal the local entity UUID; warn but keep going.
		if (Minecraft.getInstance().player != null) {
			UUID entity = Minecraft.getInstance().player.getUUID();
			if (!entity.equals(playerId))
				FiguraMod.LOGGER.warn("Figura server assigned player id {} but the local player entity is {}", playerId, entity);
		}

		if (Configs.CONNECTION_TOASTS.value) FiguraToast.sendToast(FiguraText.of("server.connected"));

		// Look up our own published avatar.
		requestInfo(playerId);
		// Fetches queued while handshaking are resolved now. The subscription timer is then preset
		// to the interval, so the first READY tick reconciles subscriptions.
		for (UUID id : QUEUED_FETCHES) requestInfo(id);
		QUEUED_FETCHES.clear();
		// Subscribe the online players right away instead of waiting for the first interval.
		subscriptionTimer = SUBSCRIPTION_INTERVAL_TICKS;
	}

	private static void onError(Message.ErrorReply m) {
		switch (m.scope()) {
			case DOWNLOAD -> onDownloadError(m.refId(), m.code(), m.message());
			case UPLOAD -> {
				if (upload == null || upload.transferId != m.refId()) return;
				finishUpload(upload, null, m.code(), m.message());
			}
			case DELETE -> {
				if (deleteDeadline == 0) return;
				deleteDeadline = 0;
				reportDelete(false, errorText(m.code(), m.message()));
			}
			case PING -> {
				FiguraMod.debug("Figura server dropped a ping: {} {}", m.code(), m.message());
				if (Configs.CONNECTION_TOASTS.value) {
					if (m.code() == ErrorCode.RATE_LIMITED)
						FiguraToast.sendToast(FiguraText.of("backend.warning"), FiguraText.of("backend.ping_rate"), FiguraToast.ToastType.ERROR);
					else if (m.code() == ErrorCode.TOO_LARGE)
						FiguraToast.sendToast(FiguraText.of("backend.warning"), FiguraText.of("backend.ping_size"), FiguraToast.ToastType.ERROR);
				}
			}
			case HANDSHAKE -> {
				FiguraMod.LOGGER.warn("Figura server reports the session is not ready: {} {}", m.code(), m.message());
				fail(m.code(), errorText(m.code(), m.message()));
			}
			default -> FiguraMod.LOGGER.warn("Figura server error ({}, ref {}): {} {}", m.scope(), m.refId(), m.code(), m.message());
		}
	}

	// -- Downloads --

	/** Resolves {@code user}'s avatar on the server. */
	public static void fetch(UserData user) {
		USERS.put(user.id, user);
		switch (state) {
			case HANDSHAKING -> QUEUED_FETCHES.add(user.id);
			case READY -> requestInfo(user.id);
			// A late handshake reply can still answer fetches queued after a timeout.
			case FAILED -> {
				if (failCode == ErrorCode.TIMEOUT) QUEUED_FETCHES.add(user.id);
			}
			default -> {}
		}
	}

	/** Drops all session state about an owner and cancels their downloads. */
	public static void forget(UUID owner) {
		// Can be called from any thread. The maps it touches are game-thread state, so the call is
		// re-dispatched.
		if (!onMainThread()) { runOnMain(() -> forget(owner)); return; }
		USERS.remove(owner);
		DESIRED.remove(owner);
		LOADED.remove(owner);
		QUEUED_FETCHES.remove(owner);
		INFO_PENDING.remove(owner);
		DOWNLOAD_QUEUE.remove(owner);
		cancelDownloadsOf(owner);
	}

	private static void requestInfo(UUID owner) {
		if (INFO_PENDING.containsKey(owner)) return;
		INFO_PENDING.put(owner, now());
		send(new Message.GetAvatarInfo(owner));
	}

	private static void onAvatarInfo(UUID owner, AvatarMeta meta) {
		// Only a reply to our own request drives a download. Unrequested info still updates our
		// own published meta.
		boolean requested = INFO_PENDING.remove(owner) != null;
		if (isSelf(owner)) {
			ownMeta = meta;
			ownMetaKnown = true;
		}

		UserData user = USERS.get(owner);
		if (!requested || user == null) return;

		if (meta == null) {
			DESIRED.remove(owner);
			FiguraMod.debug("No avatar published on this server for {}", owner);
			return;
		}
		applyMeta(owner, user, meta);
	}

	private static void onAvatarChanged(UUID owner, AvatarMeta meta) {
		FiguraMod.debug("Avatar of {} changed on the server: {}", owner, meta);

		if (isSelf(owner)) {
			ownMeta = meta;
			ownMetaKnown = true;

			// Before our own avatar is published, server changes don't touch the local copy.
			if (!AvatarManager.localUploaded) return;

			// Our confirmed publication while the published tags are still loaded locally.
			if (meta != null && publishedSha != null && Arrays.equals(meta.sha256(), publishedSha) && keepLocalAvatar(owner))
				return;
		}

		// A change to our own avatar is ignored until it is published, and also when it is our
		// confirmed publication still loaded locally. Otherwise a null meta (deletion) always
		// clears the owner's avatars when the owner is tracked.
		Loaded loaded = LOADED.get(owner);
		// Already loaded with this meta.
		if (meta != null && loaded != null && loaded.meta.equals(meta)) return;
		// Already working on this meta.
		if (meta != null && meta.equals(DESIRED.get(owner))) return;

		// Never tracked this owner.
		if (loaded == null && !USERS.containsKey(owner)) return;

		AvatarManager.clearAvatars(owner);
	}

	/** Reconciles the desired meta with the currently loaded avatar and schedules a download if needed. */
	private static void applyMeta(UUID owner, UserData user, AvatarMeta meta) {
		if (keepLocalAvatar(owner)) {
			// Keep the local copy of our own avatar.
			DESIRED.remove(owner);
			return;
		}
		// Sizes of zero, below zero or above the negotiated maximum are never requested. The
		// desire is left untouched.
		if (meta.size() <= 0 || meta.size() > limits.maxAvatarSize()) {
			FiguraMod.LOGGER.warn("Not downloading avatar of {}: size {} is outside the server limit {}",
					owner, meta.size(), limits.maxAvatarSize());
			return;
		}

		Loaded loaded = LOADED.get(owner);
		// The loaded entry counts only while it is still the user's main avatar, compared by
		// identity; otherwise the same meta is loaded again.
		if (loaded != null && loaded.meta.equals(meta) && user.getMainAvatar() == loaded.avatar)
			return;

		// DESIRED is updated before the early return, so a repeated push still refreshes the
		// stored meta object.
		AvatarMeta previous = DESIRED.put(owner, meta);
		// A repeated push of the meta we are already working on changes nothing.
		if (meta.equals(previous) && (LOADING.contains(owner) || DOWNLOAD_QUEUE.contains(owner) || isDownloading(owner)))
			return;

		// Restart loading for the new meta.
		cancelDownloadsOf(owner);
		DOWNLOAD_QUEUE.remove(owner);
		loadCachedOrDownload(owner, user, meta);
	}

	private static boolean stale(int generation, UUID owner, AvatarMeta meta) {
		return GENERATION.get() != generation || !meta.equals(DESIRED.get(owner));
	}

	/** Cache probe first (worker), falling back to the download queue on a miss. */
	private static void loadCachedOrDownload(UUID owner, UserData user, AvatarMeta meta) {
		// Generation and limit are captured on the game thread, because resetSession nulls limits
		// and the worker must not read it.
		int generation = GENERATION.get();
		int maxUncompressed = limits.maxUncompressedSize();
		LOADING.add(owner);

		// The cache probe runs on the worker. A miss goes back to the game thread, because the
		// download queue is game-thread state.
		WORKER.execute(() -> {
			byte[] data = ServerAvatarCache.load(meta.sha256());
			if (data == null) {
				runOnMain(() -> {
					LOADING.remove(owner);
					if (!stale(generation, owner, meta)) enqueueDownload(owner);
				});
				return;
			}
			decodeAndLoad(owner, user, meta, data, generation, maxUncompressed, "cache");
		});
	}

	/**
	 * Worker half: decompresses and parses {@code data}, then installs the avatar on the game thread.
	 * Clears {@link #LOADING} on every path that ends loading.
	 */
	private static void decodeAndLoad(UUID owner, UserData user, AvatarMeta meta, byte[] data, int generation, int maxUncompressed, String from) {
		// Checked before the costly decompression, then again before loading, so superseded work
		// stops as early as possible.
		if (stale(generation, owner, meta)) { runOnMain(() -> LOADING.remove(owner)); return; }

		CompoundTag nbt;
		try {
			nbt = decode(data, maxUncompressed);
		} catch (Exception e) {
			FiguraMod.LOGGER.warn("Failed to decode server avatar of {} (sha {}): {}", owner, shortHash(meta.sha256()), e.toString());
			runOnMain(() -> LOADING.remove(owner));
			return;
		}
		if (stale(generation, owner, meta)) { runOnMain(() -> LOADING.remove(owner)); return; }

		Avatar avatar;
		try {
			avatar = new Avatar(owner);
			avatar.load(nbt); // Runs on the worker.
		} catch (Exception e) {
			FiguraMod.LOGGER.error("Failed to load server avatar of {}", owner, e);
			runOnMain(() -> LOADING.remove(owner));
			return;
		}

		// Install on the game thread, or clean the avatar if it is no longer wanted.
		runOnMain(() -> {
			LOADING.remove(owner);
			// Checked again on the game thread, because the user entry or our own published state
			// may have changed while the worker ran.
			if (stale(generation, owner, meta) || AvatarManager.getUserData(owner) != user || keepLocalAvatar(owner)) {
				// A decoded avatar that is not installed is cleaned here, so every loaded Avatar
				// is either installed or cleaned.
				avatar.clean();
				return;
			}
			// The user's previous avatars are cleared first, so the server avatar becomes the only
			// one.
			user.clear();
			user.getAvatars().add(avatar);
			LOADED.put(owner, new Loaded(avatar, meta));
			FiguraMod.LOGGER.info("Loaded server avatar of {} from {} (revision {}, sha {}, {} bytes)",
					owner, from, meta.revision(), shortHash(meta.sha256()), meta.size());
		});
	}

	/**
	 * Whether our own loaded local avatar must stay instead of the server copy: always before it
	 * is published, afterwards only while it is the exact published tag.
	 */
	private static boolean keepLocalAvatar(UUID owner) {
		if (!isSelf(owner)) return false;
		if (!AvatarManager.localUploaded) return true;
		// Tags are compared by identity, so an equal but reloaded tag counts as unpublished.
		Avatar local = AvatarManager.getLoadedAvatar(owner);
		// publishedNbt is null before the first confirmed upload and right after a session reset.
		return local != null && publishedNbt != null && local.nbt == publishedNbt;
	}

	/** Decompresses and parses avatar bytes, capping the uncompressed size. */
	private static CompoundTag decode(byte[] data, int maxUncompressed) throws Exception {
		// The decompressed stream is cut at maxUncompressed bytes, so a small blob cannot expand
		// without bound. The NBT reader itself is left unbounded.
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new LimitedInputStream(new GZIPInputStream(new ByteArrayInputStream(data)), maxUncompressed)))) {
			return NbtIo.read(in, NbtAccounter.unlimitedHeap());
		}
	}

	// -- Download queue pump --

	private static boolean isDownloading(UUID owner) {
		for (Download d : DOWNLOADS.values())
			if (d.owner.equals(owner)) return true;
		return false;
	}

	private static void cancelDownloadsOf(UUID owner) {
		Iterator<Download> it = DOWNLOADS.values().iterator();
		while (it.hasNext()) {
			Download d = it.next();
			if (d.owner.equals(owner)) {
				it.remove();
				send(new Message.CancelTransfer(d.requestId, Message.TransferKind.DOWNLOAD));
			}
		}
	}

	private static void enqueueDownload(UUID owner) {
		if (!DOWNLOAD_QUEUE.contains(owner)) DOWNLOAD_QUEUE.add(owner);
		pumpDownloads();
	}

	/** Starts queued downloads until the concurrency limit is reached. Game-thread only. */
	private static void pumpDownloads() {
		// No downloads start outside READY or during a BUSY back-off. Queued entries wait for the
		// tick pump.
		if (state != State.READY || now() < downloadPauseUntil) return;
		while (DOWNLOADS.size() < limits.maxConcurrentDownloads() && !DOWNLOAD_QUEUE.isEmpty()) {
			UUID owner = DOWNLOAD_QUEUE.poll();
			AvatarMeta meta = DESIRED.get(owner);
			// Queue entries whose desire is gone, whose user is forgotten or that already have a
			// transfer running are discarded.
			if (meta == null || !USERS.containsKey(owner) || isDownloading(owner)) continue;

			// Counted before the request is sent. With a maximum of 3 the fourth start gives up,
			// and the log reports 3 attempts.
			int attempts = DOWNLOAD_ATTEMPTS.merge(owner, 1, Integer::sum);
			if (attempts > MAX_DOWNLOAD_ATTEMPTS) {
				// Drop only the desire; the attempt count stays for the session.
				FiguraMod.LOGGER.warn("Giving up downloading the server avatar of {} after {} attempts", owner, attempts - 1);
				DESIRED.remove(owner);
				continue;
			}

			int id = nextId();
			DOWNLOADS.put(id, new Download(id, owner, meta, GENERATION.get(), now()));
			FiguraMod.LOGGER.info("Downloading server avatar of {} (revision {}, sha {}, {} bytes)",
					owner, meta.revision(), shortHash(meta.sha256()), meta.size());
			send(new Message.DownloadRequest(id, owner, meta.sha256()));
		}
	}

	private static void tickDownloads(long now) {
		boolean changed = false;
		Iterator<Download> it = DOWNLOADS.values().iterator();
		while (it.hasNext()) {
			Download d = it.next();
			// A download is abandoned after the negotiated transfer timeout plus 10 s without a
			// header or chunk.
			if (now - d.lastActivity <= limits.transferTimeoutMillis() + DOWNLOAD_GRACE_MS) continue;
			it.remove();
			changed = true;
			FiguraMod.LOGGER.warn("Download of the server avatar of {} timed out", d.owner);
			send(new Message.CancelTransfer(d.requestId, Message.TransferKind.DOWNLOAD));
			// Requeued only if the same meta is still wanted; a superseded download is simply
			// dropped.
			if (d.meta.equals(DESIRED.get(d.owner))) DOWNLOAD_QUEUE.add(d.owner);
		}
		// Also restarts the queue once the BUSY pause has expired.
		if (changed || !DOWNLOAD_QUEUE.isEmpty()) pumpDownloads();
	}

	/** Cancels a download for a protocol violation and lets the queue continue. */
	private static void failDownload(Download d, String reason) {
		DOWNLOADS.remove(d.requestId);
		FiguraMod.LOGGER.warn("Download of the server avatar of {} failed: {}", d.owner, reason);
		send(new Message.CancelTransfer(d.requestId, Message.TransferKind.DOWNLOAD));
		pumpDownloads();
	}

	private static void onDownloadBegin(Message.DownloadBegin m) {
		Download d = DOWNLOADS.get(m.requestId());
		// Cancelled again, because the server may keep streaming chunks for a request we no longer
		// track.
		if (d == null) {
			// Cancelled locally while the header was in flight.
			FiguraMod.debug("Cancelling unknown download {}", m.requestId());
			send(new Message.CancelTransfer(m.requestId(), Message.TransferKind.DOWNLOAD));
			return;
		}
		// A second header, another owner or another hash than the one requested ends the download.
		if (d.assembler != null || !m.owner().equals(d.owner) || !Arrays.equals(m.meta().sha256(), d.meta.sha256())) {
			failDownload(d, "unexpected download header");
			return;
		}

		// Every size the server announces is capped before anything is allocated.
		int size = m.meta().size();
		// The size must match the requested meta and must fit both the negotiated limit and a
		// fixed ceiling of 67108864 bytes (64 MiB).
		if (size <= 0 || size > limits.maxAvatarSize() || size > FiguraServerProtocol.HARD_MAX_AVATAR_SIZE || size != d.meta.size()) {
			failDownload(d, "invalid size " + size);
			return;
		}
		// Chunk sizes are limited to 1 to 30000 bytes, and the count must be exactly what
		// ChunkAssembler derives from size and chunk size.
		if (m.chunkSize() < 1 || m.chunkSize() > FiguraServerProtocol.HARD_MAX_CHUNK_SIZE
				|| m.chunkCount() != ChunkAssembler.chunkCount(size, m.chunkSize())) {
			failDownload(d, "invalid chunking " + m.chunkSize() + "x" + m.chunkCount());
			return;
		}

		try {
			d.assembler = new ChunkAssembler(size, m.chunkSize(), m.meta().sha256());
		} catch (ProtocolException e) {
			failDownload(d, e.getMessage());
			return;
		}
		d.lastActivity = now();
	}

	private static void onDownloadChunk(Message.DownloadChunk m) {
		Download d = DOWNLOADS.get(m.requestId());
		if (d == null || d.assembler == null) {
			FiguraMod.debug("Ignoring chunk of unknown download {}", m.requestId());
			return;
		}

		try {
			d.assembler.accept(m.index(), m.data());
		} catch (ProtocolException e) {
			failDownload(d, e.getMessage());
			return;
		}
		d.lastActivity = now();
		if (!d.assembler.isComplete()) return;

		// Removed before finish, so a failing finish leaves no entry behind and the slot is free
		// for the next queued download.
		DOWNLOADS.remove(d.requestId);
		byte[] data;
		try {
			data = d.assembler.finish();
		} catch (ProtocolException e) {
			// Invalid bytes; nothing was cached.
			FiguraMod.LOGGER.warn("Downloaded server avatar of {} is invalid: {}", d.owner, e.getMessage());
			pumpDownloads();
			return;
		}
		FiguraMod.LOGGER.info("Downloaded server avatar of {} (revision {}, sha {}, {} bytes)",
				d.owner, d.meta.revision(), shortHash(d.meta.sha256()), data.length);

		// Cached on the worker before loading.
		UserData user = USERS.get(d.owner);
		// The generation is compared explicitly, because a reset clears DESIRED; stale would also
		// catch that, but only through the meta comparison.
		if (d.generation == GENERATION.get() && user != null && !stale(d.generation, d.owner, d.meta)) {
			int generation = d.generation;
			int maxUncompressed = limits.maxUncompressedSize();
			AvatarMeta meta = d.meta;
			UUID owner = d.owner;
			LOADING.add(owner);
			WORKER.execute(() -> {
				// Cached before decoding, so the bytes stay cached even when decoding fails or the
				// result is discarded as stale.
				ServerAvatarCache.save(meta.sha256(), data);
				decodeAndLoad(owner, user, meta, data, generation, maxUncompressed, "download");
			});
		}
		pumpDownloads();
	}

	private static void onDownloadError(int requestId, ErrorCode code, String message) {
		Download d = DOWNLOADS.remove(requestId);
		if (d == null) return;
		FiguraMod.LOGGER.warn("Figura server refused the download of {}'s avatar: {} {}", d.owner, code, message);

		switch (code) {
			case CHANGED, NOT_FOUND -> {
				// The published avatar changed or is gone; its info is re-requested once.
				DESIRED.remove(d.owner);
				// Each owner gets one info refresh per session after CHANGED or NOT_FOUND, so a
				// server that keeps answering this way cannot loop.
				int retries = INFO_RETRIES.merge(d.owner, 1, Integer::sum);
				if (retries <= 1 && USERS.containsKey(d.owner)) requestInfo(d.owner);
			}
			case BUSY -> {
				// Server overloaded; keep the desire and queue, and try again after the back-off.
				downloadPauseUntil = now() + BUSY_BACKOFF_MS;
				// Requeued only while the same meta is wanted. The pump below returns at once
				// until the pause ends, and a later tick restarts the queue.
				if (d.meta.equals(DESIRED.get(d.owner))) DOWNLOAD_QUEUE.add(d.owner);
			}
			// Other errors aren't retried.
			default -> DESIRED.remove(d.owner);
		}
		pumpDownloads();
	}

	// -- Ping transport --

	/** Sends a ping of the local avatar; re-dispatched to the game thread if needed. */
	public static void sendPing(int id, boolean sync, byte[] data) {
		// Callable from any thread; the send and the rate limiter run on the game thread only.
		if (!onMainThread()) { runOnMain(() -> sendPing(id, sync, data)); return; }
		// Pings go out only while our avatar is published and the server has reported a published
		// meta for it.
		if (state != State.READY || !AvatarManager.localUploaded || ownMeta == null) return;

		// Oversized pings are rejected before they consume a rate token. Rate-limited pings are
		// dropped locally without being queued.
		if (data.length > limits.maxPingSize()) {
			if (Configs.CONNECTION_TOASTS.value)
				FiguraToast.sendToast(FiguraText.of("backend.warning"), FiguraText.of("backend.ping_size"), FiguraToast.ToastType.ERROR);
			return;
		}
		// Rate-limited locally; such pings never reach the server.
		if (pingBucket != null && !pingBucket.tryAcquire(System.nanoTime())) {
			if (Configs.CONNECTION_TOASTS.value)
				FiguraToast.sendToast(FiguraText.of("backend.warning"), FiguraText.of("backend.ping_rate"), FiguraToast.ToastType.ERROR);
			return;
		}
		if (send(new Message.PingOut(id, sync, data))) {
			NetworkStuff.pingsSent++;
			// lastPing records only the first ping, because it is set only while still 0.
			if (NetworkStuff.lastPing == 0) NetworkStuff.lastPing = FiguraMod.ticks;
		}
	}

	private static void onPingIn(Message.PingIn m) {
		Avatar avatar = AvatarManager.getLoadedAvatar(m.sender());
		if (avatar == null) return;

		// Pings of other players run only against the exact avatar and revision we loaded from the
		// server. A ping for another revision is dropped.
		if (isSelf(m.sender())) {
			// Our own pings only run as sync echoes once the local avatar is published.
			if (!m.sync() || !AvatarManager.localUploaded) return;
		} else {
			Loaded loaded = LOADED.get(m.sender());
			if (loaded == null || loaded.avatar != avatar || loaded.meta.revision() != m.revision()) {
				FiguraMod.debug("Dropping ping of {} for revision {} (loaded: {})", m.sender(), m.revision(),
						loaded == null ? "none" : loaded.meta.revision());
				return;
			}
		}

		avatar.runPing(m.functionId(), m.data());
		NetworkStuff.pingsReceived++;
		// As with sending, only the first ping sets lastPing.
		if (NetworkStuff.lastPing == 0) NetworkStuff.lastPing = FiguraMod.ticks;
	}

	// -- Upload (own avatar) --

	/**
	 * Starts uploading {@code avatar}'s compressed NBT. Returns false with a chat/toast reason if an
	 * upload can't start right now. Serialization runs on the worker; everything else on tick.
	 */
	public static boolean upload(Avatar avatar, boolean toChat) {
		Component problem = null;
		if (state != State.READY) problem = FiguraText.of("server.not_ready", describeState());
		else if (!canUpload) problem = errorText(ErrorCode.FORBIDDEN, "");
		else if (upload != null) problem = FiguraText.of("server.upload_busy");
		else if (avatar == null || avatar.nbt == null || !avatar.loaded) problem = FiguraText.of("server.no_avatar");

		if (problem != null) {
			report(toChat, FiguraText.of("server.upload_failed", problem), true);
			return false;
		}

		Upload u = new Upload(toChat);
		// Assigned before the worker starts, so canUploadNow and a second upload call see the
		// upload at once.
		upload = u;
		CompoundTag nbt = avatar.nbt;
		// The tag is kept by identity, so the publication is later adopted only if this exact tag
		// is still loaded.
		u.nbt = nbt;
		WORKER.execute(() -> {
			byte[] data;
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				NbtIo.writeCompressed(nbt, baos);
				data = baos.toByteArray();
			} catch (Exception e) {
				FiguraMod.LOGGER.error("Failed to serialize avatar for upload", e);
				// Reported only if this upload is still current; a reset or a newer upload wins.
				runOnMain(() -> { if (upload == u) finishUpload(u, null, ErrorCode.INVALID_AVATAR, e.getMessage()); });
				return;
			}
			byte[] sha = Hashing.sha256(data);
			runOnMain(() -> beginUpload(u, data, sha));
		});
		return true;
	}

	private static void beginUpload(Upload u, byte[] data, byte[] sha) {
		// Results from an upload that was replaced, or from a previous session, are dropped.
		if (upload != u || u.generation != GENERATION.get()) return;

		// The server cannot store anything larger.
		if (data.length > limits.maxAvatarSize()) {
			// Rejected locally before any message is sent, so no CancelTransfer is needed.
			upload = null;
			FiguraMod.LOGGER.warn("Not uploading avatar: {} bytes exceed the server limit of {} bytes",
					data.length, limits.maxAvatarSize());
			report(u.toChat, FiguraText.of("server.upload_failed", FiguraText.of("server.upload_too_big",
					MathUtils.asFileSize(data.length), MathUtils.asFileSize(limits.maxAvatarSize()))), true);
			return;
		}

		// If the server already reports this hash as published, the upload completes with that
		// meta and no bytes are sent.
		u.data = data;
		u.sha256 = sha;

		// Already published; no bytes go over the wire.
		if (ownMetaKnown && ownMeta != null && Arrays.equals(ownMeta.sha256(), sha)) {
			FiguraMod.LOGGER.info("Avatar {} is already published on the Figura server, not uploading it again", shortHash(sha));
			finishUpload(u, ownMeta, null, null);
			return;
		}

		u.begun = true;
		u.lastActivity = now();
		FiguraMod.LOGGER.info("Uploading avatar to the Figura server: {} bytes, sha {}", data.length, shortHash(sha));
		if (u.toChat) chat(FiguraText.of("server.upload_started", MathUtils.asFileSize(data.length), shortHash(sha)), false);
		if (!send(new Message.UploadBegin(u.transferId, data.length, sha)))
			finishUpload(u, null, ErrorCode.INTERNAL, "send failed");
	}

	private static void onUploadAccepted(Message.UploadAccepted m) {
		Upload u = upload;
		// Only the first acceptance of a begun upload with a matching id counts.
		if (u == null || u.transferId != m.transferId() || !u.begun || u.accepted) {
			FiguraMod.debug("Ignoring UploadAccepted for {}", m.transferId());
			return;
		}
		// Same chunking rules as downloads, checked against our own byte count; on a mismatch the
		// server is told to cancel first.
		if (m.chunkSize() < 1 || m.chunkSize() > FiguraServerProtocol.HARD_MAX_CHUNK_SIZE
				|| m.chunkCount() != ChunkAssembler.chunkCount(u.data.length, m.chunkSize())) {
			send(new Message.CancelTransfer(u.transferId, Message.TransferKind.UPLOAD));
			finishUpload(u, null, ErrorCode.BAD_SEQUENCE, "invalid chunking " + m.chunkSize() + "x" + m.chunkCount());
			return;
		}
		u.chunkSize = m.chunkSize();
		u.chunkCount = m.chunkCount();
		u.accepted = true;
		u.lastActivity = now();
	}

	private static void tickUpload(long now) {
		Upload u = upload;
		if (u == null) return;

		// An upload stops after 5 minutes overall, or after the transfer timeout plus grace
		// without progress. CancelTransfer is sent only if UploadBegin went out.
		if (now - u.started > UPLOAD_MAX_DURATION_MS || now - u.lastActivity > limits.transferTimeoutMillis() + UPLOAD_GRACE_MS) {
			if (u.begun) send(new Message.CancelTransfer(u.transferId, Message.TransferKind.UPLOAD));
			finishUpload(u, null, ErrorCode.TIMEOUT, "");
			return;
		}
		if (!u.accepted || u.committed) return;

		// Two chunks per tick, about 40 chunks per second at 20 ticks per second. A 100-chunk
		// upload takes 50 ticks.
		for (int i = 0; i < UPLOAD_CHUNKS_PER_TICK && u.nextChunk < u.chunkCount; i++) {
			int index = u.nextChunk++;
			if (!send(new Message.UploadChunk(u.transferId, index, ChunkAssembler.slice(u.data, u.chunkSize, index)))) {
				finishUpload(u, null, ErrorCode.INTERNAL, "send failed");
				return;
			}
			u.lastActivity = now;
		}
		// The commit is sent once; committed stops further pumping while the result is awaited.
		if (u.nextChunk >= u.chunkCount) {
			u.committed = true;
			u.lastActivity = now;
			send(new Message.UploadCommit(u.transferId));
		}
	}

	private static void onUploadResult(Message.UploadResult m) {
		Upload u = upload;
		if (u == null || u.transferId != m.transferId()) {
			FiguraMod.debug("Ignoring UploadResult for {}", m.transferId());
			return;
		}
		finishUpload(u, m.meta(), m.error(), m.message());
	}

	/** Ends an upload, successfully or not, and reports it. */
	private static void finishUpload(Upload u, AvatarMeta meta, ErrorCode code, String message) {
		// The current upload is cleared only if it is still this one, so a late result cannot
		// clear a newer upload.
		if (upload == u) upload = null;

		if (meta != null) {
			ownMeta = meta;
			ownMetaKnown = true;
			// Adopt the publication if the uploaded tag is still the loaded local avatar.
			Avatar local = AvatarManager.getLoadedAvatar(FiguraMod.getLocalPlayerUUID());
			// Published state is adopted only while the uploaded tag is still the loaded local
			// avatar, compared by identity.
			boolean current = local != null && local.nbt == u.nbt;
			if (current) {
				AvatarManager.localUploaded = true;
				publishedNbt = u.nbt;
				publishedSha = meta.sha256();
			}
			FiguraMod.LOGGER.info("Avatar published on the Figura server: revision {}, sha {}, {} bytes",
					meta.revision(), shortHash(meta.sha256()), meta.size());
			// Our own blob is already in hand; keep it in the cache.
			byte[] data = u.data;
			// Cached only when the confirmed hash matches the bytes we computed; a deduplicated
			// upload with no data saves nothing.
			if (data != null && Arrays.equals(meta.sha256(), u.sha256))
				WORKER.execute(() -> ServerAvatarCache.save(meta.sha256(), data));
			reportUpload(u, true, FiguraText.of("server.upload_success_details", meta.revision(), shortHash(meta.sha256())));

			// With no local avatar loaded, load the published copy instead.
			if (local == null) {
				AvatarManager.localUploaded = true;
				AvatarManager.clearAvatars(FiguraMod.getLocalPlayerUUID());
			}
		} else {
			FiguraMod.LOGGER.warn("Avatar upload to the Figura server failed: {} {}", code, message);
			reportUpload(u, false, errorText(code, message));
		}
	}

	private static void reportUpload(Upload u, boolean success, Component details) {
		if (success) {
			FiguraToast.sendToast(FiguraText.of("server.upload_success"), details);
			if (u.toChat) chat(FiguraText.of("server.upload_success").append(" ").append(details), false);
		} else {
			FiguraToast.sendToast(FiguraText.of("server.upload_failed_title"), details, FiguraToast.ToastType.ERROR);
			if (u.toChat) chat(FiguraText.of("server.upload_failed", details), true);
		}
	}

	// -- Delete (own avatar) --

	/** Starts deleting our own server avatar. Returns false with a reason if it can't start. */
	public static boolean delete(boolean toChat) {
		Component problem = null;
		if (state != State.READY) problem = FiguraText.of("server.not_ready", describeState());
		else if (!canUpload) problem = errorText(ErrorCode.FORBIDDEN, "");
		else if (deleteDeadline != 0) problem = FiguraText.of("server.delete_busy");

		if (problem != null) {
			report(toChat, FiguraText.of("server.delete_failed", problem), true);
			return false;
		}

		deleteToChat = toChat;
		deleteDeadline = now() + DELETE_TIMEOUT_MS;
		FiguraMod.LOGGER.info("Deleting own avatar from the Figura server");
		send(new Message.DeleteOwnAvatar());
		return true;
	}

	private static void tickDelete(long now) {
		// Expires after 30 s without a DeleteResult; a late result is then ignored, because the
		// deadline is 0.
		if (deleteDeadline == 0 || now <= deleteDeadline) return;
		deleteDeadline = 0;
		reportDelete(false, errorText(ErrorCode.TIMEOUT, ""));
	}

	private static void onDeleteResult(Message.DeleteResult m) {
		if (deleteDeadline == 0) return;
		deleteDeadline = 0;

		if (m.deleted()) {
			ownMeta = null;
			// Known with a null meta means "nothing published", as opposed to unknown.
			ownMetaKnown = true;
			FiguraMod.LOGGER.info("Own avatar deleted from the Figura server");
			reportDelete(true, null);
			if (AvatarManager.localUploaded)
				AvatarManager.clearAvatars(FiguraMod.getLocalPlayerUUID());
		} else {
			FiguraMod.LOGGER.warn("Deleting own avatar from the Figura server failed: {} {}", m.error(), m.message());
			reportDelete(false, errorText(m.error(), m.message()));
		}
	}

	private static void reportDelete(boolean success, Component details) {
		if (success) {
			FiguraToast.sendToast(FiguraText.of("server.delete_success"));
			if (deleteToChat) chat(FiguraText.of("server.delete_success"), false);
		} else {
			FiguraToast.sendToast(FiguraText.of("server.delete_failed_title"), details, FiguraToast.ToastType.ERROR);
			if (deleteToChat) chat(FiguraText.of("server.delete_failed", details), true);
		}
		// Reset after each report, so the next delete starts with toast-only output unless it asks
		// for chat.
		deleteToChat = false;
	}

	// -- User-facing texts --

	/** Localized text for an {@link ErrorCode}, plus an optional protocol message in plain text. */
	public static MutableComponent errorText(ErrorCode code, String message) {
		// A missing code is shown as UNKNOWN, so callers may pass a null error from a reply.
		if (code == null) code = ErrorCode.UNKNOWN;
		MutableComponent text = FiguraText.of("server.error_code." + code.name().toLowerCase(Locale.ROOT))
				.append(" (" + code.name() + ")");
		if (message != null && !message.isBlank()) text.append(": " + message);
		return text;
	}

	/** One-liner about the current state for status texts and diagnostics. */
	public static Component describeState() {
		return switch (state) {
			case INACTIVE -> FiguraText.of(isAnnounced() ? "server.state.inactive" : "server.unavailable.none");
			case HANDSHAKING -> FiguraText.of("server.state.handshaking");
			case READY -> FiguraText.of("server.state.ready");
			case FAILED -> failReason != null ? failReason : FiguraText.of("server.state.failed");
		};
	}

	// -- Chat / toast output --

	private static void report(boolean toChat, Component text, boolean error) {
		if (error) FiguraMod.LOGGER.warn("Figura server: {}", text.getString());
		if (toChat)
			chat(text, error);
		else
			FiguraToast.sendToast(text, error ? FiguraToast.ToastType.ERROR : FiguraToast.ToastType.DEFAULT);
	}

	static void chat(Component text, boolean error) {
		MutableComponent line = Component.literal("[Figura] ")
				.withStyle(ColorUtils.Colors.AWESOME_BLUE.style)
				.append(text.copy().withStyle(error ? ChatFormatting.RED : ChatFormatting.WHITE));
		FiguraMod.sendChatMessage(line);
	}

	// -- Diagnostics --

	/** Human-readable status dump for diagnostics. */
	static List<Component> statusLines() {
		List<Component> lines = new ArrayList<>();
		lines.add(Component.literal("mode: " + AvatarSources.mode() + ", active source: " + AvatarSources.active()
				+ ", state: " + state + (failCode != null ? " (" + failCode + ")" : "")));
		lines.add(Component.literal("status: ").append(describeState()));
		lines.add(Component.literal("channel announced: " + isAnnounced() + ", joined: " + joined));
		lines.add(Component.literal("protocol: " + (version == 0 ? "-" : version) + " (client supports 1-1)"));
		lines.add(Component.literal("serverId: " + serverId + ", sessionId: " + (sessionId == 0 ? "-" : Long.toHexString(sessionId))));

		UUID entity = Minecraft.getInstance().player != null ? Minecraft.getInstance().player.getUUID() : null;
		lines.add(Component.literal("playerId: " + playerId
				+ (playerId != null ? " (v" + playerId.version() + ")" : "")
				+ ", local entity: " + entity
				+ (playerId != null && entity != null && !playerId.equals(entity) ? " MISMATCH" : "")));

		if (limits != null) {
			lines.add(Component.literal("limits: chunk " + limits.chunkSize() + " B, avatar " + limits.maxAvatarSize()
					+ " B, uncompressed " + limits.maxUncompressedSize() + " B, timeout " + limits.transferTimeoutMillis() + " ms"));
			lines.add(Component.literal("limits: ping " + limits.maxPingSize() + " B, " + limits.pingsPerSecond() + "/s burst "
					+ limits.pingBurst() + ", subscriptions " + limits.maxSubscriptions() + ", downloads "
					+ limits.maxConcurrentDownloads()));
		}

		lines.add(Component.literal("can upload: " + canUpload + ", local avatar uploaded: " + AvatarManager.localUploaded));
		lines.add(Component.literal("published: " + (!ownMetaKnown ? "unknown" : ownMeta == null ? "none"
				: "revision " + ownMeta.revision() + ", sha " + ownMeta.hashHex() + ", " + ownMeta.size() + " B")));
		Upload u = upload;
		String uploadState = u == null ? "none"
				: !u.begun ? "preparing" : !u.accepted ? "waiting for acceptance"
				: !u.committed ? "sending " + u.nextChunk + "/" + u.chunkCount : "waiting for result";
		lines.add(Component.literal("upload: " + uploadState + ", delete pending: " + (deleteDeadline != 0)));

		lines.add(Component.literal("downloads: " + DOWNLOADS.size() + " active, " + DOWNLOAD_QUEUE.size() + " queued, " + LOADING.size()
				+ " loading, " + INFO_PENDING.size() + " info requests, " + QUEUED_FETCHES.size() + " waiting for handshake"));
		lines.add(Component.literal("loaded server avatars: " + LOADED.size() + ", subscriptions: " + SUBSCRIBED.size()));
		return lines;
	}
}
