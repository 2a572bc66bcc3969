package dev.galtalio.steam;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_BOOLEAN;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_LONG;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.MemorySegment;
import java.lang.invoke.MethodHandle;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Manual callback dispatch.
 *
 * Polls the Steam pipe explicitly and hands the interesting callbacks to the
 * caller. Each {@link JoinRequest} carries the friend's {@code +connect} string.
 */
public final class SteamDispatch {

    /** Connection status changed callback id. */
    public static final int CALLBACK_CONNECTION_STATUS_CHANGED = 1221;
    /** GameRichPresenceJoinRequested_t. */
    public static final int CALLBACK_JOIN_REQUESTED = 337;

    /** sizeof(CallbackMsg_t): HSteamUser + iCallback + pubParam + cubParam + padding. */
    private static final long CALLBACK_MSG_SIZE = 4 + 4 + 8 + 4 + 4;
    /**
     * The int callback id follows the 4-byte HSteamUser; the 8-byte pubParam pointer starts at
     * offset 8. Together with cubParam and padding that makes 24 bytes.
     */
    private static final long CALLBACK_ID_OFFSET = 4;
    private static final long CALLBACK_PARAM_OFFSET = 8;

    /** GameRichPresenceJoinRequested_t: CSteamID m_steamIDFriend, then {@code char m_rgchConnect[256]}. */
    private static final long JOIN_CONNECT_OFFSET = 8;
    private static final long JOIN_CONNECT_LENGTH = 256;

    /**
     * A request from a friend to join their game.
     *
     * @param friendSteamId the SteamID64 of the friend asking
     * @param connect       the {@code +connect} string
     */
    public record JoinRequest(long friendSteamId, String connect) {
    }

    private final SteamNative steam;
    private final int pipe;

    public SteamDispatch(SteamNative steam) {
        this.steam = steam;
        // Manual dispatch is switched on once, here, before the pipe is fetched and before any
        // pump.
        steam.call(steam.handle("SteamAPI_ManualDispatch_Init", FunctionDescriptor.ofVoid()));
        this.pipe = (int) steam.call(steam.handle("SteamAPI_GetHSteamPipe",
                FunctionDescriptor.of(JAVA_INT)));
        // A pipe of 0 is rejected so pump never runs against no pipe.
        if (pipe == 0) {
            throw new IllegalStateException("SteamAPI_GetHSteamPipe returned no pipe");
        }
    }

    /**
     * Pumps pending callbacks and delivers the interesting ones.
     *
     * @param onConnectionStatusChanged receives the first int of each connection-status
     *                                  payload, invoked synchronously
     * @param onJoinRequested received join requests, invoked synchronously
     */
    public void pump(IntConsumer onConnectionStatusChanged, Consumer<JoinRequest> onJoinRequested) {
        MethodHandle runFrame = steam.handle("SteamAPI_ManualDispatch_RunFrame",
                FunctionDescriptor.ofVoid(JAVA_INT));
        MethodHandle nextCallback = steam.handle("SteamAPI_ManualDispatch_GetNextCallback",
                FunctionDescriptor.of(JAVA_BOOLEAN, JAVA_INT, ADDRESS));
        MethodHandle freeCallback = steam.handle("SteamAPI_ManualDispatch_FreeLastCallback",
                FunctionDescriptor.ofVoid(JAVA_INT));

        // RunFrame runs before the queue is drained.
        steam.call(runFrame, pipe);

        // The confined arena frees the message buffer when pump returns. All handlers run on this
        // same thread.
        try (Arena tmp = Arena.ofConfined()) {
            MemorySegment message = tmp.allocate(CALLBACK_MSG_SIZE);
            // Each call overwrites the same 24-byte buffer, so every field is read before the next
            // call.
            while ((boolean) steam.call(nextCallback, pipe, message)) {
                try {
                    int id = message.get(JAVA_INT, CALLBACK_ID_OFFSET);
                    MemorySegment payload = message.get(ADDRESS, CALLBACK_PARAM_OFFSET);
                    if (MemorySegment.NULL.equals(payload)) {
                        // continue still goes through the finally block, so this callback is freed
                        // too.
                        continue;
                    }

                    if (id == CALLBACK_CONNECTION_STATUS_CHANGED) {
                        // Only the first int of the payload is read.
                        onConnectionStatusChanged.accept(payload.reinterpret(4).get(JAVA_INT, 0));
                    } else if (id == CALLBACK_JOIN_REQUESTED) {
                        // 8 + 256 = 264 bytes. getString stops at the first NUL and never reads
                        // past this bound.
                        MemorySegment request = payload.reinterpret(JOIN_CONNECT_OFFSET + JOIN_CONNECT_LENGTH);
                        // Both fields are copied into Java values here, so the request stays valid
                        // after FreeLastCallback.
                        onJoinRequested.accept(new JoinRequest(
                                request.get(JAVA_LONG, 0),
                                request.getString(JOIN_CONNECT_OFFSET)));
                    }
                } finally {
                    // Free every callback taken, handled or not.
                    steam.call(freeCallback, pipe);
                }
            }
        }
    }
}
