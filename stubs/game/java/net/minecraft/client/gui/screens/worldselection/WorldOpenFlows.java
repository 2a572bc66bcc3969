/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldOptions;

/**
 * Makes and opens singleplayer worlds. A world is a folder under {@code saves/} holding
 * {@code level.properties}: its name, game mode, commands, seed and dimensions.
 */
public class WorldOpenFlows {
    private static final String LEVEL_FILE = "level.properties";

    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void createFreshLevel(String levelId, LevelSettings settings, WorldOptions options,
                                 Supplier<List<String>> dimensions, Screen parent) {
        // Saves the world as a plain properties file; the game keeps a world's data as NBT in
        // level.dat through its level storage.
        Properties level = new Properties();
        level.setProperty("name", settings.levelName());
        level.setProperty("gameType", settings.gameType().name());
        level.setProperty("allowCommands", Boolean.toString(settings.allowCommands()));
        level.setProperty("seed", Long.toString(options.seed()));
        level.setProperty("dimensions", String.join(",", dimensions.get()));
        Path folder = folder(levelId);
        try {
            Files.createDirectories(folder);
            try (Writer out = Files.newBufferedWriter(folder.resolve(LEVEL_FILE))) {
                level.store(out, "level");
            }
        } catch (IOException e) {
            minecraft.gui.setScreen(parent);
            return;
        }
        open(levelId, level);
    }

    /** Opens a world that exists, or runs {@code onCancel} when it cannot be read. */
    public void openWorld(String levelId, Runnable onCancel) {
        Properties level = new Properties();
        try (Reader in = Files.newBufferedReader(folder(levelId).resolve(LEVEL_FILE))) {
            level.load(in);
        } catch (IOException | IllegalArgumentException e) {
            onCancel.run();
            return;
        }
        open(levelId, level);
    }

    private void open(String levelId, Properties level) {
        minecraft.startSingleplayer(level.getProperty("name", levelId),
                GameType.valueOf(level.getProperty("gameType", GameType.SURVIVAL.name())),
                Boolean.parseBoolean(level.getProperty("allowCommands")));
    }

    private Path folder(String levelId) {
        return minecraft.gameDirectory.toPath().resolve("saves").resolve(levelId);
    }
}
