/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.world.level.levelgen;

import java.util.concurrent.ThreadLocalRandom;

/** The seed and generation switches of a new world. */
public record WorldOptions(long seed, boolean generateStructures) {
    public static WorldOptions defaultWithRandomSeed() {
        return new WorldOptions(ThreadLocalRandom.current().nextLong(), true);
    }
}
