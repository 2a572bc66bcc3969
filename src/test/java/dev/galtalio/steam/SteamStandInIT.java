/*
 * Starts one or more child JVMs running SteamUser, each with a mode word and arguments, and
 * asserts on what they print. Each user's id, name, friends and network folder come from
 * STEAM_STANDIN_ environment variables, and all users in a test share root/net. A host is awaited
 * on its READY line before a guest starts. finish then waits for the guest's clean exit and
 * returns all its output. After each test, every child is force-killed and the folder deleted.
 */
package dev.galtalio.steam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The mod's Steam paths (SteamSession, SteamNetLoop, the handshakes) against the Steam stand-in:
 * each signed-in user is a JVM of its own running {@link SteamUser}, and a temporary folder is
 * the Steam network they share.
 */
class SteamStandInIT {

    /**
     * Always turned into text through id(), the unsigned decimal form that the children's output
     * uses.
     */
    private static final long ALICE = 76561190000000001L;
    private static final long BOB = 76561190000000002L;
    private static final long EVE = 76561190000000003L;

    /**
     * Every child a test starts, so cleanUp can kill hosts that never exit on their own.
     */
    private final List<Process> children = new ArrayList<>();
    private Path root;

    @BeforeEach
    void createNetwork() throws IOException {
        // A fresh folder per test, so users from one test never see another test's network.
        root = Files.createTempDirectory("gsn");
        // The test fails early unless the net path is shorter than 64 characters.
        assertTrue(root.resolve("net").toString().length() < 64, "the stand-in needs a short folder");
    }

