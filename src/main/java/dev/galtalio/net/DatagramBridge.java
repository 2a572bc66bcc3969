package dev.galtalio.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;

/**
 * Datagram counterpart to {@link Bridge}: relays whole packets between a P2P connection and a
 * local UDP {@link DatagramSocket}, without any byte framing — one message in, one datagram out,
 * one datagram in, one message out.
 *
 * <p>Both directions go through fixed-capacity queues; packets that overrun them are dropped and
 * counted rather than buffered without bound.
 */
final class DatagramBridge implements AutoCloseable {

    private static final int QUEUE_CAPACITY = 256;
    private static final int MAX_PACKET_BYTES = 2048;
    private static final long WRITER_POLL_MILLIS = 50;

    /** The P2P connection this bridge relays over. */
    final int connection;
    private final String name;
    private final DatagramSocket socket;
    private final BlockingQueue<byte[]> toSteam = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
    private final BlockingQueue<byte[]> toSocket = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
    private final Thread reader;
    private final Thread writer;

    /** Where inbound datagrams are sent: the target given at construction, or else the first
     * sender heard from. */
    private volatile SocketAddress target;

    private volatile boolean closed;
    private volatile long packetsFromSocket;
    private volatile long packetsToSocket;
    /** Counted by the reader, the writer and the loop thread at once. */
    private final LongAdder dropped = new LongAdder();

    DatagramBridge(final int connection, final DatagramSocket socket, final InetSocketAddress initialTarget, final String name) {
        this.connection = connection;
        this.socket = socket;
        this.target = initialTarget;
        this.name = name;

        this.reader = Thread.ofPlatform().daemon().name("shearth-" + name + "-udp-reader").start(this::pumpSocketToQueue);
        this.writer = Thread.ofPlatform().daemon().name("shearth-" + name + "-udp-writer").start(this::pumpQueueToSocket);
    }

    private void pumpSocketToQueue() {
        // One buffer is reused for every receive, so each packet is copied out at its real length.
        // A datagram longer than 2048 bytes is truncated by receive.
        byte[] buf = new byte[MAX_PACKET_BYTES];
        while (!closed) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                // The first sender heard from becomes the target and is never replaced afterwards.
                // A target given at construction is never overridden.
                if (target == null) {
                    target = packet.getSocketAddress();
                }
                // Never blocks the receive loop: a packet that finds the queue full is counted as
                // dropped, yet still counts in packetsFromSocket.
                if (!toSteam.offer(Arrays.copyOf(packet.getData(), packet.getLength()))) {
                    dropped.increment();
                }
                packetsFromSocket++;
            } catch (final IOException ignored) {
                // A receive error while open is ignored and the loop keeps reading.
                if (closed) {
                    return;
                }
            }
        }
    }

    private void pumpQueueToSocket() {
        while (!closed) {
            try {
                byte[] chunk = toSocket.poll(WRITER_POLL_MILLIS, TimeUnit.MILLISECONDS);
                if (chunk == null) {
                    continue;
                }
                // Target is read once, so the null check and the send use the same address.
                final SocketAddress destination = target;
                if (destination == null) {
                    dropped.increment(); // nobody to send it to yet
                    continue;
                }
                socket.send(new DatagramPacket(chunk, chunk.length, destination));
                packetsToSocket++;
            } catch (final IOException ignored) {
                if (closed) {
                    return;
                }
            } catch (final InterruptedException ignored) {
                // Restores the interrupt flag before the writer exits.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Next datagram to relay over the P2P connection, if any. */
    byte[] pollOutbound() {
        return toSteam.poll();
    }

    void offerInbound(final byte[] chunk) {
        if (!toSocket.offer(chunk)) {
            dropped.increment();
        }
    }

    int inboundCapacity() {
        return toSocket.remainingCapacity();
    }

    String describe() {
        return String.format("%s[conn=%s udp in=%d out=%d dropped=%d target=%s]",
                name, Integer.toUnsignedString(connection), packetsFromSocket, packetsToSocket, dropped.sum(), target);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        // Closing the socket unblocks a reader stuck in receive.
        socket.close();
        reader.interrupt();
        writer.interrupt();
    }
}
