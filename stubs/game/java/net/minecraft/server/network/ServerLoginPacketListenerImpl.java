/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.PlayerList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logs in one connection: who it is, and whether there is room for it. */
public class ServerLoginPacketListenerImpl {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private final MinecraftServer server;
    private final Connection connection;

    public ServerLoginPacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
    }

    /** The client said its name; an offline server makes its profile from that name alone. */
    public void handleHello(String name) {
        startClientVerification(new GameProfile(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
    }

    public void startClientVerification(GameProfile profile) {
        LOGGER.info("UUID of player {} is {}", profile.name(), profile.id());
        PlayerList players = server.getPlayerList();
        if (players.getPlayerCount() >= players.getMaxPlayers()) {
            connection.disconnect("The server is full!");
            return;
        }
        players.placeNewPlayer(connection, profile);
    }
}
