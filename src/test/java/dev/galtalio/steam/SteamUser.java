package dev.galtalio.steam;

import dev.galtalio.mod.PendingInvite;
import dev.galtalio.mod.SteamSession;
import dev.galtalio.net.SteamNetLoop;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.OptionalLong;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;

/**
 * One signed-in Steam user for {@link SteamStandInIT}, in a JVM of its own: the Steam stand-in
 * reads who it is from the environment. It drives the mod's SteamSession as the game would and
 * prints what it saw, a line per fact, for the test to read.
 */
public final class SteamUser {

    private static final long HOST_SALT = 1L << 40;
    private static final long GUEST_SALT = 2L << 40;
    private static final int CHUNK = 1000;

    public static void main(String[] args) throws Exception {
        FabricLoader.start(Path.of(""));
        SteamSession session = SteamSession.get();
        switch (args[0]) {
            case "host" -> host(session, Integer.parseInt(args[1]), args.length > 2 ? id(args[2]) : 0);
            case "self" -> self(session);
            case "closed" -> closed();
            case "probe" -> probe(session, id(args[1]));
            case "tunnel" -> tunnel(session, id(args[1]), Integer.parseInt(args[2]), args.length > 3);
            case "friends" -> friends(session, id(args[1]), id(args[2]));
            case "diagnose" -> {
                System.out.println("CONNECT " + session.connect());
                System.out.println("DIAG " + session.diagnose().describe());
            }
            default -> throw new IllegalArgumentException(args[0]);
        }
        System.exit(0);
    }

    /**
     * Shares a world whose integrated server is a local socket trading {@code bytes} each way with
     * every guest, invites a friend if one is given, and runs until standard input closes.
     */
    static void host(SteamSession session, int bytes, long invite) throws Exception {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        check(session.startHosting(server.getLocalPort()), "startHosting");
        if (invite != 0) {
            System.out.println("INVITED " + session.invite(invite));
        }
        Thread.ofPlatform().daemon().start(() -> {
            for (int n = 1; ; n++) {
                try {
                    Socket guest = server.accept();
                    String suffix = " on connection " + n;
                    Thread.ofPlatform().daemon().start(
                            () -> trade(guest, bytes, HOST_SALT, GUEST_SALT, "SERVER", suffix, null));
                } catch (IOException e) {
                    return;
                }
            }
        });
        System.out.println("READY");
        while (System.in.read() >= 0) {
            // until the test ends
        }
    }

    /** The join check's path against its own shared world, with the diagnostics run meanwhile. */
    static void self(SteamSession session) throws Exception {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        check(session.startHosting(server.getLocalPort()), "startHosting");
        // The diagnostics start and shut down a SteamNative of their own; the session's stays up.
        SteamDiagnostics.Report report = SteamDiagnostics.run(SteamLibrary.locate(), Path.of("").toAbsolutePath());
        System.out.println("DIAG healthy=" + report.healthy() + "\n" + report.describe());
        probe(session, session.steamId().getAsLong());
    }

    /** A call on a network loop that was closed, which must fail rather than wait for ever. */
    static void closed() {
        SteamNative api = new SteamNative(SteamLibrary.locate().orElseThrow());
        api.init();
        SteamNetLoop loop = new SteamNetLoop(api);
        loop.close();
        try {
            System.out.println("CLOSED answered " + loop.relayStatus());
        } catch (IllegalStateException e) {
            System.out.println("CLOSED refused: " + e.getMessage());
        }
    }

    static void probe(SteamSession session, long host) throws Exception {
        try {
            System.out.println("PROBE ready=" + session.checkMods(host).get(20, TimeUnit.SECONDS).ready());
        } catch (ExecutionException e) {
            System.out.println("PROBE refused: " + e.getCause().getMessage());
        }
    }

