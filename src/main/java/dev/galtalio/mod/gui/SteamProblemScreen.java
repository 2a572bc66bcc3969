/*
 * Displays the latest Steam diagnostic report as a panel with one row per check, coloured by
 * status, and a strip at the panel's foot for the first problem that has fix text, above Check
 * Again and Back buttons. Check Again runs the supplied recheck on a background thread, and so can
 * opening the screen. The fresh report is swapped in on the client thread. The rechecking flag
 * allows one recheck at a time, and checkedOnce stops the open-time check from repeating when init
 * runs again.
 */
package dev.galtalio.mod.gui;

import dev.galtalio.steam.SteamDiagnostics;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;

/**
 * Shown when Galtalio cannot talk to Steam: lists every diagnostic check with its verdict, then shows the suggested fix for the first problem, with a button to recheck.
 */
public class SteamProblemScreen extends Screen {

    private static final Component TITLE = Component.literal("Steam is not ready");
    private static final Component SUBTITLE = Component.literal("Sharing needs a running, signed-in Steam client");

    private static final int PANEL_WIDTH = 380;
    private static final int WIDGET_HEIGHT = 20;
    private static final int CONTENT_TOP = 52;
    private static final int FOOTER_HEIGHT = 40;
    private static final int PANEL_PADDING = 8;

    private static final int ROW_HEIGHT = 13;
    private static final int LINE = 11;

    /**
     * ARGB.color takes alpha first, so the panel fill and the dim detail and skipped colours are
     * partly transparent.
     */
    private static final int PANEL_FILL = ARGB.color(190, 22, 22, 22);
    private static final int PANEL_EDGE = ARGB.color(255, 62, 62, 62);
    private static final int OK_COLOR = ARGB.color(255, 122, 190, 122);
    private static final int WARNING_COLOR = ARGB.color(255, 226, 190, 90);
    private static final int FAILED_COLOR = ARGB.color(255, 232, 110, 110);
    private static final int SKIPPED_COLOR = ARGB.color(130, 255, 255, 255);
    private static final int NAME_COLOR = ARGB.color(255, 255, 255, 255);
    private static final int DETAIL_COLOR = ARGB.color(165, 255, 255, 255);
    private static final int FIX_FILL = ARGB.color(255, 74, 48, 48);

    private final Screen lastScreen;

    /** Produces a fresh report; run off the render thread so a slow recheck cannot freeze the screen. */
    private final Supplier<SteamDiagnostics.Report> recheck;

    private final boolean checkOnOpen;

    /**
     * Each finished recheck replaces this whole field, and drawing reads only this field, so a new
     * report shows from the next frame.
     */
    private SteamDiagnostics.Report report;

    private Button retry;

    /**
     * True from the moment a recheck starts until its result is applied; while set, further
     * recheck requests return at once.
     */
    private volatile boolean rechecking;

    private boolean checkedOnce;

    /** @param lastScreen the screen to return to when this one is closed */
    public SteamProblemScreen(Screen lastScreen, SteamDiagnostics.Report report, Supplier<SteamDiagnostics.Report> recheck) {
        this(lastScreen, report, recheck, false);
    }

    /**
     * @param checkOnOpen whether opening the screen runs a fresh check
     */
    public SteamProblemScreen(Screen lastScreen, SteamDiagnostics.Report report, Supplier<SteamDiagnostics.Report> recheck, boolean checkOnOpen) {
        super(TITLE);
        this.lastScreen = lastScreen;
        this.report = report;
        this.recheck = recheck;
        this.checkOnOpen = checkOnOpen;
    }

    @Override
    protected void init() {
        // Panel width is capped at 380 and keeps at least 20 pixels each side. A 320-wide screen
        // gives 280, so halfWidth is min(140, 136) = 136, and the two buttons sit 4 pixels either
        // side of centre.
        int width = Math.min(PANEL_WIDTH, this.width - 40);
        int footerTop = this.height - FOOTER_HEIGHT + 10;
        int halfWidth = Math.min(140, (width - 8) / 2);

        // The button is kept in a field so a running recheck can disable it and re-enable it when
        // the report arrives.
        this.retry = this.addRenderableWidget(Button.builder(Component.literal("Check Again"), button -> this.recheckNow())
                .bounds(this.width / 2 - halfWidth - 4, footerTop, halfWidth, WIDGET_HEIGHT)
                .build());

        this.addRenderableWidget(Button.builder(CommonComponents.GUI_BACK, button -> this.onClose())
                .bounds(this.width / 2 + 4, footerTop, halfWidth, WIDGET_HEIGHT)
                .build());

        // init runs again on every resize; only the first one triggers the check.
        if (checkOnOpen && !checkedOnce) {
            checkedOnce = true;
            recheckNow();
        }
    }

