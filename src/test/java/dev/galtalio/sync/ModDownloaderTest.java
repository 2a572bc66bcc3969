/*
 * Pins which names safeTarget accepts: a plain file name ending in .jar in any letter case,
 * resolved directly under the mods folder.
 */
package dev.galtalio.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ModDownloaderTest {
    private final Path mods = Path.of("game", "mods");

    @Test
    void onlyPlainJarNamesBelowModsAreTargets() {
        assertEquals(Optional.of(mods.resolve("sodium-0.6.jar")), ModDownloader.safeTarget("sodium-0.6.jar", mods));
        assertEquals(Optional.of(mods.resolve("Mod.JAR")), ModDownloader.safeTarget("Mod.JAR", mods));
        // Refused: null, blank, parent or sub paths with either separator, a drive prefix, names
        // starting with a dot, and other endings.
        for (String unsafe : new String[] {null, " ", "../evil.jar", "sub/mod.jar", "sub\\mod.jar", "C:mod.jar",
                ".hidden.jar", ".jar", "mod.zip", "mod.jar.part"}) {
            assertTrue(ModDownloader.safeTarget(unsafe, mods).isEmpty(), unsafe);
        }
    }
}
