package dev.galtalio.sync;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The app protocol spoken over a P2P connection before it becomes a bridge: one message is an
 * opcode byte followed by a UTF-8 payload.
 *
 * <p>Opcodes: 1 asks for the mod list, 2 carries it, 3 joins (payload: session id), 4 refuses or
 * declines (payload: reason), 5 resumes ({@code sessionId:received}), 6 confirms a resume (the
 * host's received count), 7 reports a failed resume, 8 asks for voice (empty) and answers with
 * the voice port.
 */
public final class HandshakeProtocol {

    private static final Gson GSON = new Gson();
    private static final Type MANIFEST = new TypeToken<List<ModEntry>>() {}.getType();

    private HandshakeProtocol() {}

    /** One message: the opcode, then the payload as UTF-8. */
    public static byte[] message(byte opcode, String payload) {
        byte[] text = payload.getBytes(StandardCharsets.UTF_8);
        byte[] message = new byte[text.length + 1];
        message[0] = opcode;
        System.arraycopy(text, 0, message, 1, text.length);
        return message;
    }

    /** The opcode of a message, or 0 for an empty one. */
    public static byte opcode(byte[] message) {
        return message.length == 0 ? 0 : message[0];
    }

    /** Everything after the opcode, as text. */
    public static String payload(byte[] message) {
        return message.length <= 1 ? ""
                : new String(Arrays.copyOfRange(message, 1, message.length), StandardCharsets.UTF_8);
    }

    /** What an opcode means, for log lines and error texts. */
    public static String name(byte opcode) {
        return switch (opcode) {
            case 1 -> "a mod list request";
            case 2 -> "a mod list";
            case 3 -> "a join";
            case 4 -> "a refusal";
            case 5 -> "a resume request";
            case 6 -> "a resume confirmation";
            case 7 -> "a failed resume";
            case 8 -> "a voice message";
            default -> "unknown message " + opcode;
        };
    }

    public static String encodeManifest(List<ModEntry> mods) {
        return GSON.toJson(mods, MANIFEST);
    }

    /** Throws a RuntimeException for text that is not a mod list. */
    public static List<ModEntry> decodeManifest(String payload) {
        List<ModEntry> mods = GSON.fromJson(payload, MANIFEST);
        if (mods == null) {
            throw new JsonParseException("empty mod list");
        }
        // Rejects null entries, which no host sends.
        return List.copyOf(mods);
    }
}
