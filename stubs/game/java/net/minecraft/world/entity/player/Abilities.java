/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
    public boolean mayfly;
}
