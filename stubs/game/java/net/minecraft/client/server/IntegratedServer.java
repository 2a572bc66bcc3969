/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.client.server;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Consumer;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;
import net.minecraft.world.level.GameType;

/** The server behind a singleplayer world, which can be opened to other players on a TCP port. */
public class IntegratedServer extends MinecraftServer {
    public static final int MAX_PLAYERS = 8;

    private GameType gameTypeForOtherPlayers;
    private boolean commandsForOtherPlayers;
    private volatile ServerSocket listener;
    private int port = -1;

    public IntegratedServer(GameProfile host, GameType gameType, boolean allowCommands, Consumer<Component> hostChat) {
        super(host, MAX_PLAYERS, hostChat);
        this.gameTypeForOtherPlayers = gameType;
        this.commandsForOtherPlayers = allowCommands;
    }

    public GameType getGameTypeForOtherPlayers() {
        return gameTypeForOtherPlayers;
    }

    public void setGameTypeForOtherPlayers(GameType gameType) {
        this.gameTypeForOtherPlayers = gameType;
    }

    public boolean commandsAllowedForOtherPlayers() {
        return commandsForOtherPlayers;
    }

    public void setCommandsAllowedForOtherPlayers(boolean allowed) {
        this.commandsForOtherPlayers = allowed;
    }

    public boolean isPublished() {
        return listener != null;
    }

    public int getPort() {
        return port;
    }

    public boolean publishServer(MultiplayerScope scope, GameType gameType, boolean allowCommands, int port) {
        setGameTypeForOtherPlayers(gameType);
        setCommandsAllowedForOtherPlayers(allowCommands);
        return listen(scope, port);
    }

    public boolean publishServer(MultiplayerScope scope, int port) {
        return listen(scope, port);
    }

    /** Closes the port; players already in stay. */
    public boolean unpublishServer() {
        ServerSocket open = listener;
        if (open == null) return false;
        listener = null;
        port = -1;
        try {
            open.close();
        } catch (IOException ignored) {
            // Closed either way.
        }
        return true;
    }

    private boolean listen(MultiplayerScope scope, int port) {
        if (scope == MultiplayerScope.OFF || listener != null) return false;
        ServerSocket open;
        try {
            open = new ServerSocket(port);
        } catch (IOException e) {
            return false;
        }
        this.listener = open;
        this.port = open.getLocalPort();
        // Each accepted socket gets a daemon thread of its own and speaks the one-line-per-packet
        // protocol of this stub's Connection. The game instead serves joining players through
        // Netty channels.
        Thread.ofPlatform().daemon().name("Server listener").start(() -> accept(open));
        getPlayerList().broadcastSystemMessage(Component.literal("Local game hosted on port " + this.port), false);
        return true;
    }

    private void accept(ServerSocket open) {
        while (!open.isClosed()) {
            try {
                Socket socket = open.accept();
                Thread.ofPlatform().daemon().name("Login").start(() -> login(socket));
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void login(Socket socket) {
        try {
            Connection connection = new Connection(socket);
            String hello = connection.readLine();
            if (hello == null || !hello.startsWith("HELLO ")) {
                connection.close();
                return;
            }
            new ServerLoginPacketListenerImpl(this, connection).handleHello(hello.substring("HELLO ".length()).trim());
        } catch (IOException e) {
            // The client went away before it said who it is.
        }
    }

    @Override
    public void halt() {
        unpublishServer();
        super.halt();
    }
}
