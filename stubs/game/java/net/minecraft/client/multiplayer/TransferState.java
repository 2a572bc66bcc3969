/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.client.multiplayer;

/** What a server hands on when it transfers a player elsewhere; nothing here does. */
public record TransferState() {
}
