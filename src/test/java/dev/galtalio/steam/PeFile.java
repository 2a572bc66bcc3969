/*
 * Builds a PE32+ image that is just large enough for an export-name reader. It has the DOS pointer
 * to the PE header, one section mapping RVA 0x1000 to file offset 0x200, and an export directory
 * whose name table points at the given NUL-terminated names. Tests use it to make current and
 * outdated libraries without a real DLL.
 */
package dev.galtalio.steam;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Writes a minimal 64-bit Windows DLL image whose export directory names the given functions. */
final class PeFile {
    /**
     * The export names that SteamLibraryTest reads as a usable library at SDK 23.
     */
    static final List<String> CURRENT = List.of("SteamAPI_SteamUser_v023", "SteamAPI_SteamFriends_v017",
            "SteamAPI_SteamNetworkingUtils_v004", "SteamAPI_SteamNetworkingSockets_SteamAPI_v012",
            "SteamAPI_SteamUtils_v010");

    private PeFile() {}

    static Path write(Path file, List<String> exports) throws IOException {
        // The PE header sits at 0x40, the optional header 24 bytes after it, and the section table
        // after the 240-byte optional header.
        int pe = 0x40, optional = pe + 24, sections = optional + 240, raw = 0x200, rva = 0x1000;
        ByteBuffer image = ByteBuffer.allocate(raw + 0x1000).order(ByteOrder.LITTLE_ENDIAN);
        // 0x3C is where the DOS header keeps the PE header offset, and 0x00004550 written
        // little-endian is the "PE\0\0" signature.
        image.putInt(0x3C, pe).putInt(pe, 0x00004550);
        // The header declares one section and a 240-byte optional header, and magic 0x20B marks
        // the image as PE32+.
        image.putShort(pe + 6, (short) 1).putShort(pe + 20, (short) 240).putShort(optional, (short) 0x20B);
        // Offset 112 of a PE32+ optional header is the first data directory entry, which holds the
        // export table's RVA.
        image.putInt(optional + 112, rva);
        image.putInt(sections + 8, 0x1000).putInt(sections + 12, rva).putInt(sections + 20, raw);
        // The export directory, then the table of name addresses, then the names.
        int names = 40, text = names + 4 * exports.size();
        // In the export directory, offset 24 holds NumberOfNames and offset 32 holds
        // AddressOfNames.
        image.putInt(raw + 24, exports.size()).putInt(raw + 32, rva + names);
        for (int i = 0; i < exports.size(); i++) {
            byte[] name = exports.get(i).getBytes(StandardCharsets.US_ASCII);
            image.putInt(raw + names + 4 * i, rva + text);
            image.put(raw + text, name);
            // The zero-filled buffer supplies each name's terminating NUL. Names past the
            // 0x1000-byte section make put throw.
            text += name.length + 1;
        }
        Files.createDirectories(file.getParent());
        return Files.write(file, image.array());
    }
}
