/*
 * Checks the order in which VoiceChat.discover picks the voice port in a temporary game folder:
 * the galtalio.voiceport property, then the server config file, then 24454.
 */
package dev.galtalio.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VoiceChatTest {
    @TempDir
    Path game;

    @AfterEach
    void clearOverride() {
        // System properties are process-wide, so the override must be cleared here or it would
        // leak into later tests.
        System.clearProperty("galtalio.voiceport");
    }

    private void config(String text) throws Exception {
        Files.createDirectories(game.resolve("config/voicechat"));
        Files.writeString(game.resolve("config/voicechat/voicechat-server.properties"), text);
    }

    @Test
    void overrideThenFirstConfiguredPortThenDefault() throws Exception {
        assertEquals(new VoiceChat.Port(24454, false, "default"), VoiceChat.discover(game));

        config("bind_address=\nport= 25000\nport=26000\n");
        System.setProperty("galtalio.voiceport", "not a port");
        // An unparsable property is skipped, and the first port line wins with its leading space
        // trimmed.
        assertEquals(new VoiceChat.Port(25000, true, "config/voicechat/voicechat-server.properties"), VoiceChat.discover(game));

        System.setProperty("galtalio.voiceport", " 24500 ");
        assertEquals(new VoiceChat.Port(24500, true, "galtalio.voiceport"), VoiceChat.discover(game));
    }

    @Test
    void outOfRangeConfigFallsBackToTheDefault() throws Exception {
        config("port=70000\nport=25000\n");
        // The first port line, 70000, is out of range, and the valid 25000 after it is not used,
        // so the default is given.
        assertEquals(24454, VoiceChat.discover(game).number());
    }
}
