/*
 * Builds small jars in a temporary folder and checks that scanning keeps only jars lying directly
 * in it, reads id, name, version and environment from fabric.mod.json, and records the whole
 * file's SHA-512, size and fingerprint. The fingerprint is also pinned to MurmurHash2 reference
 * values, and a missing folder must scan as empty.
 */
package dev.galtalio.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModScannerTest {
    @TempDir
    Path mods;

    /**
     * Adds fabric.mod.json only when metadata is given, and always an entry holding the file name
     * so no two jars have the same bytes.
     */
    static void jar(Path file, String metadata) throws IOException {
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            if (metadata != null) {
                zip.putNextEntry(new ZipEntry("fabric.mod.json"));
                zip.write(metadata.getBytes(StandardCharsets.UTF_8));
            }
            zip.putNextEntry(new ZipEntry("x.class"));
            zip.write(file.getFileName().toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    void scansJarsDirectlyInTheFolder() throws Exception {
        jar(mods.resolve("sodium.jar"), """
                {"id": "sodium", "name": "Sodium", "version": "0.6.0", "environment": "client"}""");
        // A jar without metadata is still scanned, under the id "library" from its file name.
        jar(mods.resolve("library.jar"), null);
        // A jar in the replaced folder and a text file are both left out.
        Files.createDirectories(mods.resolve(ModDownloader.REPLACED_DIRECTORY));
        jar(mods.resolve(ModDownloader.REPLACED_DIRECTORY).resolve("old.jar"), "{\"id\": \"old\"}");
        Files.writeString(mods.resolve("notes.txt"), "not a mod");

        List<ModEntry> scanned = ModScanner.scan(mods);

        assertEquals(List.of("library", "sodium"), scanned.stream().map(ModEntry::modId).toList());
        ModEntry sodium = scanned.get(1);
        byte[] bytes = Files.readAllBytes(mods.resolve("sodium.jar"));
        assertEquals(List.of("Sodium", "0.6.0", "client", "sodium.jar"),
                List.of(sodium.name(), sodium.version(), sodium.environment(), sodium.fileName()));
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(bytes)), sodium.sha512());
        assertEquals(bytes.length, sodium.size());
        assertEquals(ModScanner.fingerprint(bytes), sodium.murmur2());
        // With no metadata there is no environment, so it stays null.
        assertEquals(null, scanned.get(0).environment());
    }

    @Test
    void fingerprintIsCurseForgesMurmurHash() {
        // Reference values from MurmurHash2 (seed 1) over the bytes less whitespace.
        assertEquals(1540447798L, ModScanner.fingerprint(new byte[0]));
        assertEquals(184182053L, ModScanner.fingerprint("abc d\r\nefg".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(2097888443L, ModScanner.fingerprint("Hello, World! 123".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    void missingFolderHasNoMods() throws IOException {
        // A missing folder gives an empty list instead of an exception.
        assertEquals(List.of(), ModScanner.scan(mods.resolve("absent")));
    }
}
