/*
 * Runs the missing-mods flow around one ModDownloadSession, which is the single record of each
 * file's state. init lays out the file list and three footer buttons. A background thread feeds
 * progress and results into the session, while tick polls snapshots from it to update the list and
 * buttons. Every attempt starts with session.beginAttempt and must end with session.finishAttempt,
 * whether it succeeds, fails, is interrupted or its thread could not start. The back button
 * doubles as Cancel: it interrupts the worker and leaves the screen open.
 */
package dev.galtalio.mod.gui;

import dev.galtalio.launch.Relaunch;
import dev.galtalio.mod.Rejoin;
import dev.galtalio.sync.ModDownloadSession;
import dev.galtalio.sync.ModDownloader;
import dev.galtalio.sync.SyncPlan;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// The screen shown when a host is running mods the joiner does not have.
///
/// Files are downloaded one by one and installed as they finish. A finished file stays installed when another fails or the download is cancelled, and a retry fetches only the remaining files.
///
/// A restart happens only when the player asks for one; with a known host it is arranged to rejoin that host.
public class MissingModsScreen extends Screen {

    private static final Logger LOGGER = LoggerFactory.getLogger("galtalio");
    private static final Component TITLE = Component.literal("Missing Mods");
    private static final int PANEL_WIDTH = 420;
    private static final int WIDGET_HEIGHT = 20;
    private static final int CONTENT_TOP = 56;
    private static final int FOOTER_HEIGHT = 40;
    private static final int STATUS_HEIGHT = 38;
    private static final int PANEL_PADDING = 8;
    private static final int LINE = 11;
    private static final int PANEL_FILL = 0xBE161616;
    private static final int PANEL_EDGE = 0xFF3E3E3E;
    private static final int NOTE_COLOR = 0xBEFFFFFF;
    private static final int GOOD_COLOR = 0xFF7ABE7A;
    private static final int BAD_COLOR = 0xFFE28C8C;

    private final Screen lastScreen;
    private final SyncPlan plan;
    /**
     * Zero means no host is known. Restart then relaunches without a rejoin target, and the status
     * asks the player to join again.
     */
    private final long hostSteamId;
    /**
     * Captured once from the plan; its size is the fixed total in every "Installed N of M"
     * message.
     */
    private final List<SyncPlan.Requirement> requirements;
    private final ModDownloadSession session;
    private MissingModListWidget list;
    private Button actionButton;
    private Button restartButton;
    private Button backButton;
    /// The background download, interrupted to cancel it.
    private volatile Thread downloadThread;
    /**
     * Set by the first attempt and never cleared, it moves the status from the pre-download
     * summary to the result summaries.
     */
    private boolean attempted;
    /**
     * Set when Back is pressed during a download and cleared by the next attempt. While it is set,
     * the status reads "Cancelling" and the back button stays disabled, so the interrupt is not
     * sent again.
     */
    private boolean cancelling;
    /**
     * Once a relaunch could not be arranged, this stays true for the life of the screen. It
     * disables Restart and switches the status to the launcher advice.
     */
    private boolean restartFailed;
    /// A message replacing the live status line, such as the reason a requested restart could not start.
    private Component notice;

    public MissingModsScreen(Screen lastScreen, SyncPlan plan, long hostSteamId) {
        super(TITLE);
        this.lastScreen = lastScreen;
        this.plan = plan;
        this.hostSteamId = hostSteamId;
        this.requirements = plan.unsatisfied();
        this.session = new ModDownloadSession(plan);
    }

    @Override
    protected void init() {
        int panelWidth = Math.min(PANEL_WIDTH, width - 40);
        int left = width / 2 - panelWidth / 2;
        int listTop = CONTENT_TOP + 30;
        // The list fills the space left by the header, status block and footer, and is never under
        // 24; a 400-high screen gives 400 - 40 - 38 - 86 = 236.
        int listHeight = Math.max(24, height - FOOTER_HEIGHT - STATUS_HEIGHT - listTop);
        this.list = new MissingModListWidget(minecraft, panelWidth, listHeight, left, listTop);
        // Built from the session rather than the plan, so running init again, as on a resize,
        // shows the current progress.
        this.list.setStates(session.snapshots());
        addRenderableWidget(list);

        int footerY = height - FOOTER_HEIGHT + 10;
        int backWidth = Math.min(60, panelWidth / 5);
        int restartWidth = Math.min(100, panelWidth / 4);
        // The download button takes the width left over. At panel width 420 the buttons are 244,
        // 100 and 60 wide with 8-pixel gaps, ending at the panel's right edge.
        int downloadWidth = panelWidth - backWidth - restartWidth - PANEL_PADDING * 2;
        this.actionButton = addRenderableWidget(Button.builder(Component.literal("Download & Install"), (button) -> startDownload())
                .bounds(left, footerY, downloadWidth, WIDGET_HEIGHT).build());
        this.restartButton = addRenderableWidget(Button.builder(Component.literal("Restart now"), (button) -> restart())
                .bounds(left + downloadWidth + PANEL_PADDING, footerY, restartWidth, WIDGET_HEIGHT).build());
        this.backButton = addRenderableWidget(Button.builder(CommonComponents.GUI_BACK, (button) -> onClose())
                .bounds(left + panelWidth - backWidth, footerY, backWidth, WIDGET_HEIGHT).build());
        this.actionButton.setTooltip(Tooltip.create(Component.literal("Downloads only the remaining files. Installed files are kept.")));
        this.restartButton.setTooltip(Tooltip.create(Component.literal(
                "Loads installed mods. Failed downloads and manual installs may still need attention.")));
        this.backButton.setTooltip(Tooltip.create(Component.literal(
                "During a download, Cancel stops it and keeps files already installed.")));
        refreshButtons();
    }

