/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.client;

/** Keyboard and clipboard; the clipboard is kept in memory and echoed. */
public class KeyboardHandler {
    private volatile String clipboard = "";

    public void setClipboard(String text) {
        clipboard = text;
        System.out.println("[clipboard] " + text);
    }

    public String getClipboard() {
        return clipboard;
    }
}
