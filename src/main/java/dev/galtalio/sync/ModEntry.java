package dev.galtalio.sync;

/**
 * One entry in the Host's published mod list.
 */
public record ModEntry(
        String modId,
        String name,
        String version,
        String fileName,
        /** SHA-512 as hex: the strong identity of this mod's jar. */
        String sha512,
        /** MurmurHash2 fingerprint. */
        long murmur2,
        long size,
        /** client / server / *. */
        String environment) {

    /**
     * Only mods for both sides, or with no declared environment, are shared
     * with a Guest.
     */
    public boolean sharedWithGuests() {
        // Exact, case-sensitive comparison: only null, blank or "*" count as shared, and "client"
        // or "server" never do.
        return environment == null
                || environment.isBlank()
                || "*".equals(environment);
    }

    /**
     * "Do I already have this one?" — by hash, never by file name. Two files
     * called mod.jar are routinely different mods; the same mod is routinely
     * under two names.
     */
    public boolean matches(ModEntry other) {
        // Case-sensitive string compare, so both hashes must use the same hex case. This entry's
        // hash must be non-null.
        return other != null && sha512.equals(other.sha512);
    }

    /** For the match screen: "Sodium 0.5.8 (sodium)" beats a bare hash. */
    public String describe() {
        return name + " " + version + " (" + modId + ")";
    }
}