    @Override
    public void tick() {
        super.tick();
        // Polling here is how the worker's progress reaches the list; the worker never touches
        // widgets.
        list.updateStates(session.snapshots());
        refreshButtons();
    }

    /**
     * Label priority is busy, then failed, then remaining, then installed; 2 failed files read
     * "Retry failed (2)". The action button is enabled only when idle with files remaining.
     * Restart needs idle, at least one installed file and a relaunch that is available and has not
     * failed.
     */
    private void refreshButtons() {
        boolean busy = session.downloading();
        int remaining = session.remainingDownloadCount();
        int failed = session.failedCount();
        actionButton.setMessage(Component.literal(busy ? "Downloading..."
                : failed > 0 ? "Retry failed (" + failed + ")"
                : remaining > 0 ? "Download & Install"
                : session.installedCount() > 0 ? "Installed" : "No downloads"));
        actionButton.active = !busy && remaining > 0;
        restartButton.active = !busy && session.installedCount() > 0
                && Relaunch.available() && !restartFailed;
        backButton.setMessage(busy ? Component.literal("Cancel") : CommonComponents.GUI_BACK);
        backButton.active = !busy || !cancelling;
    }

    public boolean downloading() {
        return session.downloading();
    }

    @Override
    public void removed() {
        // Stop the download instead of letting it run on after the screen is gone.
        Thread worker = downloadThread;
        // The volatile field is read once, so the check and the interrupt act on the same thread.
        if (session.downloading() && worker != null) {
            worker.interrupt();
        }
        super.removed();
    }

    public void startDownload() {
        // A null attempt means the session did not start one, and the screen is left unchanged.
        SyncPlan attempt = session.beginAttempt();
        if (attempt == null) {
            return;
        }
        this.attempted = true;
        this.cancelling = false;
        this.notice = null;
        refreshButtons();

        try {
            Path mods = FabricLoader.getInstance().getGameDir().resolve("mods");
            // A daemon thread, so an unfinished download does not keep the JVM alive once the game
            // exits.
            downloadThread = Thread.ofPlatform()
                    .daemon()
                    .name("galtalio-mod-download")
                    .unstarted(() -> runDownload(attempt, mods));
            downloadThread.start();
        } catch (RuntimeException exception) {
            LOGGER.error("could not start mod download", exception);
            session.finishAttempt("Could not start the download. Please retry.");
            refreshButtons();
        }
    }

    private void runDownload(SyncPlan attempt, Path mods) {
        // Passed to finishAttempt on every exit path; it is replaced only when the thread was
        // interrupted.
        String unfinished = "Download stopped unexpectedly. Please retry.";
        try {
            ModDownloader downloader = new ModDownloader();
            // Each file is downloaded as its own one-requirement plan. That way the interrupt flag
            // is checked between files, and each result reaches the session as soon as it exists.
            for (SyncPlan.Requirement requirement : attempt.unsatisfied()) {
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                for (ModDownloader.Result result : downloader.download(
                        SyncPlan.of(List.of(requirement)), mods, session::progress)) {
                    // Recording each result right away keeps earlier installs counted if a later
                    // file fails or the loop is cancelled.
                    session.result(result);
                    if (result.installed()) {
                        LOGGER.info("{}: {}", result.wanted().modId(), result.detail());
                    } else {
                        LOGGER.warn("{}: {}", result.wanted().modId(), result.detail());
                    }
                }
            }
        } catch (RuntimeException exception) {
            LOGGER.error("mod download stopped unexpectedly", exception);
        } finally {
            // Runs on the interrupt path too, so the screen can never be left stuck with nothing running.
            if (Thread.currentThread().isInterrupted()) {
                unfinished = "Download cancelled. Retry to finish this file.";
            }
            // Also runs after a RuntimeException, which is only logged, so the screen always gets
            // its controls back.
            session.finishAttempt(unfinished);
        }
    }

