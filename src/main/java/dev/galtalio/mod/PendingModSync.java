package dev.galtalio.mod;

import dev.galtalio.sync.SyncPlan;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A mod-sync refusal held until the client is ready to show it.
 */
public final class PendingModSync {

  /** The plan to show and the host it came from. */
  public record Refusal(SyncPlan plan, long hostSteamId) {}

  /**
   * Only one refusal is held. A newer offer replaces an unread one.
   */
  private static final AtomicReference<Refusal> PENDING = new AtomicReference<>();

  private PendingModSync() {}

  public static void offer(SyncPlan plan, long hostSteamId) {
    PENDING.set(new Refusal(plan, hostSteamId));
  }

  public static Optional<Refusal> take() {
    // This clears the held refusal as it reads it, so only one caller gets each one.
    return Optional.ofNullable(PENDING.getAndSet(null));
  }
}
