/*
 * Follows each file of a plan through download attempts: two requirements have a resolved source
 * and start WAITING, one has none and stays MANUAL. The test runs two attempts and checks how
 * progress, results and the end of an attempt set each file's state, bytes and message.
 */
package dev.galtalio.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.galtalio.sync.ModDownloadSession.State;
import dev.galtalio.sync.ModDownloader.Progress;
import dev.galtalio.sync.ModDownloader.Result;
import dev.galtalio.sync.ModDownloader.Stage;

import java.util.List;

import org.junit.jupiter.api.Test;

class ModDownloadSessionTest {
    private final ModEntry alpha = SyncPlanTest.mod("alpha", "1", "a", "*");
    private final ModEntry beta = SyncPlanTest.mod("beta", "1", "b", "*");
    private final ModEntry gamma = SyncPlanTest.mod("gamma", "1", "c", "*");
    private final ModDownloadSession session = new ModDownloadSession(SyncPlan.of(List.of(
            new SyncPlan.Requirement(alpha, null, new ResolvedFile("Modrinth", "alpha.jar", "https://cdn.modrinth.com/a", 0)),
            new SyncPlan.Requirement(beta, null, new ResolvedFile("CurseForge", "beta.jar", "https://edge.forgecdn.net/b", 500)),
            new SyncPlan.Requirement(gamma, null, null))));

    private List<State> states() {
        return session.snapshots().stream().map(ModDownloadSession.FileState::state).toList();
    }

    @Test
    void unfinishedFilesFailAndOnlyThoseAreRetried() {
        assertEquals(List.of(State.WAITING, State.WAITING, State.MANUAL), states());
        // Alpha's source reports size 0 yet its total is 100, while beta's 500 is taken as given.
        assertEquals(100, session.snapshots().getFirst().totalBytes());
        assertEquals(500, session.snapshots().get(1).totalBytes());

        SyncPlan attempt = session.beginAttempt();
        assertEquals(2, attempt.unsatisfied().size());
        // A second attempt cannot begin while one is running.
        assertNull(session.beginAttempt());

        session.progress(new Progress(alpha, Stage.VERIFYING, 100, 100));
        // A later DOWNLOADING report does not move alpha back from VERIFYING or lower its bytes
        // from 100 to 40.
        session.progress(new Progress(alpha, Stage.DOWNLOADING, 40, 100));
        assertEquals(State.VERIFYING, states().getFirst());
        assertEquals(100, session.snapshots().getFirst().downloadedBytes());
        session.result(new Result(alpha, true, "installed"));
        session.progress(new Progress(beta, Stage.DOWNLOADING, 200, 500));
        // Ending the attempt turns beta, which had progress but no result, into FAILED; alpha
        // keeps INSTALLED.
        session.finishAttempt(null);

        assertEquals(List.of(State.INSTALLED, State.FAILED, State.MANUAL), states());
        assertEquals("Download did not finish; try again.", session.snapshots().get(1).detail());
        // Only beta counts as remaining; gamma is manual and never downloads.
        assertEquals(1, session.remainingDownloadCount());
        assertEquals(List.of(beta), session.beginAttempt().unsatisfied().stream().map(SyncPlan.Requirement::wanted).toList());
        // A failed result with an empty detail is shown with a generic message.
        session.result(new Result(beta, false, ""));
        session.finishAttempt(null);
        assertEquals("Could not install this mod.", session.snapshots().get(1).detail());
        assertEquals(List.of(1, 1, 1), List.of(session.installedCount(), session.failedCount(), session.manualCount()));
    }
}
