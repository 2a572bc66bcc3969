/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * English text for translation keys, from {@code assets/<namespace>/lang/en_us.json} on the class
 * path: the game's own first, then each mod's, so a mod's text wins over the game's.
 */
public final class Language {
    private static volatile Language instance;

    private final Map<String, String> texts;

    private Language(Map<String, String> texts) {
        this.texts = texts;
    }

    public static Language getInstance() {
        if (instance == null) {
            instance = load(Language.class.getClassLoader());
        }
        return instance;
    }

    /** The text for a key, or the key itself when nothing names it. */
    public String getOrDefault(String key) {
        return texts.getOrDefault(key, key);
    }

    private static Language load(ClassLoader loader) {
        Map<String, String> texts = new HashMap<>();
        read(loader.getResource("assets/minecraft/lang/en_us.json"), texts);
        try {
            for (URL metadata : Collections.list(loader.getResources("fabric.mod.json"))) {
                String base = metadata.toString();
                read(URI.create(base.substring(0, base.length() - "fabric.mod.json".length())
                        + "assets/" + modId(metadata) + "/lang/en_us.json").toURL(), texts);
            }
        } catch (IOException e) {
            // The game's own texts stay.
        }
        return new Language(texts);
    }

    private static String modId(URL metadata) throws IOException {
        try (Reader reader = new InputStreamReader(metadata.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject().get("id").getAsString();
        }
    }

    private static void read(URL file, Map<String, String> into) {
        if (file == null) return;
        try (InputStream in = file.openStream();
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject texts = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : texts.entrySet()) {
                into.put(entry.getKey(), entry.getValue().getAsString());
            }
        } catch (IOException | RuntimeException missing) {
            // A mod without English texts adds none.
        }
    }
}
