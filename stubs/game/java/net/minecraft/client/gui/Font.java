/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Measures text at a fixed width per character. */
public class Font {
    public static final int CHARACTER_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * CHARACTER_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** The longest start of {@code text} that fits in {@code width}. */
    public String plainSubstrByWidth(String text, int width) {
        return text.substring(0, Math.min(text.length(), Math.max(0, width / CHARACTER_WIDTH)));
    }

    /** Breaks text into lines no wider than {@code width}, at line breaks and spaces. */
    public List<FormattedCharSequence> split(Component text, int width) {
        int perLine = Math.max(1, width / CHARACTER_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (rest.length() > perLine) {
                int cut = rest.lastIndexOf(' ', perLine);
                if (cut <= 0) cut = perLine;
                lines.add(new FormattedCharSequence(rest.substring(0, cut)));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(new FormattedCharSequence(rest));
        }
        return lines;
    }
}
