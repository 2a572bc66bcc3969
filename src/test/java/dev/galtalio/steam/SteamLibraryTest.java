/*
 * Checks how SteamLibrary judges a DLL by its export names and how provide chooses a library. The
 * galtalio.steamapi property takes precedence; otherwise provide uses a usable copy in the config
 * or game folder, or installs one from an installed Steam game. The property is global, so it is
 * cleared after each test. The install case runs provide through main in a child JVM whose working
 * folder is the temp dir, where the Windows-style Steam path is then found relative to it.
 */
package dev.galtalio.steam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SteamLibraryTest {
    @TempDir
    Path dir;

    @AfterEach
    void clearOverride() {
        System.clearProperty("galtalio.steamapi");
    }

    @Test
    void readsTheExportDirectoryAgainstEachFamily() throws Exception {
        // The SteamUser_v023 export is what gives sdkVersion 23.
        SteamLibrary.Candidate current = SteamLibrary.inspect(PeFile.write(dir.resolve("a.dll"), PeFile.CURRENT));
        assertTrue(current.usable());
        assertEquals(23, current.sdkVersion());

        SteamLibrary.Candidate old = SteamLibrary.inspect(PeFile.write(dir.resolve("b.dll"),
                List.of("SteamAPI_SteamUser_v018", "SteamAPI_SteamFriends_v017")));
        // missing() names each family with no export in its accepted range. SteamFriends v017 is
        // accepted, so it is not listed, and SteamUser v018 is below 19.
        assertEquals(List.of("SteamUser v19..30", "SteamNetworkingUtils v3..10", "SteamNetworkingSockets v6..15",
                "SteamUtils v9..20"), old.missing());

        // A file that starts with "MZ" but has no PE structure is reported unusable rather than
        // throwing.
        Files.writeString(dir.resolve("c.dll"), "MZ not really");
        assertFalse(SteamLibrary.inspect(dir.resolve("c.dll")).usable());
    }

    @Test
    void providesTheOverrideOrAUsableCopyInPlace() throws Exception {
        Path config = dir.resolve("config"), game = dir.resolve("game");
        PeFile.write(game.resolve("steam_api64.dll"), PeFile.CURRENT);
        // Only the game folder has a copy, so provide returns that path.
        assertEquals(Optional.of(game.resolve("steam_api64.dll")), SteamLibrary.provide(config, game).library());

        PeFile.write(config.resolve("steam_api64.dll"), List.of("SteamAPI_SteamUser_v023"));
        // The config copy is too old, so the current copy in the game folder is still chosen.
        assertEquals(Optional.of(game.resolve("steam_api64.dll")), SteamLibrary.provide(config, game).library());

        // The property is followed even when it names no file; provide does not fall back to the
        // game copy.
        System.setProperty("galtalio.steamapi", dir.resolve("absent.so").toString());
        SteamLibrary.Provision missing = SteamLibrary.provide(config, game);
        assertEquals(Optional.empty(), missing.library());
        assertTrue(missing.explanation().endsWith("absent.so, which is not a file"), missing.explanation());
    }

    /** Run in a folder of its own: the Steam root is looked for where Windows has it, relative here. */
    public static void main(String[] args) {
        // args[0] is the config folder and args[1] the game folder, both relative to the working
        // folder. The explanation goes on the line after the library path.
        SteamLibrary.Provision provision = SteamLibrary.provide(Path.of(args[0]), Path.of(args[1]));
        System.out.println(provision.library().orElseThrow() + "\n" + provision.explanation());
    }

    @Test
    void installsTheBestCopyFromAnInstalledGame() throws Exception {
        // Lays out a Steam library under dir, with an old copy in one game and a current copy
        // deeper in another.
        Path common = dir.resolve("C:/Program Files (x86)/Steam/steamapps/common");
        PeFile.write(common.resolve("Old Game/steam_api64.dll"), List.of("SteamAPI_SteamUser_v020"));
        Path best = PeFile.write(common.resolve("New Game/bin/win64/steam_api64.dll"), PeFile.CURRENT);
        // Uses the same java binary and class path as this JVM, with dir as the working folder, so
        // "config" and "game" resolve inside it.
        Process run = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), SteamLibraryTest.class.getName(), "config", "game")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        assertTrue(run.waitFor(30, TimeUnit.SECONDS));
        String[] out = new String(run.getInputStream().readAllBytes()).split("\n");

        // The installed copy lands in the config folder, printed as the relative path it was
        // given.
        assertEquals("config/steam_api64.dll", out[0]);
        assertTrue(out[1].startsWith("installed a working copy from C:/Program Files (x86)/Steam"), out[1]);
        assertTrue(Files.isRegularFile(dir.resolve("config/steam_api64.dll.origin")));
        // Files.mismatch returns -1 for identical contents, so the current copy was taken, not the
        // old one.
        assertEquals(-1, Files.mismatch(best, dir.resolve("config/steam_api64.dll")));
    }
}
