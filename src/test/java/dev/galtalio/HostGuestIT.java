package dev.galtalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galtalio.identity.SteamGuests;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * A host and its guests as README runs them, in order: Alice shares a world for two players
 * with her friends Bob and Carol; Bob plays in a network namespace of his own (as root), so that
 * his voice chat binds the port Alice's voice server holds here.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HostGuestIT {
    private static final long ALICE = 76561198000000001L;
    private static final long BOB = 76561198000000002L;
    private static final long EVE = 76561198000000003L;
    private static final long CAROL = 76561198000000004L;

    @TempDir
    static Path dir;
    private final String namespace = "galtalio-it-" + ProcessHandle.current().pid();
    private final List<GameProcess> games = new ArrayList<>();
    private DatagramSocket voiceServer;
    private GameProcess alice;
    private GameProcess bob;

    @BeforeAll
    void shareAWorldForTwo() throws Exception {
        voiceServer = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        Thread.ofPlatform().daemon().start(this::echoVoice);
        command("ip", "netns", "add", namespace);
        command("ip", "netns", "exec", namespace, "ip", "link", "set", "lo", "up");

        // Bob starts the game as "Robert"; his Steam name is Bob. Alice's friend list shows who is
        // online when her share screen opens.
        bob = game(List.of("ip", "netns", "exec", namespace), "Robert", "Bob", BOB, ALICE);
        alice = game(List.of(), "Alice", "Alice", ALICE, BOB, CAROL);
        bob.await("listening for Steam invites", 30);
        alice.await("listening for Steam invites", 30);
        for (String line : List.of("create shared", "pause", "click Open to Online", "click Max Players",
                "click Max Players", "click Max Players", "click Start Session")) {
            alice.type(line);
        }
        alice.await("sharing this world over Steam", 30);
    }

    @AfterAll
    void stop() throws Exception {
        games.forEach(GameProcess::close);
        voiceServer.close();
        command("ip", "netns", "delete", namespace);
    }

    @Test
    @Order(1)
    void strangerIsTurnedAwayWhileFriendsOnly() throws Exception {
        connectToAlice("Eve", EVE, "This world is open to the host's Steam friends only.");
    }

    @Test
    @Order(2)
    void invitedFriendJoinsUnderItsSteamIdentity() throws Exception {
        alice.type("click Invite");
        bob.await("\\[chat\\] Bob joined the game", 30);
        alice.await("asked to be 'Robert', joining as 'Bob' instead", 5);
        alice.await("UUID of player Bob is " + SteamGuests.uuidFor(BOB), 5);
    }

    @Test
    @Order(3)
    void voiceReachesTheHostsVoicePort() throws Exception {
        int port = voiceServer.getLocalPort();
        bob.await("voice chat tunnelled on UDP " + port, 30);
        String answer = command("ip", "netns", "exec", namespace, "python3", "-c",
                "import socket; s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM); s.settimeout(10); "
                        + "s.sendto(b'hello', ('127.0.0.1', " + port + ")); print(s.recv(100).decode())");
        assertEquals("echo hello", answer.strip());
    }

    @Test
    @Order(4)
    void thirdPlayerFindsTheWorldFull() throws Exception {
        connectToAlice("Carol", CAROL, "The server is full!");
    }

    @Test
    @Order(5)
    void droppedConnectionResumesWithNothingLostOrRepeated() throws Exception {
        bob.type("chat before the drop");
        alice.await("<Bob> before the drop", 10);
        Files.createFile(dir.resolve("net/drop-" + Long.toUnsignedString(BOB)));
        bob.await("connection lost with \\d+ bytes taken, reconnecting", 20);
        alice.type("chat after the drop");
        String console = bob.await("<Alice> after the drop", 20);
        assertEquals(1, count(console, "<Bob> before the drop"), console);
        assertEquals(1, count(console, "<Alice> after the drop"), console);
    }

    private GameProcess game(List<String> launcher, String username, String persona, long id, long... friends)
            throws IOException {
        GameProcess game = GameProcess.start(launcher, dir.resolve(persona), username,
                List.of(GameProcess.steamApi(), "-Dgaltalio.voiceport=" + voiceServer.getLocalPort()),
                GameProcess.steamUser(dir.resolve("net"), id, persona, friends));
        games.add(game);
        return game;
    }

    /** Starts a game for another user, who connects to Alice and looks until the screen shows {@code text}. */
    private void connectToAlice(String persona, long id, String text) throws Exception {
        GameProcess game = game(List.of(), persona, persona, id, ALICE);
        game.await("listening for Steam invites", 30);
        game.type("connect " + Long.toUnsignedString(ALICE) + ".steam");
        for (int second = 0; second < 30 && !game.console().contains(text); second++) {
            game.type("look");
            Thread.sleep(1000);
        }
        assertTrue(game.console().contains(text), game.console());
    }

    private static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    /** Answers each datagram with "echo " and its text, as a voice server's reply stands in here. */
    private void echoVoice() {
        byte[] buffer = new byte[1500];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                voiceServer.receive(packet);
                byte[] reply = ("echo " + new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8))
                        .getBytes(StandardCharsets.UTF_8);
                voiceServer.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            }
        } catch (IOException closed) {
            // the test is over
        }
    }

    private static String command(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), Arrays.toString(command) + ": " + output);
        return output;
    }
}
