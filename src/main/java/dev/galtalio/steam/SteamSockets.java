package dev.galtalio.steam;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_BOOLEAN;
import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_LONG;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.MemorySegment;
import java.util.ArrayList;
import java.util.List;

/**
 * {@code ISteamNetworkingSockets} through the flat C API: P2P connections addressed by SteamID and
 * virtual port, carried over Steam's relays.
 *
 * <p>Bound the same way as {@link SteamNative} binds its interfaces; every call goes through the
 * interface pointer that {@link SteamNative#sockets()} resolved.
 */
public final class SteamSockets {

    private static final String PREFIX = "SteamAPI_ISteamNetworkingSockets_";

    /** {@code SteamNetworkingIdentity}: type, size, then a 128-byte union holding the SteamID. */
    private static final long IDENTITY_SIZE = 136;
    private static final long IDENTITY_STEAM_ID_OFFSET = 8;
    /** {@code k_ESteamNetworkingIdentityType_SteamID}. */
    private static final int IDENTITY_TYPE_STEAM_ID = 16;

    /** {@code SteamNetConnectionInfo_t}: the remote identity first, the state at 176. */
    private static final long CONNECTION_INFO_SIZE = 696;
    private static final long CONNECTION_INFO_STATE_OFFSET = 176;

    /** {@code SteamNetworkingMessage_t}: {@code void *m_pData} then {@code int m_cbSize}. */
    private static final long MESSAGE_DATA_OFFSET = 0;
    private static final long MESSAGE_SIZE_OFFSET = 8;
    private static final long MESSAGE_HEADER_SIZE = 16;

    private final SteamNative steam;

    public SteamSockets(SteamNative steam) {
        this.steam = steam;
    }

