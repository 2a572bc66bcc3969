/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.client.multiplayer;

/** The world the client is in: its own singleplayer world, or a server's. */
public class ClientLevel {
    private final String name;

    public ClientLevel(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
