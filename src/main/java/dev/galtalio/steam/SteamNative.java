package dev.galtalio.steam;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binds to Steam's own user session ({@code steam_api64.dll}) through the flat C API.
 *
 * <p>Exposes the local user, the friends list, rich presence, avatars and relay
 * networking ({@code ISteamNetworkingUtils} / {@code ISteamNetworkingSockets}).
 *
 * <p>The DLL is external, so every entry point is probed rather than assumed:
 * interface versions are resolved by decrementing from the newest known one.
 */
public final class SteamNative implements AutoCloseable {

    /** Steam's test app id; connect strings are only read from friends playing it. */
    public static final int TEST_APP_ID = 480;

    /** {@code EFriendFlags.k_EFriendFlagImmediate}. */
    private static final int FRIEND_FLAG_IMMEDIATE = 0x04;

    /** {@code EFriendRelationship.k_EFriendRelationshipFriend}. */
    private static final int RELATIONSHIP_FRIEND = 3;

    // EPersonaState.
    public static final int PERSONA_OFFLINE = 0;
    public static final int PERSONA_ONLINE = 1;

    /**
     * {@code FriendGameInfo_t}: a 64-bit game id, then {@code uint32 m_unGameIP;
     * uint16 m_usGamePort; uint16 m_usQueryPort; CSteamID m_steamIDLobby}.
     */
    private static final long FRIEND_GAME_INFO_SIZE = 8 + 4 + 2 + 2 + 8;

    /** Low 24 bits of a GameID hold the appId. */
    private static final long APP_ID_MASK = 0xFFFFFFL;

    /** Refuses sizes that cannot be an avatar before sizing a Java buffer. */
    private static final long MAX_AVATAR_PIXELS = 1024L * 1024L;

    /**
     * {@code ESteamNetworkingAvailability} — signed; values below 0 are
     * failure states.
     */
    public static final int AVAIL_CANNOT_TRY = -102;
    public static final int AVAIL_FAILED = -101;
    public static final int AVAIL_PREVIOUSLY = -100;
    public static final int AVAIL_RETRYING = -10;
    public static final int AVAIL_NEVER_TRIED = 1;
    public static final int AVAIL_WAITING = 2;
    public static final int AVAIL_ATTEMPTING = 3;
    public static final int AVAIL_CURRENT = 100;

    /** Buffer size for {@code SteamRelayNetworkStatus_t} and the offset of its debug message. */
    private static final long RELAY_STATUS_SIZE = 272L;
    private static final long RELAY_STATUS_MSG_OFFSET = 16;
    private static final long STEAM_ERR_MSG_SIZE = 1024;

    /** Success result of {@code SteamAPI_InitFlat}. */
    private static final int INIT_RESULT_OK = 0;

    /**
     * This arena owns the loaded library. It is shared, so close() may run on a thread other than
     * the one that created this object.
     */
    private final Arena arena = Arena.ofShared();
    private final Linker linker = Linker.nativeLinker();
    private final SymbolLookup lib;
    /** Downcall handles, cached by symbol name. */
    private final Map<String, MethodHandle> handles = new ConcurrentHashMap<>();
    /** Label → export that actually resolved, per required interface. */
    private final Map<String, String> resolvedInterfaces = new LinkedHashMap<>();

    /**
     * These stay null until init() succeeds, so every accessor that passes one of them needs
     * init() first.
     */
    private MemorySegment iUser, iFriends, iNetworkingUtils, iSteamUtils, iSockets;
    private boolean initialised;
    private InitOutcome lastInit;

    public SteamNative(Path steamApiDll) {
        // Failing here gives a clear message instead of a later library-load error.
        if (!Files.isRegularFile(steamApiDll)) {
            throw new IllegalArgumentException("steam_api64.dll not found at " + steamApiDll);
        }
        this.lib = SymbolLookup.libraryLookup(steamApiDll.toAbsolutePath(), arena);
    }

    /** What starting the Steam API returned. */
    public record InitOutcome(boolean ok, int code, String message) {
        /** {@code k_ESteamAPIInitResult_NoSteamClient}. */
        public static final int NO_STEAM_CLIENT = 2;
        /** {@code k_ESteamAPIInitResult_VersionMismatch}. */
        public static final int VERSION_MISMATCH = 3;

