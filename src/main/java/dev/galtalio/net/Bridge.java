package dev.galtalio.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Bidirectional byte relay between a P2P connection and a TCP socket.
 *
 * <p>Both directions go through bounded queues: a full outbound queue blocks the socket reader,
 * while inbound data that finds its queue full is dropped and counted. Payloads recorded as sent
 * are kept in a bounded replay log so a session can be resumed on a new connection.
 */
final class Bridge implements AutoCloseable {

    private static final int QUEUE_CAPACITY = 64;
    private static final int READ_CHUNK = 8 * 1024;

    private static final long WRITER_POLL_MILLIS = 50;

    /** Replay history retained per session. */
    private static final long REPLAY_BUFFER_BYTES = 4 * 1024 * 1024;

    static final long NO_SESSION = 0;

    final long sessionId;
    final boolean hostSide;
    private final String name;
    /** The TCP socket this bridge relays to and from. */
    private final Socket socket;
    /** Which P2P connection this session's traffic currently flows over. */
    private volatile int connection;

    private final BlockingQueue<byte[]> toSteam = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
    private final BlockingQueue<byte[]> toSocket = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
    private final Thread reader;
    private final Thread writer;

    /** Payloads recorded as sent, kept for replay after a resume. */
    private final Deque<byte[]> replayLog = new ArrayDeque<>();
    /** Held-back and replayed payloads, sent ahead of fresh socket data. */
    private final Deque<Outgoing> pendingSend = new ArrayDeque<>();

    /** A payload waiting to go out, plus whether it is already in the replay log. */
    record Outgoing(byte[] data, boolean recorded) {}

    private volatile boolean socketFinished;
    private volatile boolean inboundFinished;
    private volatile boolean closed;

    private volatile long bytesFromSocket;
    private volatile long bytesToSocket;
    private volatile long sentBytes;
    private volatile long receivedBytes;
    private volatile long droppedInbound;
    private volatile long replayedBytes;

    /** Stream offset of the oldest payload still in the replay log. */
    private long replayLogStart;
    private long replayLogBytes;

    /** {@code >= 0} once a peer resumed: the offset to replay the log from. */
    private long replayFrom = -1;

    Bridge(final int connection, final Socket socket, final String name) {
        this(connection, socket, name, NO_SESSION, false);
    }

    Bridge(final int connection, final Socket socket, final String name, final long sessionId, final boolean hostSide) {
        this.connection = connection;
        this.name = name;
        this.socket = socket;
        this.sessionId = sessionId;
        this.hostSide = hostSide;

        this.reader = Thread.ofPlatform().daemon().name("shearth-" + name + "-reader").start(this::pumpSocketToQueue);
        this.writer = Thread.ofPlatform().daemon().name("shearth-" + name + "-writer").start(this::pumpQueueToSocket);
    }

    private void pumpSocketToQueue() {
        try {
            final InputStream in = socket.getInputStream();
            final byte[] buf = new byte[READ_CHUNK];
            int n;
            while (!closed && (n = in.read(buf)) >= 0) {
                if (n > 0) {
                    // Counted only after put returns, so bytesFromSocket never includes a chunk
                    // still waiting for queue space.
                    toSteam.put(Arrays.copyOf(buf, n)); // blocks when full: backpressure lives here
                    bytesFromSocket += n;
                }
            }
        } catch (final IOException | InterruptedException ignored) {
            // socket closed or bridge shutting down
        } finally {
            // Set on every exit: EOF, read error, interrupt or close.
            socketFinished = true;
        }
    }

    private void pumpQueueToSocket() {
        try {
            final OutputStream out = socket.getOutputStream();
            while (!closed) {
                byte[] chunk = toSocket.poll(WRITER_POLL_MILLIS, TimeUnit.MILLISECONDS);
                if (chunk == null) {
                    // The writer exits only when the queue is empty and inbound is finished, so
                    // chunks queued before finishInbound still reach the socket.
                    if (inboundFinished) {
                        break;
                    }
                    continue;
                }
                out.write(chunk);
                bytesToSocket += chunk.length;
                // Only flush once the queue drains — under load this collapses many small
                // payloads into a single TCP write, while idle traffic still flushes promptly.
                if (toSocket.isEmpty()) {
                    out.flush();
                }
            }
        } catch (final IOException | InterruptedException ignored) {
            // socket closed or bridge shutting down
        }
    }

    int connection() {
        return connection;
    }

    boolean resumable() {
        // Sessions created without an id (NO_SESSION) can never be resumed.
        return sessionId != NO_SESSION && !closed;
    }

    /** Next payload to send: held-back and replayed payloads first, then fresh socket data. */
    Outgoing nextToSend() {
        Outgoing pending = pendingSend.poll();
        if (pending != null) {
            return pending;
        }
        byte[] fresh = toSteam.poll();
        return fresh == null ? null : new Outgoing(fresh, false);
    }

