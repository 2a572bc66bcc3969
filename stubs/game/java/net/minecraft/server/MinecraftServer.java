/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.players.PlayerList;

/** A running world: its players, its commands, and a thread of its own that tasks run on. */
public abstract class MinecraftServer {
    /** Who else may join a world. */
    public enum MultiplayerScope { OFF, LAN }

    /** Time, weather and game rules, as commands set them. */
    protected final Map<String, String> worldState = new ConcurrentHashMap<>();
    private final PlayerList playerList;
    private final Commands commands = new Commands(worldState);
    private final Consumer<Component> hostChat;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task ->
            Thread.ofPlatform().daemon().name("Server thread").unstarted(task));

    protected MinecraftServer(GameProfile host, int maxPlayers, Consumer<Component> hostChat) {
        this.hostChat = hostChat;
        this.playerList = new PlayerList(host, maxPlayers, hostChat);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    /** Commands run as the server itself answer in the host's chat. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(hostChat);
    }

    public void execute(Runnable task) {
        thread.execute(task);
    }

    public void halt() {
        playerList.removeAll();
        thread.shutdown();
    }
}
