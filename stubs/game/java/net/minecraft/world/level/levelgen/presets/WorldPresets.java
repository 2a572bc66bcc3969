/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.world.level.levelgen.presets;

import java.util.List;

/** Ready-made world shapes. */
public final class WorldPresets {
    private WorldPresets() {}

    /** The dimensions of a normal world. */
    public static List<String> createNormalWorldDimensions() {
        return List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end");
    }
}
