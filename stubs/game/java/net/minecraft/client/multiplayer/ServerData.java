/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.client.multiplayer;

/** A server entry: its name, its address and where it came from. */
public class ServerData {
    public final String name;
    public final String ip;
    private final Type type;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public Type type() {
        return type;
    }

    public enum Type { LAN, REALM, OTHER }
}
