/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

/** Draws each frame into its main target. */
public class GameRenderer {
    private final RenderTarget mainRenderTarget = new RenderTarget();

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }
}
