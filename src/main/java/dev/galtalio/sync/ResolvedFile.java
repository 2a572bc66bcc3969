package dev.galtalio.sync;

/**
 * A place to obtain one mod's jar from. The jar is verified against the hash
 * the Host published before it is installed.
 */
public record ResolvedFile(
        String source,
        String fileName,
        /** Direct download URL on the source's CDN. */
        String downloadUrl,
        long size) {

    /**
     * Labels that appear in the install result as "from Modrinth" or "from CurseForge".
     */
    public static final String MODRINTH = "Modrinth";
    public static final String CURSEFORGE = "CurseForge";
}
