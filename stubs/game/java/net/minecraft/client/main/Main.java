/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The game: runs the mods' {@code main} then {@code client} entrypoints, opens the title screen
 * and ticks the client 20 times a second until it stops. Lines typed on standard input stand in
 * for mouse and keyboard (see {@link Controls}).
 */
public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    private Main() {}

    public static void main(String[] args) throws IOException {
        Path gameDir = Path.of(option(args, "--gameDir", ".")).toAbsolutePath().normalize();
        String username = option(args, "--username", "Player");
        FabricLoader.start(gameDir);
        Minecraft minecraft = new Minecraft(gameDir.toFile(), username);
        LOGGER.info("Setting user: {}, game folder {}", username, gameDir);

        // Runs the mods' entrypoints itself, main before client, from each fabric.mod.json on the
        // class path; in the game, Fabric Loader does this.
        List<JsonObject> mods = mods();
        for (String entrypoint : entrypoints(mods, "main")) {
            ((ModInitializer) create(entrypoint)).onInitialize();
        }
        for (String entrypoint : entrypoints(mods, "client")) {
            ((ClientModInitializer) create(entrypoint)).onInitializeClient();
        }

        minecraft.gui.setScreen(new TitleScreen());
        Controls.start(minecraft);
        long next = System.nanoTime();
        // Only ticks, 20 times a second, and draws nothing; the game's loop renders frames as fast
        // as allowed and runs ticks between them.
        while (minecraft.isRunning()) {
            minecraft.tick();
            next += TICK_NANOS;
            LockSupport.parkNanos(next - System.nanoTime());
        }
        LOGGER.info("Stopping!");
        minecraft.disconnect();
        System.exit(0);
    }

    private static String option(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) return args[i + 1];
        }
        return fallback;
    }

    /** Each loaded mod's {@code fabric.mod.json}. */
    private static List<JsonObject> mods() throws IOException {
        List<JsonObject> mods = new ArrayList<>();
        for (URL metadata : Collections.list(Main.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(metadata.openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(reader).getAsJsonObject());
            }
        }
        return mods;
    }

    private static List<String> entrypoints(List<JsonObject> mods, String kind) {
        List<String> classes = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints != null && entrypoints.has(kind)) {
                for (JsonElement entrypoint : entrypoints.getAsJsonArray(kind)) {
                    // Each entry must be a plain class-name string; Fabric also allows objects
                    // with an adapter and a value, which getAsString rejects here.
                    classes.add(entrypoint.getAsString());
                }
            }
        }
        return classes;
    }

    private static Object create(String className) {
        try {
            return Class.forName(className, true, Main.class.getClassLoader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("could not create entrypoint " + className, e);
        }
    }
}
