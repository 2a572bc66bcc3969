package dev.galtalio.mod;

import dev.galtalio.identity.SteamGuests;
import dev.galtalio.net.SteamNetLoop;
import dev.galtalio.steam.SteamDiagnostics;
import dev.galtalio.steam.SteamDispatch;
import dev.galtalio.steam.SteamLibrary;
import dev.galtalio.steam.SteamNative;
import dev.galtalio.sync.CurseForgeResolver;
import dev.galtalio.sync.GuestHandshake;
import dev.galtalio.sync.HostHandshake;
import dev.galtalio.sync.ManifestProbe;
import dev.galtalio.sync.ModEntry;
import dev.galtalio.sync.ModScanner;
import dev.galtalio.sync.ModrinthResolver;
import dev.galtalio.sync.ResumeHandshake;
import dev.galtalio.sync.SyncPlan;
import dev.galtalio.sync.VoiceHandshake;
import dev.galtalio.voice.VoiceChat;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Galtalio's runtime state. Everything Steam-shaped in the mod goes through here:
 * diagnostics, sharing a world, inviting friends, joining one from the menu.
 *
 * @see #sharing() whether this world is currently open
 */
public final class SteamSession {
	/** The marker that turns a SteamID into an address a guest can type. */
	public static final String ADDRESS_SUFFIX = ".steam";

	/** What a Steam link carries in front of the address. */
	public static final String CONNECT_ARGUMENT = "+connect";

	/** The Steam virtual port hosts listen on and guests connect to. */
	private static final int VIRTUAL_PORT = 26_512;

	/** The slot count a world starts with. */
	public static final int DEFAULT_MAX_PLAYERS = 8;

	/** How long the mod check waits for the host's mod list. */
	private static final long PROBE_TIMEOUT_SECONDS = 15;

	/**
	 * Shares the mod id as its logger name with Galtalio, so both classes log under one name.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(Galtalio.MOD_ID);

	/**
	 * Created eagerly with the class; get() hands out this one instance and the constructor is
	 * private.
	 */
	private static final SteamSession INSTANCE = new SteamSession();

	/**
	 * steam and loop are set together in start() after a successful init and stay null until then,
	 * so a non-null loop means Steam is up.
	 */
	private SteamNative steam;
	private SteamNetLoop loop;

	/** The listen socket while this world is open to Steam, or {@code 0} while it is not. */
	private int listenSocket;

	private int maxPlayers = DEFAULT_MAX_PLAYERS;

	/**
	 * Whether only the host's Steam friends may join; on by default. Read at the moment of
	 * admission, so changing it affects the next connection.
	 */
	private boolean friendsOnly = true;

	/**
	 * The host each guest session was opened to, keyed by session id, so that a lost connection
	 * can be traced back to its host and resumed.
	 */
	private final Map<Long, Long> guestSessions = new ConcurrentHashMap<>();

	private SteamSession() {}

	public static SteamSession get() {
		return INSTANCE;
	}

	/** The address a guest types: the host's SteamID followed by {@link #ADDRESS_SUFFIX}. */
	public static String addressOf(long hostSteamId) {
		// Unsigned, so an id with the top bit set still prints as a positive number, e.g.
		// 76561198000000000 becomes "76561198000000000.steam".
		return Long.toUnsignedString(hostSteamId) + ADDRESS_SUFFIX;
	}

	/** What a link carries: {@link #CONNECT_ARGUMENT} followed by the host's address. */
	public static String connectString(long hostSteamId) {
		return CONNECT_ARGUMENT + " " + addressOf(hostSteamId);
	}

	/** Reads an address with or without the {@code +connect} prefix. */
	public static OptionalLong parseConnect(String connect) {
		if (connect == null) {
			return OptionalLong.empty();
		}
		String text = connect.trim();
		// The prefix is optional and whitespace is trimmed on both sides, so "+connect 123.steam"
		// and "123.steam" both give 123.
		if (text.startsWith(CONNECT_ARGUMENT)) {
			text = text.substring(CONNECT_ARGUMENT.length()).trim();
		}
		return parseAddress(text);
	}