    @AfterEach
    void cleanUp() throws IOException {
        // Children are killed before deletion so none keeps writing into root.
        children.forEach(Process::destroyForcibly);
        try (Stream<Path> files = Files.walk(root)) {
            // Reverse order visits files before their folders, since File.delete removes only
            // empty directories.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    @Test
    void sharedWorldAnswersTheProbeOfItsOwnHost() throws Exception {
        String out = start("Alice", ALICE, List.of(), "self").finish();
        assertTrue(out.contains("DIAG healthy=true"), out);
        assertTrue(out.contains("(SDK 23, "), out); // SteamLibrary.inspect read the PE exports
        assertTrue(out.contains("Alice (" + id(ALICE) + ")"), out);
        assertTrue(out.contains("PROBE ready=true"), out);
    }

    @Test
    void callsAfterTheLoopClosedFailInsteadOfWaiting() throws Exception {
        String out = start("Alice", ALICE, List.of(), "closed").finish();
        assertTrue(out.contains("CLOSED refused: the Steam thread has stopped"), out);
    }

    @Test
    void withoutSettingsTheDiagnosticsFindNoSteamClient() throws Exception {
        // Id 0 sets no STEAM_STANDIN_ variables, so this user has no Steam settings at all.
        String out = start("Nobody", 0, List.of(), "diagnose").finish();
        assertTrue(out.contains("CONNECT false"), out);
        assertTrue(out.contains("no running Steam client could be reached"), out);
    }

    @Test
    void nonFriendIsTurnedAwayWhileFriendsOnly() throws Exception {
        // Eve lists Alice as a friend, but Alice lists only Bob, and the probe is refused.
        start("Alice", ALICE, List.of(BOB), "host", "0").await("READY");
        String out = start("Eve", EVE, List.of(ALICE), "probe", id(ALICE)).finish();
        assertTrue(out.contains("PROBE refused: This world is open to the host's Steam friends only."), out);
    }

    @Test
    void guestTunnelCarriesBytesBothWays() throws Exception {
        // The host's second argument is the byte count it expects, and it matches the guest's.
        Child alice = start("Alice", ALICE, List.of(BOB), "host", "20000");
        alice.await("READY");
        String out = start("Bob", BOB, List.of(ALICE), "tunnel", id(ALICE), "20000").finish();
        assertTrue(out.contains("TUNNEL received 20000 bytes intact"), out);
        // Checks the other direction: the host reports the same count, all on connection 1.
        alice.await("SERVER received 20000 bytes intact on connection 1");
    }

    @Test
    void droppedConnectionResumesWithNoByteLostOrRepeated() throws Exception {
        Child alice = start("Alice", ALICE, List.of(BOB), "host", "300000");
        alice.await("READY");
        // drop cuts the link during the transfer. The exact byte count on both sides, with the
        // host still on connection 1, shows that nothing was lost or repeated.
        String out = start("Bob", BOB, List.of(ALICE), "tunnel", id(ALICE), "300000", "drop").finish();
        assertTrue(out.contains("DROPPED"), out);
        assertTrue(out.contains("connection lost with"), out); // SteamSession re-dialled the host
        assertTrue(out.contains("TUNNEL received 300000 bytes intact"), out);
        alice.await("SERVER received 300000 bytes intact on connection 1");
    }

    @Test
    void friendsPresenceAndInviteAsTheSessionReadsThem() throws Exception {
        // The extra id makes Alice invite Bob, and INVITED is awaited before READY.
        Child alice = start("Alice", ALICE, List.of(BOB), "host", "0", id(BOB));
        alice.await("INVITED true");
        alice.await("READY");
        // Eve is never started, so Bob can know her only by id.
        String out = start("Bob", BOB, List.of(ALICE), "friends", id(ALICE), id(EVE)).finish();
        assertTrue(out.contains("FRIEND Alice online=true app=480 connect=+connect " + id(ALICE) + ".steam"), out);
        assertTrue(out.contains("NAMES Alice " + id(EVE)), out); // a user never seen shows by id
        // 64 × 64 pixels at 4 bytes each gives 16384 bytes.
        assertTrue(out.contains("AVATAR 64x64 16384"), out);
        assertTrue(out.contains("INVITE " + id(ALICE)), out);
    }

    /** Starts a user's JVM in a game folder of its own; id 0 gives it no Steam settings at all. */
    private Child start(String name, long id, List<Long> friends, String... args) throws IOException {
        // Creating root/<name>/mods also creates the game folder, which getParent returns.
        Path game = Files.createDirectories(root.resolve(name).resolve("mods")).getParent();
        // The properties standin.target and standin.steam must be set for the child to find its
        // classes and library. --enable-native-access lets the child call native code without a
        // warning.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--enable-native-access=ALL-UNNAMED",
                "-cp", Path.of(System.getProperty("standin.target"), "classes") + File.pathSeparator
                        + System.getProperty("java.class.path"),
                "-Dgaltalio.steamapi=" + System.getProperty("standin.steam"),
                "-Dgaltalio.voiceport=0",
                SteamUser.class.getName()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(game.toFile()).redirectErrorStream(true);
        Map<String, String> env = builder.environment();
        // Inherited STEAM_STANDIN_ variables are removed first, so id 0 really gives none.
        env.keySet().removeIf(key -> key.startsWith("STEAM_STANDIN_"));
        if (id != 0) {
            env.put("STEAM_STANDIN_ID", id(id));
            env.put("STEAM_STANDIN_NAME", name);
            // Friends are passed as a comma-separated list of unsigned ids; an empty list gives an
            // empty value.
            env.put("STEAM_STANDIN_FRIENDS", friends.stream().map(SteamStandInIT::id).collect(Collectors.joining(",")));
            env.put("STEAM_STANDIN_NET", root.resolve("net").toString());
        }
        Process process = builder.start();
        children.add(process);
        return new Child(process);
    }

    /**
     * Unsigned, so an id with the top bit set prints as a positive number.
     */
    private static String id(long steamId) {
        return Long.toUnsignedString(steamId);
    }

    /** A child JVM and the lines it printed. */
    private static final class Child {
        private final Process process;
        /**
         * Each line is consumed once, so successive await calls move forward through the output.
         */
        private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        /**
         * Every line, for finish and for failure messages. It is a StringBuffer because the reader
         * thread appends while the test thread reads.
         */
        private final StringBuffer all = new StringBuffer();
        private final Thread reader;

        Child(Process process) {
            this.process = process;
            // A daemon thread, so it cannot keep the JVM alive. It ends when the child's output
            // reaches end of stream.
            this.reader = Thread.ofPlatform().daemon().start(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        all.append(line).append('\n');
                        lines.add(line);
                    }
                } catch (IOException ignored) {
                    // the process is gone
                }
            });
        }

        /** Skips lines until one starting with {@code prefix}, for up to 20 seconds. */
        void await(String prefix) throws InterruptedException {
            // One deadline covers the whole wait, so each poll gets only the time that is left.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
            // poll returns null once the remaining time runs out with no line; a time of zero or
            // less returns at once.
            for (String line; (line = lines.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
                if (line.startsWith(prefix)) {
                    return;
                }
            }
            // Lines skipped while searching have left the queue but remain in all, so the message
            // shows them.
            fail("no line \"" + prefix + "\" in:\n" + all);
        }

        /** Waits up to 20 seconds for a clean exit and returns everything printed. */
        String finish() throws InterruptedException {
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                fail("still running after 20 s:\n" + all);
            }
            // Waits for the reader to drain the output, so all is complete before it is checked
            // and returned.
            reader.join(5_000);
            // The message is a supplier, so the text is built only if the exit code is not 0.
            assertEquals(0, process.exitValue(), all::toString);
            return all.toString();
        }
    }
}
