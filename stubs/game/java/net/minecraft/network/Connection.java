/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A connection between a client and a server. The stand-in's protocol is one line per packet:
 * the client says {@code HELLO <name>}, the server answers {@code LOGIN <name> <uuid>} or
 * {@code DISCONNECT <reason>}, then both sides send {@code CHAT <text>}.
 */
public class Connection {
    private final Socket socket;
    private final BufferedReader in;
    private final PrintWriter out;

    public Connection(Socket socket) throws IOException {
        this.socket = socket;
        this.in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        this.out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
    }

    /** Where the other end connects from. */
    public SocketAddress getRemoteAddress() {
        return socket.getRemoteSocketAddress();
    }

    public synchronized void send(String line) {
        out.println(line);
    }

    /** The next packet, or null once the other end has gone. */
    public String readLine() {
        try {
            return in.readLine();
        } catch (IOException e) {
            return null;
        }
    }

    public void disconnect(String reason) {
        send("DISCONNECT " + reason);
        close();
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Already gone.
        }
    }
}