	/**
	 * The inverse of {@link #addressOf}. An empty result means the input was not a Steam
	 * address at all.
	 */
	public static OptionalLong parseAddress(String host) {
		// The suffix check ignores case; Locale.ROOT keeps the lowercasing independent of the
		// user's locale.
		if (host == null || !host.toLowerCase(Locale.ROOT).endsWith(ADDRESS_SUFFIX)) {
			return OptionalLong.empty();
		}
		// Cuts the suffix by length from the original text, so "123.STEAM" leaves "123".
		String digits = host.substring(0, host.length() - ADDRESS_SUFFIX.length());
		try {
			// Covers the full unsigned 64-bit range. A bare ".steam" (empty digits), a minus sign
			// or any non-digit throws and gives empty.
			return OptionalLong.of(Long.parseUnsignedLong(digits));
		} catch (NumberFormatException e) {
			// Ends in ".steam" but is not a SteamID.
			return OptionalLong.empty();
		}
	}

	/** A friend counts as hosting only if their link actually points somewhere. */
	public static boolean hosting(SteamNative.Friend friend) {
		// The hosting flag alone is not enough; the connect string must also parse to a SteamID.
		return friend.hosting() && parseConnect(friend.connect()).isPresent();
	}

	/** Whether a friend is playing under Galtalio's app id. */
	public static boolean inGaltalio(SteamNative.Friend friend) {
		// Must match the app id start() writes with ensureAppIdFile.
		return friend.playingAppId() == SteamNative.TEST_APP_ID;
	}

	/** Whether new connections are currently being narrowed to the host's friends. */
	public synchronized boolean friendsOnly() {
		return friendsOnly;
	}

	public synchronized void setFriendsOnly(boolean friendsOnly) {
		this.friendsOnly = friendsOnly;
		LOGGER.info("world is now open to {}", friendsOnly ? "friends only" : "anyone with the address");
	}

	/**
	 * Decides whether a new connection may join: empty to let it in, or a reason the guest can
	 * read. While friends only, the host and the host's Steam friends are let in.
	 */
	private Optional<String> admit(long steamId) {
		// With friends-only off, or before Steam has started, every connection is admitted.
		if (!friendsOnly || steam == null) {
			return Optional.empty();
		}
		// The host's own id always passes; id 0 is never looked up in the friend list and is
		// turned away.
		if (steamId == steam.steamId() || (steamId != 0 && steam.isFriend(steamId))) {
			return Optional.empty();
		}
		LOGGER.info("turning away {}: not a Steam friend", Long.toUnsignedString(steamId));
		return Optional.of("This world is open to the host's Steam friends only.");
	}

	/** Invites a friend to this world; only works while it is being shared. */
	public synchronized boolean invite(long friendSteamId) {
		// listenSocket is non-zero only after start() succeeded, so steam is set here. The invite
		// runs on the network loop.
		if (loop != null && sharing()) {
			String connect = connectString(steam.steamId());
			return loop.compute(() -> steam.inviteToGame(friendSteamId, connect));
		}
		return false;
	}

	/** Whether this world is currently open to Steam. Derived rather than stored. */
	public synchronized boolean sharing() {
		// 0 is the "not open" value, so sharing() needs no separate flag.
		return listenSocket != 0;
	}

	public synchronized int maxPlayers() {
		return maxPlayers;
	}

	public synchronized void setMaxPlayers(int maxPlayers) {
		this.maxPlayers = maxPlayers;
	}

	/** The address a guest needs, if anyone is currently being let in. */
	public synchronized Optional<String> shareAddress() {
		return steam == null || listenSocket == 0
			? Optional.empty()
			: Optional.of(Long.toUnsignedString(steam.steamId()) + ADDRESS_SUFFIX);
	}

	/** This player's SteamID, once Steam has started. */
	public synchronized OptionalLong steamId() {
		return steam == null ? OptionalLong.empty() : OptionalLong.of(steam.steamId());
	}

