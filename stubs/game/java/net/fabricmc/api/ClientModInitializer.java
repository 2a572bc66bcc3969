/* Stand-in for the game (see README): not Mojang's or Fabric's code, only what Galtalio calls. */
package net.fabricmc.api;

/** A mod's `client` entrypoint, run after every `main` one. */
public interface ClientModInitializer {
    void onInitializeClient();
}