    /** Dials a peer's virtual port; the connection starts out connecting. */
    public int connectP2P(long steamId, int virtualPort) {
        try (Arena tmp = Arena.ofConfined()) {
            MemorySegment identity = tmp.allocate(IDENTITY_SIZE);
            identity.set(JAVA_INT, 0, IDENTITY_TYPE_STEAM_ID);
            identity.set(JAVA_INT, 4, Long.BYTES);
            identity.set(JAVA_LONG, IDENTITY_STEAM_ID_OFFSET, steamId);
            return (int) steam.call(steam.handle(PREFIX + "ConnectP2P",
                            FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, JAVA_INT, JAVA_INT, ADDRESS)),
                    steam.sockets(), identity, virtualPort, 0, MemorySegment.NULL);
        }
    }

    public int createListenSocketP2P(int virtualPort) {
        return (int) steam.call(steam.handle(PREFIX + "CreateListenSocketP2P",
                        FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, JAVA_INT, ADDRESS)),
                steam.sockets(), virtualPort, 0, MemorySegment.NULL);
    }

    public boolean closeListenSocket(int listenSocket) {
        return (boolean) steam.call(steam.handle(PREFIX + "CloseListenSocket",
                        FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS, JAVA_INT)),
                steam.sockets(), listenSocket);
    }

    /** The EResult of accepting an incoming connection; 1 is OK. */
    public int acceptConnection(int connection) {
        return (int) steam.call(steam.handle(PREFIX + "AcceptConnection",
                        FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT)),
                steam.sockets(), connection);
    }

    public boolean closeConnection(int connection, int reason, String debug, boolean linger) {
        try (Arena tmp = Arena.ofConfined()) {
            return (boolean) steam.call(steam.handle(PREFIX + "CloseConnection",
                            FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS, JAVA_INT, JAVA_INT, ADDRESS, JAVA_BOOLEAN)),
                    steam.sockets(), connection, reason, tmp.allocateFrom(debug), linger);
        }
    }

    /** The ESteamNetworkingConnectionState of a connection, or 0 (none) when Steam does not know it. */
    public int connectionState(int connection) {
        try (Arena tmp = Arena.ofConfined()) {
            MemorySegment info = connectionInfo(tmp, connection);
            return info == null ? 0 : info.get(JAVA_INT, CONNECTION_INFO_STATE_OFFSET);
        }
    }

    /** The SteamID on the other end of a connection, or 0 when it is not known. */
    public long peerSteamId(int connection) {
        try (Arena tmp = Arena.ofConfined()) {
            MemorySegment info = connectionInfo(tmp, connection);
            return info == null || info.get(JAVA_INT, 0) != IDENTITY_TYPE_STEAM_ID
                    ? 0L : info.get(JAVA_LONG, IDENTITY_STEAM_ID_OFFSET);
        }
    }

    private MemorySegment connectionInfo(Arena arena, int connection) {
        MemorySegment info = arena.allocate(CONNECTION_INFO_SIZE);
        boolean known = (boolean) steam.call(steam.handle(PREFIX + "GetConnectionInfo",
                        FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS, JAVA_INT, ADDRESS)),
                steam.sockets(), connection, info);
        return known ? info : null;
    }

    /** The EResult of queueing one message; 1 is OK. */
    public int send(int connection, byte[] data, int offset, int length, int flags) {
        try (Arena tmp = Arena.ofConfined()) {
            MemorySegment payload = tmp.allocate(Math.max(length, 1));
            MemorySegment.copy(data, offset, payload, JAVA_BYTE, 0, length);
            return (int) steam.call(steam.handle(PREFIX + "SendMessageToConnection",
                            FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS, JAVA_INT, JAVA_INT, ADDRESS)),
                    steam.sockets(), connection, payload, length, flags, MemorySegment.NULL);
        }
    }

    public int flush(int connection) {
        return (int) steam.call(steam.handle(PREFIX + "FlushMessagesOnConnection",
                        FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT)),
                steam.sockets(), connection);
    }

    /** Up to {@code max} waiting messages, each copied out and then released back to Steam. */
    public List<byte[]> receive(int connection, int max) {
        if (max <= 0) {
            return List.of();
        }
        try (Arena tmp = Arena.ofConfined()) {
            MemorySegment pointers = tmp.allocate(ADDRESS, max);
            int count = (int) steam.call(steam.handle(PREFIX + "ReceiveMessagesOnConnection",
                            FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS, JAVA_INT)),
                    steam.sockets(), connection, pointers, max);
            List<byte[]> messages = new ArrayList<>(Math.max(count, 0));
            for (int i = 0; i < count; i++) {
                MemorySegment message = pointers.getAtIndex(ADDRESS, i).reinterpret(MESSAGE_HEADER_SIZE);
                int size = message.get(JAVA_INT, MESSAGE_SIZE_OFFSET);
                MemorySegment data = message.get(ADDRESS, MESSAGE_DATA_OFFSET).reinterpret(size);
                messages.add(data.toArray(JAVA_BYTE));
                steam.call(steam.handle("SteamAPI_SteamNetworkingMessage_t_Release",
                        FunctionDescriptor.ofVoid(ADDRESS)), message);
            }
            return messages;
        }
    }

    /** Two connected ends of a connection inside this process. */
    public int[] createSocketPair() {
        try (Arena tmp = Arena.ofConfined()) {
            MemorySegment first = tmp.allocate(JAVA_INT);
            MemorySegment second = tmp.allocate(JAVA_INT);
            boolean made = (boolean) steam.call(steam.handle(PREFIX + "CreateSocketPair",
                            FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS, ADDRESS, ADDRESS, JAVA_BOOLEAN, ADDRESS, ADDRESS)),
                    steam.sockets(), first, second, false, MemorySegment.NULL, MemorySegment.NULL);
            if (!made) {
                throw new IllegalStateException("Steam could not make a socket pair");
            }
            return new int[] {first.get(JAVA_INT, 0), second.get(JAVA_INT, 0)};
        }
    }
}
