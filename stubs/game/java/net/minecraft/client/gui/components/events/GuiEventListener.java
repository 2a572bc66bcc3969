/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.client.gui.components.events;

/** Something that takes clicks and keys. */
public interface GuiEventListener {
}