    private void recheckNow() {
        if (rechecking) {
            return;
        }
        rechecking = true;
        retry.active = false;

        // A daemon thread, so a recheck that never returns cannot keep the JVM from exiting.
        Thread.ofPlatform()
                .daemon()
                .name("galtalio-recheck")
                .start(() -> {
                    SteamDiagnostics.Report fresh = recheck.get();
                    // The result is applied through minecraft.execute on the client thread, the
                    // thread that draws and handles the button. The report, the flag and the
                    // button all change there together.
                    minecraft.execute(() -> {
                        report = fresh;
                        rechecking = false;
                        retry.active = true;
                    });
                });
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int width = Math.min(PANEL_WIDTH, this.width - 40);
        int left = this.width / 2 - width / 2;
        int top = CONTENT_TOP;
        int bottom = this.height - FOOTER_HEIGHT;

        // The edge rectangle is one pixel larger on every side than the fill drawn inside it,
        // which leaves a one-pixel border. Both are drawn before any text so the text lands on
        // top.
        graphics.fill(left - PANEL_PADDING - 1, top - 1, left + width + PANEL_PADDING + 1, bottom + 1, PANEL_EDGE);
        graphics.fill(left - PANEL_PADDING, top, left + width + PANEL_PADDING, bottom, PANEL_FILL);

        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        centred(graphics, TITLE, 16, NAME_COLOR);
        centred(graphics, SUBTITLE, 30, DETAIL_COLOR);

        List<SteamDiagnostics.Check> checks = report.checks();
        int nameColumn = 14;
        // Details start 10 pixels after the widest check name. A widest name of 60 pixels puts
        // them at 84. An empty list falls back to 80, which gives 104.
        int detailColumn = nameColumn + checks.stream().mapToInt(check -> font.width(check.name())).max().orElse(80) + 10;

        int y = top + PANEL_PADDING;
        for (SteamDiagnostics.Check check : checks) {
            graphics.text(font, Component.literal(mark(check.status())), left, y, colour(check.status()));
            graphics.text(font, Component.literal(check.name()), left + nameColumn, y, NAME_COLOR);
            // Each detail is clipped to whatever panel width remains after its column offset.
            graphics.text(font, Component.literal(trim(check.detail(), width - detailColumn)), left + detailColumn, y, DETAIL_COLOR);
            y += ROW_HEIGHT;
        }

        // Only the first problem is shown, and only when its fix text is non-blank. Its strip
        // covers the bottom 29 pixels of the panel, with the name on top and the fix one line
        // below.
        report.firstProblem()
                .filter(problem -> !problem.fix().isBlank())
                .ifPresent(problem -> {
                    int fixY = bottom - 22 - 4;
                    graphics.fill(left - PANEL_PADDING, fixY - 3, left + width + PANEL_PADDING, bottom, FIX_FILL);
                    graphics.text(font, Component.literal(problem.name()), left, fixY, FAILED_COLOR);
                    graphics.text(font, Component.literal(trim(problem.fix(), width)), left, fixY + LINE, NAME_COLOR);
                });
    }

    /** Clips text to a pixel width so a long detail cannot spill across the panel. */
    private String trim(String text, int pixels) {
        // Text that fits is returned unchanged. Otherwise characters drop from the end until the
        // text plus an ellipsis fits, so a very narrow width can leave only the ellipsis.
        if (font.width(text) <= pixels) {
            return text;
        }
        String kept = text;
        while (!kept.isEmpty() && font.width(kept + "...") > pixels) {
            kept = kept.substring(0, kept.length() - 1);
        }
        return kept + "...";
    }

    /**
     * This switch expression has no default, so a new Status constant has to be added here and in
     * colour before the code compiles.
     */
    private static String mark(SteamDiagnostics.Status status) {
        return switch (status) {
            case OK -> "+";
            case WARNING -> "!";
            case FAILED -> "x";
            case SKIPPED -> "-";
        };
    }

    private static int colour(SteamDiagnostics.Status status) {
        return switch (status) {
            case OK -> OK_COLOR;
            case WARNING -> WARNING_COLOR;
            case FAILED -> FAILED_COLOR;
            case SKIPPED -> SKIPPED_COLOR;
        };
    }

    private void centred(GuiGraphicsExtractor graphics, Component text, int y, int colour) {
        graphics.text(font, text, this.width / 2 - font.width(text) / 2, y, colour);
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(lastScreen);
    }
}