        /** Human-readable reason for the outcome. */
        public String reason() {
            return switch (code) {
                case INIT_RESULT_OK -> "started";
                case 1 -> "Steam refused to start the API";
                case VERSION_MISMATCH -> "the Steam client is older than this Steam library";
                case NO_STEAM_CLIENT -> "no running Steam client could be reached";
                // Codes without their own case fall back to Steam's message, or to a fixed text
                // when the message is blank.
                default -> message.isBlank() ? "start failed" : message;
            };
        }
    }

    /**
     * This is empty until init() has been called at least once.
     */
    public Optional<InitOutcome> lastInit() {
        return Optional.ofNullable(lastInit);
    }

    /**
     * Starts the API against an already-running Steam client and resolves the
     * interfaces used here.
     *
     * <p>Uses the flat entry point when it exists, since it reports a reason
     * for a failure; the older {@code SteamAPI_Init()} only returns false.
     */
    public void init() {
        // The outcome is stored before throwing, so callers can read lastInit() to see why the
        // start failed.
        lastInit = startApi();
        if (!lastInit.ok()) {
            throw new IllegalStateException(lastInit.message());
        }
        // This is set before the interfaces are resolved, so close() still calls SteamAPI_Shutdown
        // if one of the resolveInterface calls below throws.
        initialised = true;
        iUser = resolveInterface(SteamLibrary.USER);
        iFriends = resolveInterface(SteamLibrary.FRIENDS);
        iNetworkingUtils = resolveInterface(SteamLibrary.NETWORKING_UTILS);
        iSockets = resolveInterface(SteamLibrary.NETWORKING_SOCKETS);
        iSteamUtils = resolveInterface(SteamLibrary.UTILS);
    }

