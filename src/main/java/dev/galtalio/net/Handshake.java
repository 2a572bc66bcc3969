package dev.galtalio.net;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.OptionalLong;

/**
 * Protocol a peer runs over a freshly opened P2P connection, before any bridge exists.
 */
public interface Handshake {

    /**
     * Called once when the connection is opened.
     */
    void onOpen(Control control);

    /**
     * Called for each inbound message.
     */
    void onMessage(byte[] data, Control control);

    /**
     * Optional periodic tick; does nothing by default.
     */
    default void onTick(final Control control) {}

    /**
     * What a handshake can do with the connection it is handshaking.
     */
    interface Control {

        /**
         * Sends a payload to the remote peer.
         */
        void send(byte[] data);

        /**
         * Steam ID of the peer this handshake is talking to.
         */
        long peerSteamId();

        /**
         * Bridges the connection to a TCP socket.
         */
        void bridgeTo(Socket socket);

        /**
         * Bridges the connection to a TCP socket as a resumable session; {@code hostSide} names the
         * role this side plays in the session.
         */
        void bridgeTo(Socket socket, long sessionId, boolean hostSide);

        /**
         * Relays datagrams between the connection and a UDP socket. {@code target} pins where
         * inbound datagrams are sent; pass {@code null} to target the first sender heard from.
         */
        void bridgeDatagramsTo(DatagramSocket socket, InetSocketAddress target);

        /**
         * Resumes an earlier session on this connection, given the number of bytes the peer has
         * received; {@code hostSide} names the role this side played in that session.
         */
        OptionalLong resume(long sessionId, long peerReceived, boolean hostSide);

        /**
         * Closes the connection with the given reason.
         */
        void close(String reason);
    }
}
