/* Stand-in for the game (see README): not Mojang's or Fabric's code, only what Galtalio calls. */
package net.fabricmc.loader.api;

import java.nio.file.Path;

/** Where the game runs: the game folder, and its config folder inside it. */
public final class FabricLoader {
    private static volatile FabricLoader instance;

    private final Path gameDir;

    private FabricLoader(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
    }

    /** Set once by the game as it starts; the working directory until then. */
    public static void start(Path gameDir) {
        instance = new FabricLoader(gameDir);
    }

    public static FabricLoader getInstance() {
        if (instance == null) {
            start(Path.of(""));
        }
        return instance;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }
}
