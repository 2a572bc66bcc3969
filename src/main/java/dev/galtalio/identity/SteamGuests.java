package dev.galtalio.identity;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Who we invented for the Steam person sitting on a proxy's other end.
 *
 * <p>From a SteamID64 and a display name this class derives a Minecraft UUID,
 * by name-based UUID over our namespace, and a login name that follows
 * {@link #nameFor Minecraft's own rules for what a login may be}.
 *
 * <p>The mapping is deterministic by construction: two hosts who agree on
 * nothing but this jar produce the same UUID for the same {@code SteamID64}.
 *
 * <p>Which Steam person is which is remembered by the proxy's local port for
 * the life of that tunnel.
 */
public final class SteamGuests {

  /** Folding steamIds into this namespace guarantees we never collide with a
   *  genuine Minecraft-issued (version-4) UUID. */
  private static final String UUID_NAMESPACE = "Galtalio:";

  /** {@code ^[A-Za-z0-9_]{3,16}$} is Minecraft's grammar for a login. */
  private static final int NAME_MIN = 3;
  /**
   * With the six-character prefix used below, the id fallback takes 14 of these 16 characters.
   */
  private static final int NAME_MAX = 16;

  /** proxy local port → the Steam person behind its other end */
  private static final Map<Integer, Guest> BY_PORT = new ConcurrentHashMap<>();

  private SteamGuests() {}

  /** Something we learned about a Steam person. */
  public record Guest(long steamId, UUID uuid, String name) {}

  /** Invent-or-recall the profile for {@code steamId}, and remember which
   *  connection it arrived on. */
  public static Guest register(int localPort, long steamId, String personaName) {
    // Both parts are recomputed on every call. The same id always gets the same UUID, but the name
    // follows whatever persona name is passed this time.
    var guest = new Guest(steamId, uuidFor(steamId), nameFor(steamId, personaName));
    // A port already in the map is overwritten, so each port holds only the latest guest.
    BY_PORT.put(localPort, guest);
    return guest;
  }

  /** The Steam person behind {@code localPort}, if this tunnel is ours. */
  public static Optional<Guest> byPort(int localPort) {
    return Optional.ofNullable(BY_PORT.get(localPort));
  }

  /** The tunnel closed; its guest is no longer remembered. */
  public static void forget(int localPort) {
    BY_PORT.remove(localPort);
  }

  /** The same id always gives the same UUID. */
  public static UUID uuidFor(long steamId) {
    // This is a name-based (MD5, version 3) UUID over the unsigned decimal id, so ids with the top
    // bit set never print with a minus sign.
    return UUID.nameUUIDFromBytes(
        (UUID_NAMESPACE + Long.toUnsignedString(steamId)).getBytes(StandardCharsets.UTF_8));
  }

  /** A login that Minecraft will accept, derived from the persona name where
   *  that name qualifies, and from the id where it does not. */
  public static String nameFor(long steamId, String personaName) {
    // A null or blank persona keeps nothing and so always takes the id fallback.
    String persona = personaName == null ? "" : personaName.trim();
    var safe = new StringBuilder(NAME_MAX);
    for (int i = 0; i < persona.length() && safe.length() < NAME_MAX; i++) {
      char c = persona.charAt(i);
      // Only ASCII letters, digits and underscore survive. Accented or non-Latin letters are
      // dropped, not transliterated.
      if (c == '_' || (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
        safe.append(c);
      }
    }
    // Keeping fewer than three characters falls through, e.g. "Jo!" keeps only "Jo".
    if (safe.length() >= NAME_MIN) return safe.toString();

    // Fall back to the last eight digits of the id behind a fixed prefix.
    String id = Long.toUnsignedString(steamId);
    // Two ids ending in the same eight digits get the same fallback name. For example,
    // 76561198000000042 gives "steam_00000042".
    String tail = id.length() > 8 ? id.substring(id.length() - 8) : id;
    return ("Steam_" + tail).toLowerCase(Locale.ROOT);
  }
}
