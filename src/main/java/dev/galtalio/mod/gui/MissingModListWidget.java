/*
 * Shows one row for each file the joiner lacks, with its name and version, a detail line that
 * depends on the file's state, a progress bar while downloading and a hover tooltip. setStates
 * builds rows from a list of ModDownloadSession.FileState snapshots. updateStates can be called
 * repeatedly: it swaps fresh snapshots into the existing rows by index and rebuilds only when the
 * count changes. Rows hold no widgets and read everything from their current snapshot on each
 * frame.
 */
package dev.galtalio.mod.gui;

import dev.galtalio.sync.ModDownloadSession;
import dev.galtalio.sync.SyncPlan;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class MissingModListWidget extends ContainerObjectSelectionList<MissingModListWidget.ModRow> {

    public static final int ROW_HEIGHT = 40;

    private static final int PADDING = 5;
    private static final int ROW_BACKGROUND = 0xFF3E3E3E;
    private static final int ROW_BACKGROUND_BLOCKED = 0xFF4A3030;
    private static final int ROW_BACKGROUND_INSTALLED = 0xFF26402B;
    private static final int NAME_COLOR = 0xFFFFFFFF;
    private static final int SOURCE_COLOR = 0xFF7ABE7A;
    private static final int BLOCKED_COLOR = 0xFFE28C8C;
    private static final int TRACK_COLOR = 0xFF232323;

    public MissingModListWidget(Minecraft minecraft, int width, int height, int x, int y) {
        super(minecraft, width, height, y, ROW_HEIGHT);
        updateSizeAndPosition(width, height, x, y);
    }

    /**
     * Discards all rows and builds new ones in the order given.
     */
    public void setStates(List<ModDownloadSession.FileState> states) {
        clearEntries();
        states.forEach((state) -> addEntry(new ModRow(minecraft, state)));
    }

    /**
     * When the count is unchanged, the row objects are kept and row i simply receives states[i],
     * so the caller must keep the same order. A different count falls back to a full rebuild.
     */
    public void updateStates(List<ModDownloadSession.FileState> states) {
        if (states.size() != children().size()) {
            setStates(states);
            return;
        }
        for (int index = 0; index < states.size(); index++) {
            children().get(index).state = states.get(index);
        }
    }

    @Override
    public int getRowWidth() {
        return width - 12;
    }

    public static class ModRow extends ContainerObjectSelectionList.Entry<ModRow> {

        private final Minecraft minecraft;
        /**
         * Not final, so updateStates can swap in a newer snapshot without rebuilding the row.
         */
        private ModDownloadSession.FileState state;

        ModRow(Minecraft minecraft, ModDownloadSession.FileState state) {
            this.minecraft = minecraft;
            this.state = state;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            int left = getContentX();
            int top = getContentY();
            int right = getContentRight();
            int bottom = getContentBottom();

            // Failed and manual files share the reddish blocked look, and installed files turn
            // green. Every other state uses the neutral background.
            boolean blocked = state.state() == ModDownloadSession.State.FAILED
                    || state.state() == ModDownloadSession.State.MANUAL;
            boolean installed = state.state() == ModDownloadSession.State.INSTALLED;
            graphics.fill(left, top, right, bottom, blocked
                    ? ROW_BACKGROUND_BLOCKED
                    : installed ? ROW_BACKGROUND_INSTALLED : ROW_BACKGROUND);

            // Text width inside the padding, kept at least 1 so that wrapping and the progress bar
            // never work with a zero or negative width.
            int usable = Math.max(1, right - left - PADDING * 2);
            String title = title();
            // A title wider than the row is cut so that the cut text plus "..." still fits within
            // usable.
            if (minecraft.font.width(title) > usable) {
                title = minecraft.font.plainSubstrByWidth(title, Math.max(0, usable - minecraft.font.width("...")))
                        + "...";
            }
            graphics.text(minecraft.font, Component.literal(title), left + PADDING, top + 4, NAME_COLOR);

            // The detail wraps to the usable width, but the loop stops once y passes top + 26.
            // Only lines at top + 15 and top + 26 are drawn, so at most two.
            int y = top + 15;
            for (FormattedCharSequence line : minecraft.font.split(Component.literal(detail()), usable)) {
                if (y > top + 26) break;
                graphics.text(minecraft.font, line, left + PADDING, y,
                        blocked ? BLOCKED_COLOR : SOURCE_COLOR);
                y += 11;
            }

            if (state.state() == ModDownloadSession.State.DOWNLOADING) {
                graphics.fill(left + PADDING, bottom - 4, right - PADDING, bottom - 2, TRACK_COLOR);
                // A total of 0 or less shows only the empty track. Otherwise, 512 of 2048 bytes
                // with usable 300 fills 75 pixels, and the ratio is capped at 1 so that extra
                // bytes cannot overdraw.
                if (state.totalBytes() > 0) {
                    double progress = Math.min(1.0D, (double) state.downloadedBytes() / state.totalBytes());
                    int end = left + PADDING + (int) (usable * progress);
                    graphics.fill(left + PADDING, bottom - 4, end, bottom - 2, SOURCE_COLOR);
                }
            }

            if (hovered) {
                // Drawn after every row, so an adjacent one cannot hide it.
                Component tooltip = Component.literal(title() + "\n"
                        + state.requirement().wanted().fileName() + "\n"
                        + detail());
                // Wrapped to at most 300 pixels, or to 30 pixels less than the scaled window width
                // when that is smaller.
                graphics.setTooltipForNextFrame(minecraft.font, minecraft.font.split(tooltip,
                        Math.min(300, minecraft.getWindow().getGuiScaledWidth() - 30)), mouseX, mouseY);
            }
        }

        private String title() {
            return state.requirement().wanted().name() + " " + state.requirement().wanted().version();
        }

        private String detail() {
            SyncPlan.Requirement requirement = state.requirement();
            // The switch expression must cover every State constant. FAILED shows the snapshot's
            // own detail text instead of a fixed message.
            return switch (state.state()) {
                // For a waiting file the line reads "Missing" when there is no local copy, or else
                // the local version, followed by the requirement's source name.
                case WAITING -> (requirement.missing()
                        ? "Missing"
                        : "You have " + requirement.local().version())
                        + " - from " + requirement.source().source();
                case MANUAL -> "Not found in the indexes. Install this mod by hand.";
                // The percentage uses integer division and is capped at 100; 1536 of 2048 bytes
                // reads "1.5 KiB / 2.0 KiB (75%)".
                case DOWNLOADING -> "Downloading " + bytes(state.downloadedBytes())
                        + (state.totalBytes() > 0
                        ? " / " + bytes(state.totalBytes()) + " ("
                        + Math.min(100L, state.downloadedBytes() * 100 / state.totalBytes()) + "%)"
                        : "");
                case VERIFYING -> "Checking that the file matches the host...";
                case INSTALLING -> "Installing the verified file...";
                case INSTALLED -> "Installed. Restart Minecraft to load this mod.";
                case FAILED -> state.detail();
            };
        }

        /**
         * Uses binary units with one decimal: 1023 gives "1023 B", 1536 gives "1.5 KiB" and
         * 1048576 gives "1.0 MiB". Locale.ROOT keeps the decimal separator a dot whatever the
         * player's locale.
         */
        private static String bytes(long bytes) {
            if (bytes < 1_024) return bytes + " B";
            if (bytes < 1_048_576) {
                return String.format(Locale.ROOT, "%.1f KiB", bytes / 1_024.0D);
            }
            return String.format(Locale.ROOT, "%.1f MiB", bytes / 1_048_576.0D);
        }

        /**
         * Rows have no interactive parts, so there is nothing to focus or narrate.
         */
        @Override
        public List<? extends GuiEventListener> children() {
            return List.of();
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of();
        }

    }

}
