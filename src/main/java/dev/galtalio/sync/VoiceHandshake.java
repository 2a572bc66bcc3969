package dev.galtalio.sync;

import dev.galtalio.net.Handshake;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Guest side of the voice connection. On open it asks the host for voice with message 8; the
 * host answers with message 8 carrying its Simple Voice Chat UDP port as a decimal payload.
 * The guest binds the same UDP port on the loopback address and bridges it through this
 * connection.
 */
public final class VoiceHandshake implements Handshake {

    private final IntConsumer onOpened;
    private final Consumer<String> onFailed;

    /**
     * @param onOpened receives the local UDP port on which Simple Voice Chat should connect
     * @param onFailed receives an explanation for the guest
     */
    public VoiceHandshake(IntConsumer onOpened, Consumer<String> onFailed) {
        this.onOpened = onOpened;
        this.onFailed = onFailed;
    }

    @Override
    public void onOpen(Control control) {
        // The request carries an empty payload; the port arrives only in the host's reply.
        control.send(HandshakeProtocol.message((byte) 8, ""));
    }

    @Override
    public void onMessage(byte[] message, Control control) {
        // Any other opcode ends the connection, because no voice port will follow it.
        if (HandshakeProtocol.opcode(message) != 8) {
            control.close("unexpected reply on the voice connection");
            onFailed.accept("the host did not offer voice chat");
            return;
        }
        int port;
        try {
            // Whitespace around the decimal payload is tolerated; a number outside 1..65535 is no
            // port and reads as malformed.
            port = Integer.parseInt(HandshakeProtocol.payload(message).trim());
            if (port < 1 || port > 65535) {
                throw new NumberFormatException("no UDP port: " + port);
            }
        } catch (NumberFormatException e) {
            control.close("malformed voice port");
            onFailed.accept("the host sent a port we could not read");
            return;
        }
        try {
            // Loopback only, so nothing outside this machine can send to the bridged port; the
            // port number is the same one the host uses.
            DatagramSocket socket =
                    new DatagramSocket(port, InetAddress.getLoopbackAddress());
            control.bridgeDatagramsTo(socket, null);
            // Reported only after the bridge is set up.
            onOpened.accept(port);
        } catch (IOException e) {
            control.close("cannot bind the voice port");
            onFailed.accept("UDP port " + port + " is already in use on this machine");
        }
    }
}
