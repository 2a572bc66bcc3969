/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.util;

import java.io.IOException;
import java.net.ServerSocket;

public final class HttpUtil {
    public static final int DEFAULT_PORT = 25565;

    private HttpUtil() {}

    /** A TCP port nothing listens on right now. */
    public static int getAvailablePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            return DEFAULT_PORT;
        }
    }
}
