/* Stand-in for the game (see README): not Mojang's or Fabric's code, only what Galtalio calls. */
package com.mojang.blaze3d.pipeline;

/** How something is drawn; only its name is kept. */
public record RenderPipeline(String name) {
}
