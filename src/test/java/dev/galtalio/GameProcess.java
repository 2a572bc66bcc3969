package dev.galtalio;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * The game stand-in started as README starts it, with the mod's jar in its mods folder: lines
 * typed on its standard input, its console kept in {@code console.log} in its game folder.
 */
public final class GameProcess implements AutoCloseable {
    public static final Path TARGET = Path.of(System.getProperty("standin.target", "target"));

    public final Path gameDir;
    private final Process process;
    private final PrintWriter input;

    private GameProcess(Path gameDir, Process process) {
        this.gameDir = gameDir;
        this.process = process;
        this.input = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
    }

    /** Starts a game in {@code gameDir} as {@code username}, with Java options and environment added. */
    public static GameProcess start(Path gameDir, String username, List<String> javaOptions,
                                    Map<String, String> environment) throws IOException {
        return start(List.of(), gameDir, username, javaOptions, environment);
    }

    /** The same, started through {@code launcher} (e.g. {@code ip netns exec NAME}). */
    public static GameProcess start(List<String> launcher, Path gameDir, String username, List<String> javaOptions,
                                    Map<String, String> environment) throws IOException {
        Files.createDirectories(gameDir.resolve("mods"));
        Files.copy(TARGET.resolve("galtalio-0.1.0.jar"), gameDir.resolve("mods/galtalio-0.1.0.jar"),
                StandardCopyOption.REPLACE_EXISTING);
        List<String> command = new ArrayList<>(launcher);
        command.addAll(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--enable-native-access=ALL-UNNAMED"));
        command.addAll(javaOptions);
        command.addAll(List.of("-cp", TARGET.resolve("galtalio-0.1.0-game.jar") + ":" + TARGET.resolve("lib") + "/*",
                "standin.launch.Launch", "--gameDir", gameDir.toString(), "--username", username));
        ProcessBuilder builder = new ProcessBuilder(command).directory(gameDir.toFile())
                .redirectErrorStream(true).redirectOutput(gameDir.resolve("console.log").toFile());
        builder.environment().putAll(environment);
        return new GameProcess(gameDir, builder.start());
    }

    /** The Java option that loads the Steam stand-in, as README's start does. */
    public static String steamApi() {
        return "-Dgaltalio.steamapi=" + TARGET.resolve("steam/libsteam_api.so");
    }

    /** The Steam stand-in's settings for a user signed in on the network {@code net}. */
    public static Map<String, String> steamUser(Path net, long id, String name, long... friends) {
        StringBuilder list = new StringBuilder();
        for (long friend : friends) {
            list.append(list.isEmpty() ? "" : ",").append(Long.toUnsignedString(friend));
        }
        return Map.of("STEAM_STANDIN_NET", net.toString(), "STEAM_STANDIN_ID", Long.toUnsignedString(id),
                "STEAM_STANDIN_NAME", name, "STEAM_STANDIN_FRIENDS", list.toString());
    }

    /** Types a line, as the player would. */
    public void type(String line) {
        input.println(line);
    }

    public String console() throws IOException {
        return Files.readString(gameDir.resolve("console.log"));
    }

    /** Waits until the console shows a match for {@code regex}, and returns the console then. */
    public String await(String regex, int seconds) throws IOException, InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (System.nanoTime() < deadline) {
            String console = console();
            if (pattern.matcher(console).find()) return console;
            if (!process.isAlive() && !pattern.matcher(console()).find()) break;
            Thread.sleep(100);
        }
        throw new AssertionError("no /" + regex + "/ in the console of " + gameDir + ":\n" + console());
    }

    /** The exit code once the game ends by itself. */
    public int exitCode(int seconds) throws IOException, InterruptedException {
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            throw new AssertionError("the game did not end within " + seconds + " s:\n" + console());
        }
        return process.exitValue();
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
