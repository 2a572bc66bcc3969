/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.client.multiplayer.resolver;

import net.minecraft.util.HttpUtil;

/** A host and port as typed: {@code host}, {@code host:port} or {@code [v6]:port}. */
public record ServerAddress(String host, int port) {
    public static ServerAddress parseString(String text) {
        String trimmed = text.trim();
        int colon = trimmed.lastIndexOf(':');
        boolean bracketed = trimmed.startsWith("[");
        if (colon < 0 || bracketed && colon < trimmed.indexOf(']')) {
            return new ServerAddress(unbracket(trimmed), HttpUtil.DEFAULT_PORT);
        }
        try {
            return new ServerAddress(unbracket(trimmed.substring(0, colon)),
                    Integer.parseInt(trimmed.substring(colon + 1)));
        } catch (NumberFormatException e) {
            return new ServerAddress(unbracket(trimmed), HttpUtil.DEFAULT_PORT);
        }
    }

    private static String unbracket(String host) {
        return host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
