package dev.galtalio.mod;

import java.util.OptionalLong;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A Steam invitation received before the client can act on it, held until
 * the client takes it up. Zero means nothing is pending.
 */
public final class PendingInvite {

  /**
   * Because zero marks "none", offering host 0 is the same as clearing.
   */
  private static final AtomicLong PENDING = new AtomicLong();

  private PendingInvite() {}

  /** Whatever was queued before is replaced. */
  public static void offer(long hostSteamId) {
    PENDING.set(hostSteamId);
  }

  /** The pending host, if any; clears it. */
  public static OptionalLong take() {
    // getAndSet means only one caller can take a given invite.
    long host = PENDING.getAndSet(0);
    return host == 0 ? OptionalLong.empty() : OptionalLong.of(host);
  }
}
