/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.resources;

/** A namespaced name such as {@code galtalio:avatar/1}. */
public record Identifier(String namespace, String path) {
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
