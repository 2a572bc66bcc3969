/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.client.gui.narration;

/** Something the narrator can read out. */
public interface NarratableEntry {
}
