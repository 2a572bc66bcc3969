/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.client.gui;

/** The in-game overlay, which can be hidden. */
public class Hud {
    private boolean hidden;

    public void toggle() {
        hidden = !hidden;
    }

    public boolean hidden() {
        return hidden;
    }
}
