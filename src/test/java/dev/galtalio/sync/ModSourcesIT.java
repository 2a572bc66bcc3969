package dev.galtalio.sync;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The missing mods job (J7) through the mod's own resolvers, plan and downloader, against the mod
 * index stand-in (stubs/modindex) reached as the real hosts: this JVM gets the same proxy and
 * trust store properties a game would. The JVM builds its default TLS context once, on first
 * HTTPS use, so nothing in this JVM may use HTTPS before {@link #start}.
 */
public class ModSourcesIT {

    @TempDir
    static Path dir;
    static Process index;
    /** The host's mods: both.jar and redirected.jar on both indexes, cfonly.jar and nourl.jar on
     *  CurseForge only (nourl.jar without a download link), unknown.jar on neither. */
    static final List<ModEntry> host = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        jar(dir.resolve("index/both.jar"), "both", "1.0.0");
        jar(dir.resolve("index/redirected.jar"), "redirected", "1.0.0");
        jar(dir.resolve("cf/cfonly.jar"), "cfonly", "1.0.0");
        jar(dir.resolve("cf/nourl.jar"), "nourl", "1.0.0");
        jar(dir.resolve("none/unknown.jar"), "unknown", "1.0.0");
        for (String folder : List.of("index", "cf", "none")) host.addAll(ModScanner.scan(dir.resolve(folder)));

        Path log = Path.of(System.getProperty("standin.target"), "modindex-it.log");
        index = startIndex(log, dir.resolve("index").toString(),
                "--curseforge-only", dir.resolve("cf").toString(), "--no-url", "nourl.jar",
                "--redirect", "redirected.jar=https://example.com/redirected.jar",
                "--store", dir.resolve("trust.p12").toString(), "--password", "standin");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", awaitReady(index, log));
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("trust.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
    }

    @AfterAll
    static void stop() throws InterruptedException {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        if (index != null) {
            index.destroy();
            index.waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void resolversFindFilesByHashAndFingerprint() throws Exception {
        Map<String, ResolvedFile> modrinth = new ModrinthResolver().resolve(host);
        assertEquals(Map.of(mod("both").sha512(), "Modrinth both.jar", mod("redirected").sha512(),
                "Modrinth redirected.jar"), describe(modrinth));
        ResolvedFile both = modrinth.get(mod("both").sha512());
        assertTrue(both.downloadUrl().startsWith("https://cdn.modrinth.com/"), both.downloadUrl());
        assertEquals(mod("both").size(), both.size());

        // nourl.jar is listed without a download link, so it is left out like unknown.jar.
        Map<Long, ResolvedFile> curseForge = new CurseForgeResolver("test-key").resolve(host);
        assertEquals(Map.of(mod("both").murmur2(), "CurseForge both.jar", mod("redirected").murmur2(),
                "CurseForge redirected.jar", mod("cfonly").murmur2(), "CurseForge cfonly.jar"),
                describe(curseForge));
        ResolvedFile cfOnly = curseForge.get(mod("cfonly").murmur2());
        assertTrue(cfOnly.downloadUrl().startsWith("https://edge.forgecdn.net/"), cfOnly.downloadUrl());
        assertEquals(mod("cfonly").size(), cfOnly.size());
    }

    @Test
    void planPrefersModrinthAndNeedsAKeyForCurseForge() throws Exception {
        SyncPlan missingAll = SyncPlan.compare(host, List.of());
        assertEquals(Map.of("both", "Modrinth", "redirected", "Modrinth", "cfonly", "CurseForge",
                "nourl", "none", "unknown", "none"),
                sources(missingAll.resolved(new ModrinthResolver(), new CurseForgeResolver("test-key"))));

        // Without a key CurseForge is not asked, and asking it anyway is refused.
        assertEquals(Map.of("both", "Modrinth", "redirected", "Modrinth", "cfonly", "none",
                "nourl", "none", "unknown", "none"),
                sources(missingAll.resolved(new ModrinthResolver(), new CurseForgeResolver(null))));
        assertFalse(new CurseForgeResolver(" ").usable());
        IOException refused = assertThrows(IOException.class, () -> new CurseForgeResolver(" ").resolve(host));
        assertEquals("CurseForge returned HTTP 403", refused.getMessage());
    }

    @Test
    void downloaderInstallsVerifiedJarsAndParksTheOldOne(@TempDir Path game) throws Exception {
        Path mods = game.resolve("mods");
        jar(mods.resolve("both-0.9.jar"), "both", "0.9.0");
        List<ModEntry> wanted = List.of(mod("both"), mod("cfonly"), mod("unknown"));
        SyncPlan plan = SyncPlan.compare(wanted, ModScanner.scan(mods))
                .resolved(new ModrinthResolver(), new CurseForgeResolver("test-key"));

        List<ModDownloader.Result> results = new ModDownloader().download(plan, mods);
        assertEquals(List.of(true, true, false),
                results.stream().map(ModDownloader.Result::installed).toList(), results.toString());
        assertEquals(List.of("both.jar", "cfonly.jar", "galtalio-replaced"), list(mods));
        assertEquals(List.of("both-0.9.jar"), list(mods.resolve(ModDownloader.REPLACED_DIRECTORY)));
        assertTrue(SyncPlan.compare(wanted.subList(0, 2), ModScanner.scan(mods)).ready());
    }

    @Test
    void downloaderRefusesWrongHashUnapprovedRedirectAndUnsafeName(@TempDir Path game) throws Exception {
        Path mods = game.resolve("mods");
        jar(mods.resolve("both-0.9.jar"), "both", "0.9.0");
        ModEntry old = ModScanner.scan(mods).getFirst();
        ModEntry both = mod("both");
        Map<String, ResolvedFile> found = new ModrinthResolver().resolve(List.of(both, mod("redirected")));
        ResolvedFile bothFile = found.get(both.sha512());
        // The host published another hash than the file the index serves.
        ModEntry otherBuild = new ModEntry(both.modId(), both.name(), both.version(), both.fileName(),
                mod("cfonly").sha512(), both.murmur2(), both.size(), both.environment());

        SyncPlan plan = SyncPlan.of(List.of(
                new SyncPlan.Requirement(otherBuild, old, bothFile),
                new SyncPlan.Requirement(mod("redirected"), null, found.get(mod("redirected").sha512())),
                new SyncPlan.Requirement(both, old, new ResolvedFile(ResolvedFile.MODRINTH,
                        "../both.jar", bothFile.downloadUrl(), bothFile.size()))));
        assertEquals(List.of(
                "false Verification failed: the file does not match the host.",
                "false Download blocked: the server redirected to an unapproved location.",
                "false Download blocked: the file name is unsafe."),
                new ModDownloader().download(plan, mods).stream()
                        .map(result -> result.installed() + " " + result.detail()).toList());
        // The old jar stays where it was, and nothing else is left behind.
        assertEquals(List.of("both-0.9.jar"), list(mods));
        assertEquals(List.of("mods"), list(game));
    }

    /** Starts the mod index stand-in with the arguments given, its output going to {@code log}. */
    public static Process startIndex(Path log, String... arguments) throws IOException {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                System.getProperty("standin.modindex")));
        command.addAll(List.of(arguments));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
    }

    /** Waits for the mod index stand-in to listen and returns its port. */
    public static String awaitReady(Process index, Path log) throws IOException, InterruptedException {
        Matcher ready = Pattern.compile("ready port=(\\d+)").matcher("");
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60); !ready.find(); Thread.sleep(100)) {
            String output = Files.readString(log);
            assertTrue(index.isAlive() && System.nanoTime() < end, "the stand-in did not start: " + output);
            ready.reset(output);
        }
        return ready.group(1);
    }

    static ModEntry mod(String id) {
        return host.stream().filter(mod -> mod.modId().equals(id)).findFirst().orElseThrow();
    }

    /** Each file as "source fileName", by the key it was found under. */
    static <K> Map<K, String> describe(Map<K, ResolvedFile> files) {
        Map<K, String> described = new TreeMap<>();
        files.forEach((key, file) -> described.put(key, file.source() + " " + file.fileName()));
        return described;
    }

    /** Mod id to the source the plan found for it, or "none". */
    static Map<String, String> sources(SyncPlan plan) {
        Map<String, String> sources = new TreeMap<>();
        for (SyncPlan.Requirement requirement : plan.unsatisfied()) {
            sources.put(requirement.wanted().modId(),
                    requirement.source() == null ? "none" : requirement.source().source());
        }
        return sources;
    }

    static List<String> list(Path folder) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            return files.map(file -> file.getFileName().toString()).sorted().toList();
        }
    }

    /** A Fabric mod jar holding just its fabric.mod.json; its comment's spaces and line break are
     *  bytes CurseForge's fingerprint skips. */
    public static void jar(Path file, String id, String version) throws IOException {
        Files.createDirectories(file.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            zip.setComment("test mod " + id + "\r\n\t");
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write(("{\"schemaVersion\":1,\"id\":\"" + id + "\",\"name\":\"" + id
                    + "\",\"version\":\"" + version + "\"}").getBytes(StandardCharsets.UTF_8));
        }
    }
}
