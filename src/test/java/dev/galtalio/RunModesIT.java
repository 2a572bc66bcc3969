/*
 * Launches each of the mod's run modes as its own game process and checks what the game shows in
 * its screenshots or leaves on disk. A system property switches each mode on. Before any test
 * runs, one mod index process starts. It serves alpha.jar from one folder and beta.jar from a
 * CurseForge-only folder. Its port and trust store become proxy options that every game launch
 * inherits. The tests run concurrently, so each game gets its own folder, its own name and its own
 * user id offset, and they do not collide.
 */
package dev.galtalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galtalio.sync.ModSourcesIT;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;

/**
 * The mod's run modes (J12), each in a game stand-in of its own started as README starts it, run
 * side by side; the missing mods modes fetch from the mod index stand-in.
 */
@Execution(ExecutionMode.CONCURRENT)
class RunModesIT {
    /**
     * Host user id for the invite and restart modes. It is always turned into text with
     * Long.toUnsignedString, which is the form the assertions compare against.
     */
    private static final long HOST = 76561198000000001L;

    /**
     * Static, so the mod index and every test share it; each game works under dir/<mode name>.
     */
    @TempDir
    static Path dir;
    /**
     * The mod index process, which stopModIndex destroys once all tests have finished.
     */
    static Process index;
    /**
     * JVM options that every game starts with. They are set once before any test, then copied per
     * run and never changed, so concurrent tests can read them.
     */
    static List<String> proxy;

    @BeforeAll
    static void startModIndex() throws Exception {
        // alpha exists only in index/ and beta only in cf/, so the missing mods mode must use both
        // sources to install 2 of 2.
        ModSourcesIT.jar(dir.resolve("index/alpha.jar"), "alpha", "1.0.0");
        ModSourcesIT.jar(dir.resolve("cf/beta.jar"), "beta", "1.0.0");
        Path log = dir.resolve("modindex.log");
        index = ModSourcesIT.startIndex(log, dir.resolve("index").toString(),
                "--curseforge-only", dir.resolve("cf").toString(),
                "--store", dir.resolve("trust.p12").toString(), "--password", "standin");
        // The port comes from ModSourcesIT.awaitReady on the index and its log. The proxy and
        // trust store options send the game's HTTPS calls to that port.
        proxy = List.of("-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=" + ModSourcesIT.awaitReady(index, log),
                "-Djavax.net.ssl.trustStore=" + dir.resolve("trust.p12"), "-Djavax.net.ssl.trustStorePassword=standin",
                "-Dgaltalio.preview.mods=" + dir.resolve("host-mods"));
        // host-mods, which galtalio.preview.mods names, holds copies of both jars.
        Files.createDirectories(dir.resolve("host-mods"));
        Files.copy(dir.resolve("index/alpha.jar"), dir.resolve("host-mods/alpha.jar"));
        Files.copy(dir.resolve("cf/beta.jar"), dir.resolve("host-mods/beta.jar"));
    }

    @AfterAll
    static void stopModIndex() {
        index.destroy();
    }

    @Test
    void previewShowsTheShareScreen() throws Exception {
        assertTrue(run("preview", 11, "-Dgaltalio.preview=true").contains("== Open to Friends =="));
    }

    @Test
    void steamProblemShowsTheDiagnostics() throws Exception {
        assertTrue(run("steamproblem", 12, "-Dgaltalio.steamproblem=true").contains("Steam library  no steam_api64.dll found"));
    }

    @Test
    void joinCheckChecksModsBeforeJoiningItsOwnWorld() throws Exception {
        // There is no text assertion; the test passes if run sees exit code 0.
        run("joincheck", 13, "-Dgaltalio.joincheck=true");
    }

    @Test
    void inviteTestOpensTheModCheckForTheHost() throws Exception {
        assertTrue(run("invitetest", 14, "-Dgaltalio.invitetest=+connect " + Long.toUnsignedString(HOST) + ".steam")
                .contains("== Checking Mods =="));
    }

    @Test
    void filmstripRecordsAFramePerTick() throws Exception {
        // As with joincheck, passing means only a clean exit within run's wait.
        run("filmstrip", 15, "-Dgaltalio.filmstrip=true");
    }

    @Test
    void missingModsDownloadsFromModrinthAndCurseForge() throws Exception {
        // shots is also used as the failure message, so a miss shows everything the game
        // displayed.
        String shots = run("missingmods", 16, "-Dgaltalio.missingmods=true");
        assertTrue(shots.contains("Installed 2 of 2."), shots);
        // beta.jar is served only from the cf folder, so its presence shows the CurseForge path
        // was used.
        assertTrue(Files.exists(dir.resolve("missingmods/mods/beta.jar")));
    }

    @Test
    void restartTestComesBackAndHeadsToTheHost() throws Exception {
        run("restarttest", 17, "-Dgaltalio.restarttest=true", "-Dgaltalio.missingmods=true",
                "-Dgaltalio.preview.host=" + Long.toUnsignedString(HOST));
        Path marker = dir.resolve("restarttest/galtalio-restarted.txt");
        // The marker is written by the relaunched game, which run does not wait for. The loop
        // therefore polls every 200 ms and fails after 60 s.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60); !Files.exists(marker); Thread.sleep(200)) {
            assertTrue(System.nanoTime() < end, "the relaunched game never reported");
        }
        assertTrue(Files.readString(marker).startsWith("came back and headed to " + Long.toUnsignedString(HOST)));
    }

    /** Runs a game with the options given to a clean exit and returns the text of its screenshots. */
    private static String run(String name, long id, String... options) throws IOException, InterruptedException {
        // Proxy options come first, then the Steam API option, then the mode's own options.
        List<String> javaOptions = new ArrayList<>(proxy);
        javaOptions.add(GameProcess.steamApi());
        javaOptions.addAll(List.of(options));
        Map<String, String> environment = new HashMap<>(
                GameProcess.steamUser(dir.resolve("net"), 76561198000000000L + id, name));
        environment.put("CURSEFORGE_API_KEY", "test-key");
        try (GameProcess game = GameProcess.start(dir.resolve(name), name, javaOptions, environment)) {
            // Passes 120 to exitCode and shows the game's console if the exit code is not 0.
            assertEquals(0, game.exitCode(120), game.console());
            Path shots = dir.resolve(name).resolve("screenshots");
            StringBuilder text = new StringBuilder();
            try (Stream<Path> files = Files.list(shots)) {
                // Sorted by file name so the text order is stable; Files.list gives no order of
                // its own.
                for (Path file : files.sorted().toList()) text.append(Files.readString(file));
            }
            return text.toString();
        }
    }
}
