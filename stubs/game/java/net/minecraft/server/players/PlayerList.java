/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

/** The players in a world: the host at the keyboard, and everyone connected to it. */
public class PlayerList {
    private final int maxPlayers;
    private final GameProfile host;
    private final Consumer<Component> hostChat;
    private final Map<Connection, GameProfile> remote = new ConcurrentHashMap<>();

    public PlayerList(GameProfile host, int maxPlayers, Consumer<Component> hostChat) {
        this.host = host;
        this.maxPlayers = maxPlayers;
        this.hostChat = hostChat;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public int getPlayerCount() {
        return 1 + remote.size();
    }

    /** Welcomes a logged-in player, then relays its chat until it leaves. */
    public void placeNewPlayer(Connection connection, GameProfile profile) {
        connection.send("LOGIN " + profile.name() + " " + profile.id());
        remote.put(connection, profile);
        broadcastSystemMessage(Component.literal(profile.name() + " joined the game"), false);
        Thread.ofPlatform().daemon().name("Player " + profile.name()).start(() -> {
            String line;
            while ((line = connection.readLine()) != null) {
                if (line.startsWith("CHAT ")) {
                    broadcastChat(profile, line.substring("CHAT ".length()));
                }
            }
            remote.remove(connection);
            broadcastSystemMessage(Component.literal(profile.name() + " left the game"), false);
        });
    }

    public void broadcastChat(GameProfile from, String text) {
        broadcastSystemMessage(Component.literal("<" + from.name() + "> " + text), false);
    }

    /** Shows a message to every player: in the host's chat, and sent to each connection. */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        hostChat.accept(message);
        for (Connection connection : remote.keySet()) {
            connection.send("CHAT " + message.getString());
        }
    }

    public GameProfile host() {
        return host;
    }

    /** Ends every remote player's connection. */
    public void removeAll() {
        remote.keySet().forEach(connection -> connection.disconnect("Server closed"));
        remote.clear();
    }
}
