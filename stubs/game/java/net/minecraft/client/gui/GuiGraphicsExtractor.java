/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * One frame's drawing. There is no renderer: the text, fills, images and widgets drawn are
 * recorded in order, and the frame can be read back as text.
 */
public class GuiGraphicsExtractor {
    /** One thing drawn, as a line of the frame's text. */
    public record Drawn(String kind, int x, int y, String text) {}

    private final List<Drawn> drawn = new ArrayList<>();
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private List<FormattedCharSequence> tooltip = List.of();

    public void fill(int x1, int y1, int x2, int y2, int color) {
        drawn.add(new Drawn("fill", x1, y1, (x2 - x1) + "x" + (y2 - y1) + " #" + Integer.toHexString(color)));
    }

    public void text(Font font, Component text, int x, int y, int color) {
        drawn.add(new Drawn("text", x, y, text.getString()));
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawn.add(new Drawn("text", x, y, text.text()));
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int textureWidth, int textureHeight) {
        drawn.add(new Drawn("image", x, y, texture + " " + width + "x" + height));
    }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
        tooltip = List.copyOf(lines);
    }

    /** Called by each widget as it draws itself. */
    public void widget(AbstractWidget widget) {
        widgets.add(widget);
        drawn.add(new Drawn("widget", widget.getX(), widget.getY(), widget.describe()));
    }

    public List<Drawn> drawn() {
        return List.copyOf(drawn);
    }

    /** The widgets drawn, in drawing order: what a click can reach. */
    public List<AbstractWidget> widgets() {
        return List.copyOf(widgets);
    }

    /**
     * The frame as text: every text and widget drawn, top to bottom, those on the same height on
     * one line, left to right; fills and images left out.
     */
    public String describe() {
        StringBuilder out = new StringBuilder();
        Integer row = null;
        for (Drawn item : drawn.stream()
                .filter(item -> item.kind().equals("text") || item.kind().equals("widget"))
                .sorted(Comparator.comparingInt(Drawn::y).thenComparingInt(Drawn::x))
                .toList()) {
            out.append(row == null ? "  " : row == item.y() ? "  " : "\n  ").append(item.text());
            row = item.y();
        }
        if (row != null) out.append('\n');
        for (FormattedCharSequence line : tooltip) {
            out.append("  (tooltip) ").append(line.text()).append('\n');
        }
        return out.toString();
    }
}
