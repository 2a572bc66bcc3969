package dev.galtalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The game stand-in started with the mod and the Steam stand-in, as README starts it. */
class GameIT {
    private static final long ALICE = 76561198000000001L;

    @TempDir
    Path dir;

    @Test
    void selfTestFindsEveryMixinTargetAndTheRelay() throws Exception {
        try (GameProcess game = GameProcess.start(dir.resolve("game"), "Alice",
                List.of(GameProcess.steamApi(), "-Dgaltalio.selftest=true", "-Dgaltalio.selftest.exit=true"),
                GameProcess.steamUser(dir.resolve("net"), ALICE, "Alice"))) {
            assertEquals(0, game.exitCode(60));
            String console = game.console();
            assertEquals(5, console.split("self test: mixins applied to ", -1).length - 1, console);
            assertTrue(console.contains("self test: PASSED"), console);
        }
    }

    @Test
    void worldTestSharesTheWorldFromThePauseMenu() throws Exception {
        try (GameProcess game = GameProcess.start(dir.resolve("game"), "Alice",
                List.of(GameProcess.steamApi(), "-Dgaltalio.worldtest=true"),
                GameProcess.steamUser(dir.resolve("net"), ALICE, "Alice"))) {
            assertEquals(0, game.exitCode(90));
            assertTrue(game.console().contains("world test: PASSED - session started"), game.console());
        }
    }
}
