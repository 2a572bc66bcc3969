package dev.galtalio.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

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
 * Finds official download URLs for mods by their SHA-512, via Modrinth's
 * {@code version_files} endpoint.
 *
 * <p>One POST resolves the whole set: we send the Host's hashes and Modrinth
 * returns the files it knows, keyed by hash.
 *
 * <p>Anything Modrinth does not know is simply absent from the result — that
 * means "not on Modrinth", which is an answer, not an error.
 */
public final class ModrinthResolver {

    private static final URI VERSION_FILES =
            URI.create("https://api.modrinth.com/v2/version_files");
    private static final Duration TIMEOUT = Duration.ofSeconds(20);
    private static final String USER_AGENT = "galtalio/0.1.0 (Minecraft mod)";

    private final HttpClient http;

    public ModrinthResolver() {
        // The same 20 s serves as both the connect timeout and the request timeout.
        this(HttpClient.newBuilder().connectTimeout(TIMEOUT).build());
    }

    public ModrinthResolver(HttpClient http) {
        this.http = http;
    }

    public Map<String, ResolvedFile> resolve(List<ModEntry> wanted)
            throws IOException, InterruptedException {
        // An empty list sends no request at all.
        if (wanted.isEmpty()) return Map.of();

        // JsonPrimitive quotes and escapes each hash. A null hash is sent as the string "null".
        String hashes = wanted.stream()
                .map(mod -> new JsonPrimitive(String.valueOf(mod.sha512())).toString())
                .collect(Collectors.joining(","));
        String body = "{\"hashes\":[" + hashes + "],\"algorithm\":\"sha512\"}";

        HttpRequest request = HttpRequest.newBuilder(VERSION_FILES)
                .header("Content-Type", "application/json")
                .header("User-Agent", USER_AGENT)
                .timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        HttpResponse<String> response =
                http.send(request, HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 fails the whole set, not single mods.
        if (response.statusCode() != 200) {
            throw new IOException("Modrinth returned HTTP " + response.statusCode());
        }
        return parse(response.body());
    }

    /**
     * Map of requested hash -> file to download. Only hashes Modrinth knows appear here.
     */
    private Map<String, ResolvedFile> parse(String json) {
        Map<String, ResolvedFile> resolved = new HashMap<>();
        // Gson throws IllegalStateException if the root is not an object. Keys are the hashes
        // Modrinth echoes back.
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();

        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            String requestedHash = entry.getKey();
            if (!entry.getValue().isJsonObject()) continue;
            JsonArray files = entry.getValue().getAsJsonObject().getAsJsonArray("files");
            if (files == null) continue;

            JsonObject chosen = null;
            for (JsonElement element : files) {
                JsonObject file = element.getAsJsonObject();
                JsonObject hashes = file.getAsJsonObject("hashes");
                // Exact, case-sensitive match against the requested hash.
                boolean isWanted = hashes != null && hashes.has("sha512")
                        && hashes.get("sha512").getAsString().equals(requestedHash);
                if (isWanted) {
                    chosen = file;
                    break;
                }
                // Keep a primary as fallback rather than failing on the first miss.
                if (chosen == null && file.has("primary") && file.get("primary").getAsBoolean()) {
                    chosen = file;
                }
            }
            // A file without a url is skipped, which reads as "not on Modrinth".
            if (chosen == null || !chosen.has("url")) continue;

            // Defaults are "mod.jar" and size 0. A primary fallback may carry a different hash;
            // the downloader then rejects it at verification.
            resolved.put(requestedHash, new ResolvedFile(
                    ResolvedFile.MODRINTH,
                    chosen.has("filename") ? chosen.get("filename").getAsString() : "mod.jar",
                    chosen.get("url").getAsString(),
                    chosen.has("size") ? chosen.get("size").getAsLong() : 0));
        }
        return resolved;
    }
}
