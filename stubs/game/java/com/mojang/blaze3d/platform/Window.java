/* Stand-in for the game (see README): not Mojang's or Fabric's code, only what Galtalio calls. */
package com.mojang.blaze3d.platform;

/** The game window; there is none, so this is a 1920 x 1080 window at GUI scale 3. */
public class Window {
    public int getGuiScaledWidth() {
        return 640;
    }

    public int getGuiScaledHeight() {
        return 360;
    }
}