	/** Whether to check the mod set on join; on unless {@code galtalio.modcheck} is {@code off}. */
	public static boolean enforceModCheck() {
		// The default is "strict". Any value other than "off", in any case, keeps the check on.
		return !"off".equalsIgnoreCase(System.getProperty("galtalio.modcheck", "strict"));
	}

	/** Asks a host which mods it runs and compares them with ours, before connecting. */
	public CompletableFuture<SyncPlan> checkMods(long hostSteamId) {
		CompletableFuture<SyncPlan> result = new CompletableFuture<>();
		// Returns at once. The daemon thread does the blocking probe and will not keep the JVM
		// alive.
		Thread.ofPlatform().daemon().name("galtalio-mod-check").start(() -> {
			try {
				result.complete(probe(hostSteamId));
			} catch (IOException | RuntimeException e) {
				result.completeExceptionally(e);
			} catch (InterruptedException e) {
				// Restores the interrupt flag before failing the future.
				Thread.currentThread().interrupt();
				result.completeExceptionally(e);
			}
		});
		return result;
	}

	private SyncPlan probe(long hostSteamId) throws IOException, InterruptedException {
		// Starts Steam if needed and raises relay access, or throws IOException.
		ensureReady();
		CompletableFuture<List<ModEntry>> manifest = new CompletableFuture<>();
		// Dials the same virtual port hosts listen on.
		int connection = loop.connectP2P(hostSteamId, VIRTUAL_PORT);
		LOGGER.info("asking {} what mods it runs, on connection {}",
				Long.toUnsignedString(hostSteamId), Integer.toUnsignedString(connection));
		loop.beginHandshake(connection,
				new ManifestProbe(
						manifest::complete, reason -> manifest.completeExceptionally(new IOException(reason))));
		List<ModEntry> hostMods;
		try {
			hostMods = manifest.get(PROBE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			// Abandons the handshake so a silent host does not leave the connection hanging after
			// the timeout.
			loop.abandonHandshake(connection, "mod check gave up");
			throw new IOException("the host did not answer within " + PROBE_TIMEOUT_SECONDS + " seconds");
		} catch (ExecutionException e) {
			// Unwraps the failure: an IOException passes through as is, anything else is wrapped
			// with its message kept.
			throw e.getCause() instanceof IOException io
				? io : new IOException(e.getCause().getMessage(), e.getCause());
		}
		SyncPlan plan = SyncPlan.compare(hostMods, localMods());
		LOGGER.info("mod check against {}: {}", Long.toUnsignedString(hostSteamId), plan.describe());
		// Download sources are only looked up when the mod sets differ.
		return plan.ready() ? plan : withSources(plan);
	}

	/**
	 * Logs the mismatch, then looks up where the missing mods can be downloaded and offers the
	 * sync through {@link PendingModSync}.
	 */
	private void reportMissingMods(SyncPlan plan, long hostSteamId) {
		LOGGER.warn("cannot join - mod sets differ:\n{}", plan.describe());
		// The lookups go over the network, so they run off the calling thread, and the offer is
		// made once they finish.
		Thread.ofPlatform().daemon().name("galtalio-mod-lookup").start(() -> {
			SyncPlan resolved = withSources(plan);
			LOGGER.warn("where to get the missing mods:\n{}", resolved.describe());
			PendingModSync.offer(resolved, hostSteamId);
		});
	}

	private static SyncPlan withSources(SyncPlan plan) {
		try {
			// The system property overrides the environment variable. If neither is set, the key
			// passed on is null.
			String curseForgeKey = System.getProperty(
					"galtalio.curseforge.key", System.getenv("CURSEFORGE_API_KEY"));
			return plan.resolved(new ModrinthResolver(), new CurseForgeResolver(curseForgeKey));
		} catch (IOException | RuntimeException e) {
			LOGGER.error("could not look the missing mods up", e);
			// On any failure the unresolved plan is returned, so the caller still gets the
			// mismatch.
			return plan;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return plan;
		}
	}

	/**
	 * Handles an invite accepted through Steam.
	 *
	 * @see dev.galtalio.steam.SteamDispatch.JoinRequest#connect()
	 */
	private void onInviteAccepted(SteamDispatch.JoinRequest request) {
		if (!acceptConnect(request.connect())) {
			LOGGER.warn("ignoring an invite from {} we could not read: {}",
					Long.toUnsignedString(request.friendSteamId()), request.connect());
		}
	}

	/**
	 * Turn a {@code +connect} string -- from an invite, from a Steam link pasted into the address
	 * box, or from one typed by hand -- into a destination for the menu.
	 *
	 * <p>Returns whether there was anything in it to use.
	 */
	public boolean acceptConnect(String connect) {
		OptionalLong host = parseConnect(connect);
		if (host.isEmpty()) {
			return false;
		}
		LOGGER.info("invite accepted, heading to {}", addressOf(host.getAsLong()));
		PendingInvite.offer(host.getAsLong());
		return true;
	}

	private synchronized void ensureReady() throws IOException {
		if (!start()) {
			throw new IOException("Steam is not available");
		}
		// Called on every probe and tunnel, not only on the first start.
		loop.initRelayNetworkAccess();
	}

	/**
	 * Bring Steam up, attach the host handshake that proxies guests to the integrated server on
	 * {@code minecraftPort}, open the listen socket and publish the connect string.
	 *
	 * @return whether this world is now being shared
	 * @see <a href="https://partner.steamgames.com/doc/api/ISteamNetworkingSockets#CreateListenSocketP2P">ISteamNetworkingSockets::CreateListenSocketP2P</a>
	 */
	public synchronized boolean startHosting(int minecraftPort) {
		// Calling again while already shared does nothing and reports success.
		if (listenSocket != 0) {
			return true;
		}
		if (!start()) {
			return false;
		}

		InetAddress loopback = InetAddress.getLoopbackAddress();
		// The mod list is captured once here. Mods changed afterwards are not seen until hosting
		// restarts.
		List<ModEntry> mods = localMods();
		// Only mods shared with guests count. For example, 10 mods with 3 client-side ones means
		// asking for 7.
		long needed = mods.stream().filter(ModEntry::sharedWithGuests).count();
		VoiceChat.Port voice =
				VoiceChat.discover(FabricLoader.getInstance().getGameDir());
		LOGGER.info("asking guests for {} mods ({} of mine are client-side and stay mine), voice chat on UDP {} ({})",
				needed, mods.size() - needed, voice.number(), voice.source());

		// The factory builds a fresh HostHandshake per inbound connection. Each admitted guest
		// gets its own loopback socket to the integrated server.
		loop.setInboundHandshake(() -> new HostHandshake(mods, peerSteamId -> {
			Socket toServer = new Socket(loopback, minecraftPort);
			String persona = steam.friendName(peerSteamId);
			// Ties a guest identity to this loopback connection's local port.
			SteamGuests.Guest guest = SteamGuests.register(
					toServer.getLocalPort(), peerSteamId, persona);
			LOGGER.info("guest {} ({}) joining as {} / {}", persona,
					Long.toUnsignedString(peerSteamId), guest.name(), guest.uuid());
			return toServer;
		}, this::admit, voice.number()));

		loop.initRelayNetworkAccess();
		this.listenSocket = loop.createListenSocketP2P(VIRTUAL_PORT);
		// Returns false and sharing() stays false, but the inbound handshake set above remains
		// attached to the loop.
		if (listenSocket == 0) {
			LOGGER.error("could not open a Steam listen socket");
			return false;
		}

		// Published as rich presence so friends can join from Steam.
		String connect = connectString(steam.steamId());
		loop.compute(() -> steam.setRichPresence("connect", connect));

		LOGGER.info("sharing this world over Steam - friends connect to {}{}, or press Join",
				Long.toUnsignedString(steam.steamId()), ADDRESS_SUFFIX);
		return true;
	}

	public synchronized void stopHosting() {
		if (listenSocket == 0) {
			return;
		}
		// listenSocket is reset before rich presence is cleared, so sharing() is already false
		// while the presence is cleared.
		loop.closeListenSocket(listenSocket);
		listenSocket = 0;
		loop.compute(() -> {
			steam.clearRichPresence();
			return null;
		});
		LOGGER.info("stopped sharing over Steam");
	}

	/**
	 * Dial a host's world over Steam and put a loopback address in front of it.
	 *
	 * <p>Returns a port because Minecraft's connect screen only understands TCP.
	 *
	 * @return the local port Minecraft should dial instead
	 */
	public synchronized int openGuestTunnel(long hostSteamId) throws IOException {
		ensureReady();
		List<ModEntry> mods = localMods();
		// Port 0 picks a free ephemeral port; backlog 1 and the loopback address allow only a
		// local single connection.
		ServerSocket entry = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Accepts Minecraft's single connection, then closes the listener.
		Thread.ofPlatform().daemon().name("galtalio-guest-entry").start(() -> {
			// try-with-resources closes the listener after the one accept. The accepted socket
			// stays open and goes to the handshake, or is closed if the tunnel fails.
			Socket local = null;
			try (entry) {
				local = entry.accept();
				int connection = loop.connectP2P(hostSteamId, VIRTUAL_PORT);
				LOGGER.info("dialling {} over Steam as connection {}",
						Long.toUnsignedString(hostSteamId), Integer.toUnsignedString(connection));
				GuestHandshake handshake = new GuestHandshake(mods, local,
						enforceModCheck(),
						plan -> reportMissingMods(plan, hostSteamId),
						() -> {
							LOGGER.info("mod sets match, joining");
							openVoiceTunnel(hostSteamId);
						});
				// Recorded before the handshake begins, so reconnectSession can find the host if
				// the session drops.
				guestSessions.put(handshake.sessionId(), hostSteamId);
				loop.beginHandshake(connection, handshake);
			} catch (IOException | RuntimeException e) {
				LOGGER.error("guest tunnel failed", e);
				if (local != null) {
					try {
						local.close();
					} catch (IOException ignored) {
						// Minecraft sees the connection end either way.
					}
				}
			}
		});
		// The port is known right away. The accept happens later, once Minecraft dials it.
		return entry.getLocalPort();
	}

	/** Starts Steam if it is not running yet. */
	public synchronized boolean connect() {
		return start();
	}

	/** Steam's friend list, fetched through the network loop; empty while Steam is not running. */
	public synchronized List<SteamNative.Friend> friends() {
		return loop == null ? List.of() : loop.compute(steam::friends);
	}

	/**
	 * A friend's name for display. Falls back to the SteamID while Steam has no name for them
	 * yet.
	 */
	public synchronized String nameOf(long steamId) {
		// Without a loop the name is "", which falls back to the SteamID below.
		String name = loop == null ? "" : loop.compute(() -> steam.friendName(steamId));
		return name == null || name.isBlank() || "[unknown]".equals(name)
			? Long.toUnsignedString(steamId)
			: name;
	}

	/**
	 * A friend's avatar, loaded through the network loop.
	 *
	 * @see <a href="https://partner.steamgames.com/doc/api/ISteamFriends#GetLargeFriendAvatar">ISteamFriends::GetLargeFriendAvatar</a>
	 */
	public synchronized Optional<SteamNative.Avatar> avatar(long friendSteamId) {
		return loop == null
			? Optional.empty()
			: loop.compute(() -> steam.avatar(friendSteamId));
	}

	/** Ask Steam to fill in what it does not have yet about a user. */
	public synchronized void requestUserInformation(long friendSteamId) {
		if (loop != null) {
			loop.compute(() -> steam.requestUserInformation(friendSteamId, false));
		}
	}

	/**
	 * Checks whether Steam can be started here. If it is already running, that alone is the
	 * answer; otherwise the places {@link SteamLibrary} looks for the library are examined.
	 */
	public SteamDiagnostics.Report diagnose() {
		// The lock is held only for the check; the filesystem diagnostics run outside it.
		synchronized (this) {
			if (loop != null) {
				return new SteamDiagnostics.Report(List.of(new SteamDiagnostics.Check(
						"Steam", SteamDiagnostics.Status.OK, "already running", "")));
			}
		}
		Path configDirectory = FabricLoader.getInstance().getConfigDir().resolve("galtalio");
		Path gameDirectory = FabricLoader.getInstance().getGameDir();
		return SteamDiagnostics.run(
				SteamLibrary.locate(configDirectory, gameDirectory),
				Path.of("").toAbsolutePath());
	}

	/**
	 * Not synchronized itself; its callers here all hold the instance lock. Returns true
	 * immediately once started.
	 */
	private boolean start() {
		if (loop != null) {
			return true;
		}
		try {
			Path configDirectory = FabricLoader.getInstance().getConfigDir().resolve("galtalio");
			Path gameDirectory = FabricLoader.getInstance().getGameDir();
			SteamLibrary.Provision library = SteamLibrary.provide(configDirectory, gameDirectory);
			if (library.library().isEmpty()) {
				LOGGER.error("no usable steam_api64.dll - cannot share over Steam: {}", library.explanation());
				return false;
			}
			// steam_appid.txt goes in the working directory, with the same id that inGaltalio
			// compares against.
			SteamLibrary.ensureAppIdFile(Path.of("").toAbsolutePath(), SteamNative.TEST_APP_ID);

			SteamNative api = new SteamNative(library.library().get());
			api.init();
			// Assigned only after init() succeeds, so a failed init leaves both fields null.
			this.steam = api;
			this.loop = new SteamNetLoop(api);
			loop.setSessionLostHandler(this::reconnectSession);
			loop.setJoinRequestHandler(this::onInviteAccepted);

			LOGGER.info("Steam started, signed in as {}", api.personaName());
			return true;
		} catch (IOException | RuntimeException e) {
			LOGGER.error("could not start Steam - open the share screen for a diagnosis", e);
			this.steam = null;
			this.loop = null;
			return false;
		}
	}

	/**
	 * Re-dials the host of a lost guest session and resumes it from the number of bytes already
	 * received.
	 */
	private void reconnectSession(long session) {
		// Sessions never registered, such as mod probes and voice tunnels, are ignored.
		Long host = guestSessions.get(session);
		if (host == null) {
			return;
		}
		OptionalLong received = loop.parkedReceivedBytes(session, false);
		// Nothing parked for this session means there is nothing to resume from.
		if (received.isEmpty()) {
			return;
		}
		LOGGER.info("connection lost with {} bytes taken, reconnecting",
				received.getAsLong());
		int connection = loop.connectP2P(host, VIRTUAL_PORT);
		loop.beginHandshake(connection,
				new ResumeHandshake(session, received.getAsLong(),
						reason -> LOGGER.warn("could not pick the session back up: {}", reason)));
	}

	/** Dial the host's voice chat over a connection of its own. */
	private void openVoiceTunnel(long hostSteamId) {
		Thread.ofPlatform().daemon().name("galtalio-voice").start(() -> {
			try {
				// Voice uses its own connection on the same virtual port, separate from the game
				// session.
				int connection = loop.connectP2P(hostSteamId, VIRTUAL_PORT);
				loop.beginHandshake(connection, new VoiceHandshake(
						port -> LOGGER.info("voice chat tunnelled on UDP {}", port),
						reason -> LOGGER.info("no voice chat: {}", reason)));
			} catch (RuntimeException e) {
				LOGGER.warn("could not open a voice tunnel", e);
			}
		});
	}

	/** The mods in the game's mods folder; none if the folder cannot be read. */
	private List<ModEntry> localMods() {
		Path mods = FabricLoader.getInstance().getGameDir().resolve("mods");
		try {
			// An unreadable folder gives an empty list, which the mod comparison then works with.
			return ModScanner.scan(mods);
		} catch (IOException e) {
			LOGGER.error("could not read the mods folder at {}", mods, e);
			return List.of();
		}
	}

}
