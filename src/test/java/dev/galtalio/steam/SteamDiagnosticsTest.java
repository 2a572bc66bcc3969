/*
 * Runs SteamDiagnostics against an optional library path and a folder, then checks each check's
 * status, its detail text and the report's summary. The checks form a chain: after the first
 * failure, each later check asserted here is SKIPPED, and firstProblem names the one that failed.
 */
package dev.galtalio.steam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galtalio.steam.SteamDiagnostics.Status;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SteamDiagnosticsTest {
    @TempDir
    Path dir;

    /**
     * Lists the statuses in report order so a test can compare a slice of them in one assertion.
     */
    private static List<Status> statuses(SteamDiagnostics.Report report) {
        return report.checks().stream().map(SteamDiagnostics.Check::status).toList();
    }

    @Test
    void withoutALibraryTheRestIsSkippedAndTheLibraryIsTheProblem() {
        SteamDiagnostics.Report report = SteamDiagnostics.run(Optional.empty(), dir);
        // subList(1, 6) covers the five checks from the library onward; the check at index 0 is
        // not asserted.
        assertEquals(List.of(Status.FAILED, Status.SKIPPED, Status.SKIPPED, Status.SKIPPED, Status.SKIPPED),
                statuses(report).subList(1, 6));
        assertFalse(report.healthy());
        assertEquals("Steam library", report.firstProblem().orElseThrow().name());
        // Pins the exact layout of describe(): status, name padded to a column, detail, then an
        // indented hint line.
        assertTrue(report.describe().contains("\n  FAILED  Steam library          no steam_api64.dll found\n"
                + "          -> Install any Steam game, or put steam_api64.dll in the mod config folder.\n"));
    }

    @Test
    void anOldLibraryOrAWrongAppIdStopsBeforeSteamStarts() throws Exception {
        // Only the SteamUser export is present, so the library check at index 1 reports the
        // library as too old.
        Path old = PeFile.write(dir.resolve("old.dll"), List.of("SteamAPI_SteamUser_v023"));
        assertTrue(SteamDiagnostics.run(Optional.of(old), dir).checks().get(1).detail().contains("is too old"));

        Path current = PeFile.write(dir.resolve("current.dll"), PeFile.CURRENT);
        // With a current library, the next check looks for steam_appid.txt in dir and reports it
        // missing.
        assertEquals("missing from " + dir, SteamDiagnostics.run(Optional.of(current), dir).checks().get(2).detail());
        Files.writeString(dir.resolve("steam_appid.txt"), "730\n");
        SteamDiagnostics.Report wrongApp = SteamDiagnostics.run(Optional.of(current), dir);
        // The trailing newline written above is not part of the reported value.
        assertEquals("contains 730, expected 480", wrongApp.checks().get(2).detail());
        // A wrong app id ends the chain, so the API start check at index 3 is skipped.
        assertEquals(Status.SKIPPED, wrongApp.checks().get(3).status());
    }

    @Test
    void aLibraryThatCannotLoadFailsTheApiStart() throws Exception {
        Path current = PeFile.write(dir.resolve("current.dll"), PeFile.CURRENT);
        Files.writeString(dir.resolve("steam_appid.txt"), "480");
        SteamDiagnostics.Report report = SteamDiagnostics.run(Optional.of(current), dir);
        // The image has exports but nothing that can run, so the library and app id checks pass
        // and the API start fails.
        assertEquals(List.of(Status.OK, Status.OK, Status.FAILED, Status.SKIPPED, Status.SKIPPED),
                statuses(report).subList(1, 6));
        assertEquals("Steam API starts", report.firstProblem().orElseThrow().name());
    }
}
