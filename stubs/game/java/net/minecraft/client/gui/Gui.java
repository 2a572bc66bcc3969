/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

/** What the player sees: the screen on top, if any, and the overlay. */
public class Gui {
    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A chat line: the player reads it in the console. */
    public void addMessage(Component message) {
        System.out.println("[chat] " + message.getString());
    }

    public Screen screen() {
        return screen;
    }

    /**
     * Closes the current screen and opens {@code next}; outside a world no screen at all means the
     * title screen.
     */
    public void setScreen(Screen next) {
        if (next == null && minecraft.level == null) {
            next = new TitleScreen();
        }
        Screen old = screen;
        if (old != null) {
            old.removed();
        }
        screen = next;
        if (next != null) {
            next.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }
}
