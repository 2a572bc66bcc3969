/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.util;

/** One line of laid-out text. */
public record FormattedCharSequence(String text) {
}