    /** Puts a payload back at the head, preserving order for the retry. */
    void holdBack(Outgoing chunk) {
        pendingSend.addFirst(chunk);
    }

    boolean outboundEmpty() {
        return toSteam.isEmpty() && pendingSend.isEmpty();
    }

    int inboundCapacity() {
        return toSocket.remainingCapacity();
    }

    void offerInbound(final byte[] chunk) {
        // Never blocks: a chunk that finds the socket queue full is dropped and counted.
        if (toSocket.offer(chunk)) {
            // Dropped chunks are never added to receivedBytes, so it counts only bytes that were
            // queued for the socket.
            receivedBytes += chunk.length;
        } else {
            droppedInbound += chunk.length;
        }
    }

    /** Records a sent payload for a potential resume, evicting the oldest beyond the buffer limit. */
    void recordSent(final byte[] payload) {
        sentBytes += payload.length;
        replayLog.addLast(payload);
        replayLogBytes += payload.length;
        // Evicts from the front until the log fits the 4 MiB budget, but always keeps the newest
        // payload, even one larger than the whole budget. Each eviction advances replayLogStart by
        // the same amount it removes from replayLogBytes, so replayLogStart + replayLogBytes stays
        // equal to sentBytes.
        while (replayLogBytes > REPLAY_BUFFER_BYTES && replayLog.size() > 1) {
            byte[] evicted = replayLog.removeFirst();
            replayLogBytes -= evicted.length;
            replayLogStart += evicted.length;
        }
    }

    long sentBytes() {
        return sentBytes;
    }

    long receivedBytes() {
        return receivedBytes;
    }

    /** Whether this bridge can honour a resume claiming {@code peerReceived} inbound bytes. */
    boolean canReplayFrom(final long peerReceived) {
        // A resume is accepted only if the peer's offset lies in [replayLogStart, sentBytes]. A
        // lower offset points at bytes already evicted, and a higher one claims more than was ever
        // recorded as sent.
        return peerReceived >= replayLogStart && peerReceived <= sentBytes;
    }

    /** Points the bridge at a new connection and schedules a replay from the peer's received offset. */
    void resumeOn(final int newConnection, final long peerReceived) {
        // The replay itself is deferred until queueReplay runs.
        this.connection = newConnection;
        this.replayFrom = peerReceived;
    }

    boolean hasPendingReplay() {
        return replayFrom >= 0;
    }

    /** Queues replay-log bytes the resumed peer hasn't received, ahead of anything else. */
    void queueReplay() {
        final long from = replayFrom;
        // Cleared before the work, so a second call without a new resume does nothing.
        replayFrom = -1;
        if (from < 0) {
            return;
        }
        final List<Outgoing> fragments = new ArrayList<>();
        // Offsets are absolute stream positions, starting at the oldest byte still kept.
        long offset = replayLogStart;
        for (final byte[] chunk : replayLog) {
            final long end = offset + chunk.length;
            if (end > from) {
                // The first chunk that crosses the offset is trimmed. With replayLogStart 100, a
                // 50-byte chunk at 100..150 and from = 120, skip is 20 and 30 bytes are replayed.
                // Later chunks get skip 0, and since end > from, skip is always below
                // chunk.length, which keeps the int cast in range.
                final int skip = (int) Math.max(0, from - offset);
                // A whole chunk is queued as the same array, with no copy.
                final byte[] slice = skip == 0 ? chunk : Arrays.copyOfRange(chunk, skip, chunk.length);
                replayedBytes += slice.length;
                fragments.add(new Outgoing(slice, true));
            }
            offset = end;
        }
        // Pushed in reverse with addFirst, so the replay keeps log order and goes out ahead of any
        // held-back or fresh payloads.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            pendingSend.addFirst(fragments.get(i));
        }
    }

    boolean socketFinished() {
        return socketFinished;
    }

    /** Signal that no more inbound data will arrive, so the writer can drain and exit. */
    void finishInbound() {
        inboundFinished = true;
    }

    String describe() {
        return String.format(
                "%s[conn=%s session=%d socket->steam=%d queued=%d | steam->socket=%d queued=%d | sent=%d received=%d replayed=%d droppedIn=%d eof=%s closed=%s]",
                name, Integer.toUnsignedString(connection), sessionId, bytesFromSocket, toSteam.size(),
                bytesToSocket, toSocket.size(), sentBytes, receivedBytes, replayedBytes, droppedInbound,
                socketFinished, closed);
    }

    @Override
    public void close() {
        // Once closed is set, a later call returns at once.
        if (closed) {
            return;
        }
        // Sets both flags so both pump loops stop. Closing the socket unblocks a pending read, and
        // the interrupts unblock a pending put or poll.
        closed = true;
        inboundFinished = true;
        try {
            socket.close();
        } catch (final IOException ignored) {
        }
        reader.interrupt();
        writer.interrupt();
    }
}