    /**
     * Checks run in priority order: a notice, then a live download, then the summary before any
     * attempt, then failures, then the finished summary.
     */
    private Component status() {
        if (notice != null) {
            return notice;
        }
        int installed = session.installedCount();
        int manual = session.manualCount();
        int failed = session.failedCount();
        if (session.downloading()) {
            return Component.literal(cancelling
                    ? "Cancelling the download..."
                    : "Installed " + installed + " of " + requirements.size()
                    + ". Downloading the remaining files...");
        }
        if (!attempted) {
            return Component.literal(session.remainingDownloadCount()
                    + " can be downloaded from the mod indexes."
                    + (manual > 0 ? " " + manual + " need manual installation." : ""));
        }
        if (failed > 0) {
            return Component.literal("Installed " + installed + " of " + requirements.size()
                    + ". " + failed + " failed: see each file for the reason. Retry keeps the installed files."
                    + (manual > 0 ? " " + manual + " need manual installation." : ""));
        }
        // Take 3 files, 2 installed and 1 manual, with relaunch available and a known host. The
        // status reads "Installed 2 of 3. 1 need manual installation. Restart to load them and
        // return to the host." With nothing installed, the restart advice is left out.
        String next = Relaunch.available() && !restartFailed
                ? hostSteamId == 0L
                ? "Restart to load them, then join again."
                : "Restart to load them and return to the host."
                : "Restart Minecraft from your launcher to load them.";
        return Component.literal("Installed " + installed + " of " + requirements.size()
                + ". " + (manual > 0 ? manual + " need manual installation. " : "")
                + (installed > 0 ? next : ""));
    }

    /// Arms a relaunch that rejoins the host, when there is one, and quits.
    public void restart() {
        // Repeats the Restart button's enabling rules, since this method is public and can be
        // called without the button.
        if (session.downloading() || session.installedCount() == 0 || !Relaunch.available() || restartFailed) {
            return;
        }
        try {
            // A zero host id passes an empty map; otherwise the map from Rejoin.to for that host
            // is passed.
            Relaunch.onExit(hostSteamId == 0L ? Map.of() : Rejoin.to(hostSteamId));
        } catch (IOException exception) {
            LOGGER.error("could not arrange a restart", exception);
            // On failure the game keeps running, Restart stays disabled and the notice replaces
            // the status line.
            restartFailed = true;
            notice = Component.literal(
                    "Could not restart. Close Minecraft and start it from your launcher.");
            refreshButtons();
            return;
        }
        LOGGER.info("restarting to load {} newly installed mods", session.installedCount());
        minecraft.stop();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int panelWidth = Math.min(PANEL_WIDTH, width - 40);
        int left = width / 2 - panelWidth / 2;
        int bottom = height - FOOTER_HEIGHT;
        // Makes a 1-pixel border by filling a rectangle one pixel larger on every side with the
        // edge colour, then the inside with the panel colour. Both fills come before super, so the
        // widgets draw on top.
        graphics.fill(left - PANEL_PADDING - 1, CONTENT_TOP - 1, left + panelWidth + PANEL_PADDING + 1, bottom + 1, PANEL_EDGE);
        graphics.fill(left - PANEL_PADDING, CONTENT_TOP, left + panelWidth + PANEL_PADDING, bottom, PANEL_FILL);

        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        centred(graphics, TITLE, 16, 0xFFFFFFFF);
        centred(graphics, Component.literal("The host is running mods you do not have"), 30, NOTE_COLOR);
        graphics.text(font, Component.literal(requirements.size() == 1
                ? "1 mod needs attention"
                : requirements.size() + " mods need attention"), left, CONTENT_TOP + 6, 0xFFFFFFFF);
        int skipped = plan.hostOnly().size();
        if (skipped > 0) {
            graphics.text(font, Component.literal(skipped + " client-side host mods skipped"), left, CONTENT_TOP + 17, NOTE_COLOR);
        }

        // A notice is always a problem, so it is never shown in the good colour.
        boolean good = notice == null && session.failedCount() == 0 && session.manualCount() == 0;
        // Status lines run 11 pixels apart from 34 pixels above the footer and stop before
        // crossing it, so at most three lines show and longer text is cut.
        int y = bottom - STATUS_HEIGHT + 4;
        for (FormattedCharSequence line : font.split(status(), panelWidth)) {
            if (y + LINE > bottom) break;
            graphics.text(font, line, left, y, good ? GOOD_COLOR : BAD_COLOR);
            y += LINE;
        }
    }

    private void centred(GuiGraphicsExtractor graphics, Component text, int y, int color) {
        graphics.text(font, text, width / 2 - font.width(text) / 2, y, color);
    }

    @Override
    public void onClose() {
        // Back during a download only asks to cancel: the worker is interrupted and the screen
        // stays open. A later close, once the session is idle, returns to lastScreen.
        if (session.downloading()) {
            cancelling = true;
            Thread worker = downloadThread;
            if (worker != null) {
                worker.interrupt();
            }
            refreshButtons();
            return;
        }
        minecraft.gui.setScreen(lastScreen);
    }

}
