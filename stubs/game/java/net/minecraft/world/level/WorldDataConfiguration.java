/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.world.level;

/** Which data packs and features a world uses; only the default exists here. */
public record WorldDataConfiguration(String name) {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration("vanilla");
}
