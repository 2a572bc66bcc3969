package dev.galtalio.mod;

import java.util.Map;
import java.util.OptionalLong;

/**
 * The room, carried across the handoff.
 *
 * <p>The host to rejoin travels to the relaunched game in an environment
 * variable, which the child process inherits.
 */
public final class Rejoin {
  private static final String VARIABLE = "GALTALIO_REJOIN";

  private Rejoin() {}

  /** An entry for the child's environment, denoting {@code hostSteamId}. */
  public static Map<String, String> to(long hostSteamId) {
    // Written unsigned so that wanted() reads back ids with the top bit set through
    // parseUnsignedLong.
    return Map.of(VARIABLE, Long.toUnsignedString(hostSteamId));
  }

  /** The room we are to find again, if there is one. Absent unless we were
   *  sent to. */
  public static OptionalLong wanted() {
    var value = System.getenv(VARIABLE);
    // An unset, empty or blank value means there is no room to rejoin.
    if (value == null || value.isBlank()) return OptionalLong.empty();
    try {
      // Surrounding whitespace is ignored. Text that is not a number, or is out of range, gives
      // nothing.
      return OptionalLong.of(Long.parseUnsignedLong(value.trim()));
    } catch (NumberFormatException malformed) {
      return OptionalLong.empty();
    }
  }
}
