package dev.galtalio.voice;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/**
 * Finds the Simple Voice Chat port: an explicit override, the SVC server config, or the
 * default port.
 */
public final class VoiceChat {

    /** Simple Voice Chat default port. */
    public static final int DEFAULT_PORT = 24454;

    private static final String OVERRIDE_PROPERTY = "galtalio.voiceport";
    private static final String SVC_CONFIG = "config/voicechat/voicechat-server.properties";
    private static final String PORT_KEY = "port=";

    private VoiceChat() {}

    /**
     * Proposed voice port and how it was established.
     *
     * @param configured whether it came from an explicit override or SVC config instead of
     *     the default fallback
     */
    public record Port(int number, boolean configured, String source) {}

    /**
     * Proposed Simple Voice Chat port and its source.
     *
     * <p>The {@code galtalio.voiceport} system property wins when it holds a number up to 65535.
     * Otherwise the first {@code port=...} entry is read from the SVC server properties.
     * A missing, malformed or out-of-range config entry falls back to {@link #DEFAULT_PORT}.
     */
    public static Port discover(Path gameDirectory) {
        // The empty default lets an unset property take the same path as a blank one.
        String override = System.getProperty(OVERRIDE_PROPERTY, "");
        if (!override.isBlank()) {
            try {
                // Whitespace around the number is allowed; a non-numeric value is ignored rather
                // than reported.
                int port = Integer.parseInt(override.trim());
                // Zero or below shares no voice (HostHandshake's rule); above 65535 is ignored.
                if (port <= 65535) return new Port(port, true, OVERRIDE_PROPERTY);
            } catch (NumberFormatException ignored) {
                // Fall through to the config file and the default.
            }
        }
        // Resolved under the given game directory, e.g.
        // <game>/voicechat/voicechat-server.properties.
        Optional<Integer> fromConfig = readSimpleVoiceChatPort(gameDirectory.resolve(SVC_CONFIG));
        return fromConfig.map(port -> new Port(port, true, SVC_CONFIG))
                .orElseGet(() -> new Port(DEFAULT_PORT, false, "default"));
    }

    /**
     * The {@code port=} value from an SVC server properties file. A value outside 1..65535
     * counts as not determinable.
     */
    private static Optional<Integer> readSimpleVoiceChatPort(Path config) {
        // A missing file leads straight to the default without attempting a read.
        if (!Files.isRegularFile(config)) return Optional.empty();
        try {
            // Only the first port= line counts: if it is malformed or out of range, later port=
            // lines are not consulted.
            for (String line : Files.readAllLines(config)) {
                String trimmed = line.trim();
                // An exact key distinguishes port=24454 from bind_address=0.0.0.0.
                if (!trimmed.startsWith(PORT_KEY)) continue;
                // The value may be padded with spaces, but the key must be written with no space
                // before '='.
                int port = Integer.parseInt(trimmed.substring(PORT_KEY.length()).trim());
                // Rejects 0, negatives and anything above 65535; e.g. port=70000 falls back to the
                // default.
                return port > 0 && port <= 65535 ? Optional.of(port) : Optional.empty();
            }
        } catch (IOException | NumberFormatException ignored) {
            // Treat unreadable or malformed configuration as undeterminable.
        }
        return Optional.empty();
    }
}
