/* Stand-in for the game (see README): not Mojang's or Fabric's code, only what Galtalio calls. */
package com.mojang.blaze3d.pipeline;

/** What was drawn last: with no renderer, the frame is kept as text. */
public class RenderTarget {
    private volatile String frame = "";

    public void store(String frame) {
        this.frame = frame;
    }

    public String frame() {
        return frame;
    }
}
