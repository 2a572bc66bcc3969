/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

/** A list of rows, each drawing its own content and holding its own widgets. */
public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>>
        extends AbstractWidget {
    protected final Minecraft minecraft;
    private final int itemHeight;
    private final List<E> entries = new ArrayList<>();

    public ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.literal(""));
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    public void updateSizeAndPosition(int width, int height, int x, int y) {
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
    }

    protected void clearEntries() {
        entries.clear();
    }

    protected int addEntry(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    public List<E> children() {
        return entries;
    }

    public int getRowWidth() {
        return 220;
    }

    /** Draws every row, one under the other; rows are not scrolled. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Unlike the game's list, which clips rows to its own height and skips rows out of view,
        // this stub draws every row, even below the list's bottom edge, and always passes hovered
        // as false.
        int left = x + (width - getRowWidth()) / 2;
        for (int index = 0; index < entries.size(); index++) {
            E entry = entries.get(index);
            entry.place(left, y + 2 + index * itemHeight, getRowWidth(), itemHeight - 4);
            entry.extractContent(graphics, mouseX, mouseY, false, partialTick);
        }
    }

    /** One row; its content box is set by the list before it draws. */
    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        private int contentX;
        private int contentY;
        private int contentWidth;
        private int contentHeight;

        void place(int x, int y, int width, int height) {
            contentX = x;
            contentY = y;
            contentWidth = width;
            contentHeight = height;
        }

        public int getContentX() {
            return contentX;
        }

        public int getContentY() {
            return contentY;
        }

        public int getContentHeight() {
            return contentHeight;
        }

        public int getContentRight() {
            return contentX + contentWidth;
        }

        public int getContentBottom() {
            return contentY + contentHeight;
        }

        public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                            boolean hovered, float partialTick);

        public abstract List<? extends GuiEventListener> children();

        public abstract List<? extends NarratableEntry> narratables();
    }
}