    private InitOutcome startApi() {
        if (exports("SteamAPI_InitFlat")) {
            try (Arena tmp = Arena.ofConfined()) {
                MemorySegment error = tmp.allocate(STEAM_ERR_MSG_SIZE);
                int result = (int) call(handle("SteamAPI_InitFlat",
                        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS)), error);
                // The error buffer is read as a C string whether or not the call succeeded. The
                // String is copied out before the temporary arena frees the buffer.
                return new InitOutcome(result == INIT_RESULT_OK, result, error.getString(0));
            }
        }
        // Pre-flat SDK revisions: no reason is available, only success/failure.
        boolean ok = (boolean) call(handle("SteamAPI_Init", FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN)));
        // -1 matches no case in reason(), so the default branch applies and returns this non-blank
        // message.
        return new InitOutcome(ok, ok ? INIT_RESULT_OK : -1, ok ? "started" : "SteamAPI_Init returned false");
    }

    /** Whether the loaded library exports the given C function. */
    public boolean exports(String symbol) {
        return lib.find(symbol).isPresent();
    }

    /** Which export backs each interface. */
    public Map<String, String> resolvedInterfaces() {
        // This is an unmodifiable snapshot, so later resolutions do not show through it.
        return Map.copyOf(resolvedInterfaces);
    }

    /** Drives Steam's callbacks. */
    public void runCallbacks() {
        call(handle("SteamAPI_RunCallbacks", FunctionDescriptor.ofVoid()));
    }

    public long steamId() {
        return (long) call(handle("SteamAPI_ISteamUser_GetSteamID",
                FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)), iUser);
    }

    public String personaName() {
        return cstr((MemorySegment) call(handle("SteamAPI_ISteamFriends_GetPersonaName",
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)), iFriends));
    }

    /** A friend as the local client reports them. */
    public record Friend(long steamId, String name, int personaState,
                         long playingAppId, String connect) {
        /** Whether the friend's persona state is anything but offline. */
        public boolean online() {
            // Every nonzero persona state counts as online.
            return personaState != PERSONA_OFFLINE;
        }

        /** Whether they are playing any game. */
        public boolean inGame() {
            // playingAppId is 0 when GetFriendGamePlayed reported no game.
            return playingAppId != 0L;
        }

        /** Whether {@code connect} carries anything to join. */
        public boolean hosting() {
            return connect != null && !connect.isBlank();
        }
    }

    public List<Friend> friends() {
        MethodHandle count = handle("SteamAPI_ISteamFriends_GetFriendCount",
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT));
        MethodHandle byIndex = handle("SteamAPI_ISteamFriends_GetFriendByIndex",
                FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT));
        MethodHandle personaName = handle("SteamAPI_ISteamFriends_GetFriendPersonaName",
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG));
        MethodHandle personaState = handle("SteamAPI_ISteamFriends_GetFriendPersonaState",
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG));

        int n = (int) call(count, iFriends, FRIEND_FLAG_IMMEDIATE);
        // A negative count would make the ArrayList constructor throw, so it is clamped to zero.
        // The loop then runs zero times.
        List<Friend> out = new ArrayList<>(Math.max(n, 0));
        for (int i = 0; i < n; i++) {
            long id = (long) call(byIndex, iFriends, i, FRIEND_FLAG_IMMEDIATE);
            long app = playingAppId(id);
            // Only friends in TEST_APP_ID have "connect" read. Every other friend gets "", so
            // hosting() is false for them.
            String connect = app == TEST_APP_ID ? friendRichPresence(id, "connect") : "";
            out.add(new Friend(id,
                    cstr((MemorySegment) call(personaName, iFriends, id)),
                    (int) call(personaState, iFriends, id),
                    app, connect));
        }
        return out;
    }

    /** The appId a friend is playing, or {@code 0} if they are not. */
    private long playingAppId(long friendSteamId) {
        try (Arena tmp = Arena.ofConfined()) {
            MemorySegment info = tmp.allocate(FRIEND_GAME_INFO_SIZE);
            // The info buffer is only meaningful when this returns true, so it is read only on
            // that path.
            boolean playing = (boolean) call(handle("SteamAPI_ISteamFriends_GetFriendGamePlayed",
                            FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG,
                                    ValueLayout.ADDRESS)),
                    iFriends, friendSteamId, info);
            // The game id is the first field of FriendGameInfo_t.
            return playing ? info.get(ValueLayout.JAVA_LONG, 0) & APP_ID_MASK : 0L;
        }
    }

    /** Raw 8-bit RGBA pixels, straight from {@code ISteamUtils}. */
    public record Avatar(int width, int height, byte[] rgba) {
    }

    /** A friend's medium-sized avatar, if the client has one loaded. */
    public Optional<Avatar> avatar(long friendSteamId) {
        int image = (int) call(handle("SteamAPI_ISteamFriends_GetMediumFriendAvatar",
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG)),
                iFriends, friendSteamId);
        // Image handles of zero or below carry no usable image.
        if (image <= 0) {
            // No avatar, or not loaded yet.
            return Optional.empty();
        }
        try (Arena tmp = Arena.ofConfined()) {
            MemorySegment width = tmp.allocate(ValueLayout.JAVA_INT);
            MemorySegment height = tmp.allocate(ValueLayout.JAVA_INT);
            boolean sized = (boolean) call(handle("SteamAPI_ISteamUtils_GetImageSize",
                            FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, ValueLayout.ADDRESS, ValueLayout.JAVA_INT,
                                    ValueLayout.ADDRESS, ValueLayout.ADDRESS)),
                    iSteamUtils, image, width, height);
            int w = width.get(ValueLayout.JAVA_INT, 0);
            int h = height.get(ValueLayout.JAVA_INT, 0);
            // Bound before allocating a buffer of this size.
            if (!sized || w <= 0 || h <= 0 || (long) w * h > MAX_AVATAR_PIXELS) {
                return Optional.empty();
            }
            // This cannot overflow, because the check above caps w * h at 1024 * 1024, giving at
            // most 4,194,304 bytes. For a 64 x 64 avatar this is 64 * 64 * 4 = 16,384 bytes.
            int bytes = w * h * 4;
            MemorySegment pixels = tmp.allocate(bytes);
            boolean read = (boolean) call(handle("SteamAPI_ISteamUtils_GetImageRGBA",
                            FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, ValueLayout.ADDRESS, ValueLayout.JAVA_INT,
                                    ValueLayout.ADDRESS, ValueLayout.JAVA_INT)),
                    iSteamUtils, image, pixels, bytes);
            // The pixels are copied into a Java array here, before the confined arena frees the
            // native buffer.
            return read ? Optional.of(new Avatar(w, h, pixels.toArray(ValueLayout.JAVA_BYTE)))
                    : Optional.empty();
        }
    }

    /** A friend's display name, as the client has it cached. */
    public String friendName(long friendSteamId) {
        return cstr((MemorySegment) call(handle("SteamAPI_ISteamFriends_GetFriendPersonaName",
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG)),
                iFriends, friendSteamId));
    }

    /**
     * Asks the client to fetch a user's information it may not have cached.
     *
     * @param nameOnly {@code true} requests only the name, not the avatar.
     */
    public boolean requestUserInformation(long friendSteamId, boolean nameOnly) {
        return (boolean) call(handle("SteamAPI_ISteamFriends_RequestUserInformation",
                FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG,
                        ValueLayout.JAVA_BOOLEAN)),
                iFriends, friendSteamId, nameOnly);
    }

    /**
     * Sets a rich-presence key. Steam broadcasts these to friends; "connect"
     * carries the join string. Returns false if the client rejected the key.
     */
    public boolean setRichPresence(String key, String value) {
        try (Arena tmp = Arena.ofConfined()) {
            return (boolean) call(handle("SteamAPI_ISteamFriends_SetRichPresence",
                    FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, ValueLayout.ADDRESS, ValueLayout.ADDRESS,
                            ValueLayout.ADDRESS)),
                    iFriends, tmp.allocateFrom(key), tmp.allocateFrom(value));
        }
    }

    /** Whether the local client lists {@code steamId} as a friend. */
    public boolean isFriend(long steamId) {
        return (int) call(handle("SteamAPI_ISteamFriends_GetFriendRelationship",
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG)),
                iFriends, steamId) == RELATIONSHIP_FRIEND;
    }

    /** A friend's rich-presence value, or {@code ""} if unset. */
    public String friendRichPresence(long friendSteamId, String key) {
        try (Arena tmp = Arena.ofConfined()) {
            return cstr((MemorySegment) call(handle("SteamAPI_ISteamFriends_GetFriendRichPresence",
                    FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)),
                    iFriends, friendSteamId, tmp.allocateFrom(key)));
        }
    }

    /** Clears all rich presence. */
    public void clearRichPresence() {
        call(handle("SteamAPI_ISteamFriends_ClearRichPresence",
                        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)), iFriends);
    }

    /** Invites a friend to the local game, handing over {@code connectString}. */
    public boolean inviteToGame(long friendSteamId, String connectString) {
        try (Arena tmp = Arena.ofConfined()) {
            return (boolean) call(handle("SteamAPI_ISteamFriends_InviteUserToGame",
                    FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG,
                            ValueLayout.ADDRESS)),
                    iFriends, friendSteamId, tmp.allocateFrom(connectString));
        }
    }

    // ── relay networking ──────────────────────────────────────────────────

    /** Begins contacting the relay network. */
    public void initRelayNetworkAccess() {
        call(handle("SteamAPI_ISteamNetworkingUtils_InitRelayNetworkAccess",
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)), iNetworkingUtils);
    }

    /** The relay network availability and Steam's debug message. */
    public record RelayStatus(int availability, String debugMessage) {
        public boolean ready() {
            // Only Current counts as ready. Positive in-progress states such as Waiting and
            // Attempting do not, and neither do the negative failure states.
            return availability == AVAIL_CURRENT;
        }

        /** Name of the availability value. */
        public String availabilityName() {
            return switch (availability) {
                case AVAIL_CURRENT -> "Current";
                case AVAIL_ATTEMPTING -> "Attempting";
                case AVAIL_WAITING -> "Waiting";
                case AVAIL_NEVER_TRIED -> "NeverTried";
                case AVAIL_RETRYING -> "Retrying";
                case AVAIL_PREVIOUSLY -> "Previously";
                case AVAIL_FAILED -> "Failed";
                case AVAIL_CANNOT_TRY -> "CannotTry";
                default -> "Unknown(" + availability + ")";
            };
        }
    }

    public RelayStatus relayStatus() {
        try (Arena tmp = Arena.ofConfined()) {
            MemorySegment status = tmp.allocate(RELAY_STATUS_SIZE);
            int avail = (int) call(handle("SteamAPI_ISteamNetworkingUtils_GetRelayNetworkStatus",
                            FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS)),
                    iNetworkingUtils, status);
            // The debug message sits at a fixed offset inside the 272-byte struct. getString stops
            // at the first NUL within the segment bounds.
            return new RelayStatus(avail, status.getString(RELAY_STATUS_MSG_OFFSET));
        }
    }

    /**
     * This raw interface pointer is null before init() and must not be used after close().
     */
    public MemorySegment sockets() {
        return iSockets;
    }

    @Override
    public void close() {
        // SteamAPI_Shutdown is called only after a successful start and at most once. A second
        // close() skips it.
        if (initialised) {
            call(handle("SteamAPI_Shutdown", FunctionDescriptor.ofVoid()));
            initialised = false;
        }
        // Closing the arena unloads the library lookup. Cached handles and the interface pointers
        // must not be used after this.
        arena.close();
    }

    /** Looks up and caches a downcall handle, failing if the library lacks the export. */
    MethodHandle handle(String symbol, FunctionDescriptor descriptor) {
        // The cache is keyed by symbol alone, so the first descriptor registered for a name wins.
        // Every call site naming the same export must pass an identical descriptor, as friends()
        // and friendName() do for GetFriendPersonaName. A missing export throws inside
        // computeIfAbsent, which stores nothing, so every later request fails again the same way.
        return handles.computeIfAbsent(symbol, name -> {
            MemorySegment address = lib.find(name)
                    .orElseThrow(() -> new IllegalStateException("steam_api64.dll exports no " + name));
            return linker.downcallHandle(address, descriptor);
        });
    }

    /**
     * Resolves an interface the client must provide, decrementing from the
     * newest known version so a renumbering client still resolves.
     */
    private MemorySegment resolveInterface(SteamLibrary.Requirement requirement) {
        for (String prefix : requirement.prefixes()) {
            // Prefixes form the outer loop, so any version under an earlier prefix beats every
            // version under a later one. Within a prefix the newest exported version that returns
            // a non-null pointer wins.
            for (int version = requirement.newest(); version >= requirement.oldest(); version--) {
                // The version is zero-padded to three digits: prefix "P" with version 7 gives
                // "P007".
                String symbol = "%s%03d".formatted(prefix, version);
                Optional<MemorySegment> address = lib.find(symbol);
                if (address.isEmpty()) {
                    continue;
                }
                // The downcall is built directly rather than through handle(), so probed symbols
                // never enter the cache. An export that returns NULL is skipped, and probing moves
                // on to the next older version.
                MemorySegment pointer = (MemorySegment) call(linker.downcallHandle(address.get(),
                        FunctionDescriptor.of(ValueLayout.ADDRESS)));
                if (pointer != null && !pointer.equals(MemorySegment.NULL)) {
                    resolvedInterfaces.put(requirement.label(), symbol);
                    return pointer;
                }
            }
        }
        throw new IllegalStateException("no usable interface for " + requirement.describe()
                + " (probed " + String.join(", ", requirement.prefixes()) + ")");
    }

    /**
     * Checked Throwables from the invocation, including argument and descriptor mismatches, are
     * rethrown unchecked with the cause attached.
     */
    Object call(MethodHandle handle, Object... args) {
        try {
            return handle.invokeWithArguments(args);
        } catch (Throwable t) {
            throw new IllegalStateException("native call failed", t);
        }
    }

    /**
     * Reads a NUL-terminated string from a native pointer, or {@code ""} for null.
     * Returned pointers are zero-length segments, so they are reinterpreted as unbounded.
     */
    private static String cstr(MemorySegment segment) {
        if (segment == null || MemorySegment.NULL.equals(segment)) {
            return "";
        }
        // Reading stops at the first NUL with no length check, so this relies on Steam returning a
        // terminated string.
        return segment.reinterpret(Long.MAX_VALUE).getString(0);
    }
}
