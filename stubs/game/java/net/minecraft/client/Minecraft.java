/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

/**
 * The client: what is on screen, the world it is in, and the tasks run on its thread each tick.
 * There is one per process.
 */
public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Gui gui;
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final GameRenderer gameRenderer = new GameRenderer();
    public volatile ClientLevel level;
    public volatile LocalPlayer player;

    private final String username;
    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile IntegratedServer singleplayerServer;
    private volatile Connection connection;
    private volatile boolean running = true;

    public Minecraft(File gameDirectory, String username) {
        this.gameDirectory = gameDirectory;
        this.username = username;
        this.gui = new Gui(this);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public String username() {
        return username;
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this);
    }

    /** Runs a task on the client thread, at the start of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public boolean isRunning() {
        return running;
    }

    /** Ends the game once the current tick is over. */
    public void stop() {
        running = false;
    }

    /** One client tick: queued tasks, the screen's tick, the end-of-tick handlers, then a frame. */
    public void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        Screen screen = gui.screen();
        if (screen != null) {
            screen.tick();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        render();
    }

    /**
     * Draws the current screen into the main render target, as text, and hands back what was
     * drawn: its widgets are what a click can reach.
     */
    public GuiGraphicsExtractor render() {
        Screen screen = gui.screen();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        String heading;
        if (screen != null) {
            screen.extractRenderState(graphics, -1, -1, 0f);
            heading = "== " + screen.getTitle().getString() + " ==";
        } else {
            heading = level == null ? "== (nothing) ==" : "== in " + level.name() + " ==";
        }
        gameRenderer.mainRenderTarget().store(heading + "\n" + graphics.describe());
        return graphics;
    }

    /** Enters a singleplayer world on its own integrated server. */
    public void startSingleplayer(String levelName, GameType gameType, boolean allowCommands) {
        GameProfile me = new GameProfile(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8)), username);
        singleplayerServer = new IntegratedServer(me, gameType, allowCommands, gui::addMessage);
        level = new ClientLevel(levelName);
        player = new LocalPlayer();
        gui.setScreen(null);
    }

    /** Enters a server's world over a logged-in connection, and shows its chat until it ends. */
    public void joinServer(Connection connection, String name) {
        this.connection = connection;
        level = new ClientLevel(name);
        player = new LocalPlayer();
        gui.setScreen(null);
        Thread.ofPlatform().daemon().name("Client connection").start(() -> {
            String line;
            while ((line = connection.readLine()) != null) {
                if (line.startsWith("CHAT ")) {
                    gui.addMessage(Component.literal(line.substring("CHAT ".length())));
                }
            }
            execute(() -> {
                if (this.connection == connection) {
                    this.connection = null;
                    level = null;
                    player = null;
                    gui.setScreen(null);
                    gui.addMessage(Component.literal("Disconnected from " + name));
                }
            });
        });
    }

    /** Says something: to the server when connected to one, else in this world's chat. */
    public void chat(String text) {
        Connection remote = connection;
        if (remote != null) {
            remote.send("CHAT " + text);
        } else if (singleplayerServer != null) {
            singleplayerServer.getPlayerList().broadcastChat(singleplayerServer.getPlayerList().host(), text);
        }
    }

    /** Leaves the world: the server's connection, or this world's integrated server. */
    public void disconnect() {
        Connection remote = connection;
        connection = null;
        if (remote != null) {
            remote.close();
        }
        IntegratedServer server = singleplayerServer;
        singleplayerServer = null;
        if (server != null) {
            server.halt();
        }
        level = null;
        player = null;
    }
}
