/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/** The textures the game can draw, by name. */
public class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new ConcurrentHashMap<>();

    public void register(Identifier name, DynamicTexture texture) {
        textures.put(name, texture);
    }

    public DynamicTexture getTexture(Identifier name) {
        return textures.get(name);
    }
}
