package dev.galtalio.steam;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Answers, in plain language, why Steam multiplayer might not work on this
 * machine.
 *
 * <p>{@link #run} checks the Steam process, the library and {@code steam_appid.txt},
 * and, when those pass, starts the Steam API to check the account and the relay.
 */
public final class SteamDiagnostics {

    private static final String STEAM_RUNNING = "Steam is running";
    private static final String LIBRARY = "Steam library";
    private static final String APP_ID_FILE = "steam_appid.txt";
    private static final String API_STARTS = "Steam API starts";
    private static final String SIGNED_IN = "Signed in";
    private static final String RELAY = "Relay network";

    /**
     * With polls every 250 ms this allows about 15000 / 250 = 60 polls before giving up, plus the
     * time spent running callbacks.
     */
    private static final long RELAY_WAIT_MILLIS = 15_000;
    private static final long RELAY_POLL_MILLIS = 250;

    /** How serious a single check is. */
    public enum Status {
        OK,
        WARNING,
        FAILED,
        SKIPPED
    }

    /**
     * One line of the report.
     *
     * @param name   what was checked
     * @param status the verdict
     * @param detail what was found
     * @param fix    what to do about it, or empty when nothing is needed
     */
    public record Check(String name, Status status, String detail, String fix) {
        static Check ok(String name, String detail) {
            return new Check(name, Status.OK, detail, "");
        }

        static Check warning(String name, String detail, String fix) {
            return new Check(name, Status.WARNING, detail, fix);
        }

        static Check failed(String name, String detail, String fix) {
            return new Check(name, Status.FAILED, detail, fix);
        }

        static Check skipped(String name) {
            return new Check(name, Status.SKIPPED, "not checked", "");
        }
    }

    /** A full preflight report, in the order the checks ran. */
    public record Report(List<Check> checks) {
        public Report {
            // The copy keeps a report from changing after it is built, even if the caller keeps
            // editing its list. It also rejects null entries.
            checks = List.copyOf(checks);
        }

        /** True when nothing failed outright (warnings are still possible). */
        public boolean healthy() {
            return checks.stream().noneMatch(c -> c.status() == Status.FAILED);
        }

        /** The first thing the player should look at, if anything. */
        public Optional<Check> firstProblem() {
            // Any failure wins over every warning, even a warning that came earlier in the run
            // order.
            return checks.stream()
                    .filter(c -> c.status() == Status.FAILED)
                    .findFirst()
                    .or(() -> checks.stream().filter(c -> c.status() == Status.WARNING).findFirst());
        }

        /** The report as a multi-line block. */
        public String describe() {
            StringBuilder out = new StringBuilder();
            for (Check check : checks) {
                // Both WARNING and SKIPPED are seven characters long, so status names never push
                // the name column out of line.
                out.append(String.format("  %-7s %-22s %s%n", check.status(), check.name(), check.detail()));
                if (!check.fix().isBlank()) {
                    // Ten spaces match the "  " + 7 + " " width of the status column, so the arrow
                    // lines up under the check name.
                    out.append("          -> ").append(check.fix()).append('\n');
                }
            }
            // This drops the line break that %n adds after the last check.
            return out.toString().stripTrailing();
        }
    }

    private SteamDiagnostics() {
    }

    /**
     * Runs all checks. The Steam API is only started when the library and
     * {@code steam_appid.txt} checks did not fail.
     *
     * @param steamApiDll      a {@code steam_api64.dll}, when one was found
     * @param workingDirectory where {@code steam_appid.txt} lives
     */
    public static Report run(Optional<Path> steamApiDll, Path workingDirectory) {
        List<Check> checks = new ArrayList<>();
        checks.add(checkSteamProcess());

        // Without a library nothing further can run. The remaining checks are still listed, as
        // skipped, so the report names each one.
        if (steamApiDll.isEmpty()) {
            checks.add(Check.failed(LIBRARY, "no steam_api64.dll found",
                    "Install any Steam game, or put steam_api64.dll in the mod config folder."));
            checks.add(Check.skipped(APP_ID_FILE));
            checks.add(Check.skipped(API_STARTS));
            checks.add(Check.skipped(SIGNED_IN));
            checks.add(Check.skipped(RELAY));
            return new Report(checks);
        }

        Path dll = steamApiDll.get();
        Check library = describeLibrary(dll);
        checks.add(library);
        Check appId = checkAppIdFile(workingDirectory);
        checks.add(appId);

        // The live checks need a usable library and the right app id file.
        if (library.status() == Status.FAILED || appId.status() == Status.FAILED) {
            checks.add(Check.skipped(API_STARTS));
            checks.add(Check.skipped(SIGNED_IN));
            checks.add(Check.skipped(RELAY));
            return new Report(checks);
        }

        addLiveChecks(checks, dll);
        return new Report(checks);
    }

    /** Whether a Steam process is visible - a fast way to catch "Steam is closed". */
    private static Check checkSteamProcess() {
        try {
            // Commands are lowercased so "Steam.exe" matches. A process whose command is hidden
            // maps to "" and never matches.
            boolean running = ProcessHandle.allProcesses()
                    .map(p -> p.info().command().orElse(""))
                    .map(command -> command.toLowerCase(Locale.ROOT))
                    .anyMatch(command -> command.endsWith("steam.exe") || command.endsWith("/steam"));
            // A missing process only warns, so healthy() can still be true. The live checks still
            // decide whether Steam actually answers.
            return running
                    ? Check.ok(STEAM_RUNNING, "found a Steam process")
                    : Check.warning(STEAM_RUNNING, "no Steam process visible",
                            "Start Steam and sign in, then try again.");
        } catch (RuntimeException e) {
            // Failing to list processes is not a verdict.
            return Check.warning(STEAM_RUNNING, "could not list processes", "");
        }
    }

    private static Check describeLibrary(Path dll) {
        long size;
        try {
            // The size is read first, so an unreadable file fails here before SteamLibrary.inspect
            // sees it.
            size = Files.size(dll);
        } catch (IOException e) {
            return Check.failed(LIBRARY, "cannot read " + dll, "Check the file is not locked.");
        }
        SteamLibrary.Candidate candidate = SteamLibrary.inspect(dll);
        if (!candidate.usable()) {
            return Check.failed(LIBRARY,
                    dll + " is too old for this mod - " + candidate.describe(),
                    "The mod normally replaces this by itself. Failing that, install or update any recent Steam game, "
                            + "or put a newer steam_api64.dll in the mod config folder.");
        }
        return Check.ok(LIBRARY, dll + " (SDK " + candidate.sdkVersion() + ", " + size + " bytes)");
    }

    private static Check checkAppIdFile(Path workingDirectory) {
        Path file = workingDirectory.resolve(APP_ID_FILE);
        String wanted = Integer.toString(SteamNative.TEST_APP_ID);
        // A directory with this name also counts as missing.
        if (!Files.isRegularFile(file)) {
            return Check.failed(APP_ID_FILE, "missing from " + workingDirectory,
                    "The mod writes this itself; a read-only game folder would stop it.");
        }
        try {
            // Trimming lets a trailing newline or spaces pass. The rest must match the wanted text
            // exactly.
            String content = Files.readString(file).trim();
            return content.equals(wanted)
                    ? Check.ok(APP_ID_FILE, "present, app " + content)
                    : Check.failed(APP_ID_FILE, "contains " + content + ", expected " + wanted,
                            "Another Steam tool probably wrote it. Delete the file and restart.");
        } catch (IOException e) {
            return Check.failed(APP_ID_FILE, "cannot be read", "Check the file permissions.");
        }
    }

    private static void addLiveChecks(List<Check> checks, Path dll) {
        // The handle is declared outside the try so the finally block can close it, and
        // explainFailedStart can ask it about the init, even when init() throws.
        SteamNative steam = null;
        try {
            steam = new SteamNative(dll);
            steam.init();
            checks.add(Check.ok(API_STARTS, "the Steam API answered"));
            checks.add(checkSignedIn(steam));
            checks.add(checkRelay(steam));
        } catch (RuntimeException e) {
            checks.add(explainFailedStart(steam, e));
            checks.add(Check.skipped(SIGNED_IN));
            checks.add(Check.skipped(RELAY));
        } finally {
            if (steam != null) {
                try {
                    steam.close();
                } catch (RuntimeException ignored) {
                    // a failed close does not change the report
                }
            }
        }
    }

    /**
     * Turns a failed {@code SteamAPI_Init} into a check with the right next step.
     */
    private static Check explainFailedStart(SteamNative steam, RuntimeException failure) {
        // steam is null when the SteamNative constructor itself threw. In that case only the
        // exception can be reported.
        Optional<SteamNative.InitOutcome> outcome = steam == null ? Optional.empty() : steam.lastInit();
        if (outcome.isEmpty()) {
            // Exceptions without a message fall back to toString, so the detail is never the text
            // "null".
            return Check.failed(API_STARTS, failure.getMessage() == null ? failure.toString() : failure.getMessage(), "");
        }
        SteamNative.InitOutcome result = outcome.get();
        if (result.ok()) {
            // The API started, so the failure came after it - the library is
            // missing something, not too old.
            return Check.failed(API_STARTS,
                    failure.getMessage() == null ? failure.toString() : failure.getMessage(),
                    "The Steam library in use is missing something this mod calls. Replace it with a newer "
                            + "steam_api64.dll, or delete the one in the mod config folder and restart so the mod "
                            + "picks another.");
        }
        String fix = switch (result.code()) {
            case SteamNative.InitOutcome.NO_STEAM_CLIENT ->
                    "Start the Steam desktop client and sign in, then restart Minecraft.";
            case SteamNative.InitOutcome.VERSION_MISMATCH ->
                    "The Steam client is older than the Steam library in use. Let Steam update.";
            default -> "Make sure Steam is running and signed in, then restart Minecraft.";
        };
        return Check.failed(API_STARTS, result.reason(), fix);
    }

    private static Check checkSignedIn(SteamNative steam) {
        long id = steam.steamId();
        // An id of 0 is treated as no account.
        if (id == 0) {
            return Check.failed(SIGNED_IN, "Steam reports no account",
                    "Sign in to the Steam client, then restart Minecraft.");
        }
        String name = steam.personaName();
        // The id is printed unsigned so a value with the top bit set is not shown as negative.
        return Check.ok(SIGNED_IN, (name.isBlank() ? "account" : name) + " (" + Long.toUnsignedString(id) + ")");
    }

    /**
     * Starts the relay network and waits up to {@link #RELAY_WAIT_MILLIS} for it
     * to become ready.
     */
    private static Check checkRelay(SteamNative steam) {
        steam.initRelayNetworkAccess();
        long deadline = System.currentTimeMillis() + RELAY_WAIT_MILLIS;
        // The status is read before any waiting, so a relay that is already ready returns without
        // sleeping.
        SteamNative.RelayStatus status = steam.relayStatus();
        while (!status.ready() && System.currentTimeMillis() < deadline) {
            steam.runCallbacks();
            try {
                Thread.sleep(RELAY_POLL_MILLIS);
            } catch (InterruptedException e) {
                // Leave the thread interrupted for the caller.
                Thread.currentThread().interrupt();
                // The loop ends early and the last status read decides the verdict.
                break;
            }
            status = steam.relayStatus();
        }
        if (status.ready()) {
            return Check.ok(RELAY, status.debugMessage().isBlank() ? "ready" : status.debugMessage());
        }
        // A relay that is not ready only warns, so healthy() can stay true.
        return Check.warning(RELAY, status.availabilityName() + " - " + status.debugMessage(),
                "A firewall or VPN can block Valve relays. Joining may still work over a direct route.");
    }
}
