/* Stand-in for the game (see README): not Mojang's or Fabric's code, only what Galtalio calls. */
package net.fabricmc.api;

/** A mod's `main` entrypoint. */
public interface ModInitializer {
    void onInitialize();
}
