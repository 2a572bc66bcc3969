package dev.galtalio.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Finds download URLs for mods by their CurseForge fingerprint, via the fingerprint matching
 * endpoint for Minecraft.
 *
 * <p>CurseForge needs an API key. Files its authors keep off third-party downloads come back
 * without a download URL; those are left out, which reads as "not on CurseForge".
 */
public final class CurseForgeResolver {

    private static final URI FINGERPRINTS =
            URI.create("https://api.curseforge.com/v1/fingerprints/432");
    private static final Duration TIMEOUT = Duration.ofSeconds(20);
    private static final String USER_AGENT = "galtalio/0.1.0 (Minecraft mod)";

    private final String apiKey;
    private final HttpClient http;

    public CurseForgeResolver(String apiKey) {
        this.apiKey = apiKey;
        this.http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
    }

    /** Whether there is a key to ask with. */
    public boolean usable() {
        return apiKey != null && !apiKey.isBlank();
    }

    /** Fingerprint to file to download; only fingerprints CurseForge knows appear. */
    public Map<Long, ResolvedFile> resolve(List<ModEntry> wanted)
            throws IOException, InterruptedException {
        if (wanted.isEmpty()) return Map.of();

        String fingerprints = wanted.stream()
                .map(mod -> Long.toString(mod.murmur2()))
                .collect(Collectors.joining(","));
        HttpRequest request = HttpRequest.newBuilder(FINGERPRINTS)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("User-Agent", USER_AGENT)
                .header("x-api-key", apiKey)
                .timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString("{\"fingerprints\":[" + fingerprints + "]}"))
                .build();
        HttpResponse<String> response =
                http.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IOException("CurseForge returned HTTP " + response.statusCode());
        }
        return parse(response.body());
    }

    private Map<Long, ResolvedFile> parse(String json) {
        Map<Long, ResolvedFile> resolved = new HashMap<>();
        JsonObject data = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("data");
        JsonArray matches = data == null ? null : data.getAsJsonArray("exactMatches");
        if (matches == null) return resolved;

        for (JsonElement match : matches) {
            JsonObject file = match.getAsJsonObject().getAsJsonObject("file");
            if (file == null || !file.has("fileFingerprint")) continue;
            JsonElement url = file.get("downloadUrl");
            if (url == null || url.isJsonNull() || url.getAsString().isBlank()) continue;

            resolved.put(file.get("fileFingerprint").getAsLong(), new ResolvedFile(
                    ResolvedFile.CURSEFORGE,
                    file.has("fileName") ? file.get("fileName").getAsString() : "mod.jar",
                    url.getAsString(),
                    file.has("fileLength") ? file.get("fileLength").getAsLong() : 0));
        }
        return resolved;
    }
}