    /** A guest tunnel trading {@code bytes} each way; with {@code drop}, its connections drop a third of the way. */
    static void tunnel(SteamSession session, long host, int bytes, boolean drop) throws IOException {
        int port = session.openGuestTunnel(host);
        Path dropFile = Path.of(System.getenv("STEAM_STANDIN_NET"),
                "drop-" + Long.toUnsignedString(session.steamId().getAsLong()));
        Runnable midway = () -> {
            try {
                Files.createFile(dropFile);
                System.out.println("DROPPED");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        };
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        check(trade(socket, bytes, GUEST_SALT, HOST_SALT, "TUNNEL", "", drop ? midway : null), "tunnel");
    }

    static void friends(SteamSession session, long host, long stranger) throws Exception {
        check(session.connect(), "connect");
        long deadline = System.currentTimeMillis() + 10_000;
        var friend = session.friends().stream().filter(f -> f.steamId() == host).findFirst();
        check(friend.isPresent() && SteamSession.hosting(friend.get()), "host listed as hosting");
        System.out.println("FRIEND " + friend.get().name() + " online=" + friend.get().online()
                + " app=" + friend.get().playingAppId() + " connect=" + friend.get().connect());
        System.out.println("NAMES " + session.nameOf(host) + " " + session.nameOf(stranger));
        System.out.println("AVATAR " + session.avatar(host)
                .map(a -> a.width() + "x" + a.height() + " " + a.rgba().length).orElse("none"));
        OptionalLong invite;
        while ((invite = PendingInvite.take()).isEmpty()) {
            check(System.currentTimeMillis() < deadline, "invite arrives");
            Thread.sleep(50);
        }
        System.out.println("INVITE " + Long.toUnsignedString(invite.getAsLong()));
    }

    /**
     * Writes {@code bytes} of one pattern while reading {@code bytes} of the other, checking every
     * byte and that nothing more follows; {@code midway} runs once a third has arrived.
     */
    static boolean trade(Socket socket, int bytes, long out, long in, String label, String suffix, Runnable midway) {
        try (socket) {
            Thread writer = Thread.ofPlatform().daemon().start(() -> {
                try {
                    OutputStream stream = socket.getOutputStream();
                    for (int at = 0; at < bytes; at += CHUNK) {
                        byte[] chunk = new byte[Math.min(CHUNK, bytes - at)];
                        for (int i = 0; i < chunk.length; i++) {
                            chunk[i] = pattern(out, at + i);
                        }
                        stream.write(chunk);
                        Thread.sleep(1);
                    }
                } catch (IOException | InterruptedException ignored) {
                    // the reader reports what is missing
                }
            });
            InputStream stream = socket.getInputStream();
            socket.setSoTimeout(15_000);
            byte[] buffer = new byte[8192];
            int at = 0;
            while (at < bytes) {
                int n = stream.read(buffer, 0, Math.min(buffer.length, bytes - at));
                check(n > 0, label + " stream ended after " + at + " bytes");
                for (int i = 0; i < n; i++) {
                    check(buffer[i] == pattern(in, at + i), label + " wrong byte at " + (at + i));
                }
                if (midway != null && at < bytes / 3 && at + n >= bytes / 3) {
                    midway.run();
                }
                at += n;
            }
            writer.join();
            socket.setSoTimeout(700);
            try {
                check(stream.read() < 0, label + " got more than " + bytes + " bytes");
            } catch (SocketTimeoutException expected) {
                // nothing more came
            }
            System.out.println(label + " received " + bytes + " bytes intact" + suffix);
            return true;
        } catch (IOException | InterruptedException e) {
            System.out.println(label + " failed: " + e);
            return false;
        }
    }

    /** Byte {@code offset} of a stream: a hash, so a byte lost, repeated or shifted shows. */
    static byte pattern(long salt, long offset) {
        return (byte) (((offset + salt) * 0x9E3779B97F4A7C15L) >>> 56);
    }

    static long id(String text) {
        return Long.parseUnsignedLong(text);
    }

    static void check(boolean ok, String what) {
        if (!ok) {
            System.out.println("FAILED " + what);
            System.exit(1);
        }
    }
}
