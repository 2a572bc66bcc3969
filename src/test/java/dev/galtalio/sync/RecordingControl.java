/*
 * Fakes the connection a handshake talks through: each message sent is appended to a list, so a
 * test can pass last() to the other side's handshake. Bridging and closing only record their
 * arguments for later assertions. Datagram bridging throws, and resume always gives an empty
 * result.
 */
package dev.galtalio.sync;

import dev.galtalio.net.Handshake;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;

/** A connection as a handshake sees it, recording what the handshake does with it. */
final class RecordingControl implements Handshake.Control {
    final List<byte[]> sent = new ArrayList<>();
    final long peer;
    Socket bridged;
    long bridgedSession;
    boolean bridgedHostSide;
    String closed;

    RecordingControl(long peer) {
        this.peer = peer;
    }

    /** The last message sent, handed to the other side's handshake. */
    byte[] last() {
        return sent.getLast();
    }

    @Override
    public void send(byte[] data) {
        sent.add(data);
    }

    @Override
    public long peerSteamId() {
        return peer;
    }

    @Override
    public void bridgeTo(Socket socket) {
        // The one-argument bridge is recorded as session 0 with hostSide false, so a test can tell
        // it apart from a host-side bridge.
        bridgeTo(socket, 0, false);
    }

    @Override
    public void bridgeTo(Socket socket, long sessionId, boolean hostSide) {
        bridged = socket;
        bridgedSession = sessionId;
        bridgedHostSide = hostSide;
    }

    @Override
    public void bridgeDatagramsTo(DatagramSocket socket, InetSocketAddress target) {
        throw new UnsupportedOperationException();
    }

    @Override
    public OptionalLong resume(long sessionId, long peerReceived, boolean hostSide) {
        return OptionalLong.empty();
    }

    @Override
    public void close(String reason) {
        closed = reason;
    }
}
