/*
 * Runs the host's and the guest's handshakes against each other in one thread, with no network in
 * between: each RecordingControl records what its side sent, closed or bridged, and every step
 * hands the last message one side sent to the other side's onMessage. The host always serves the
 * same three-mod manifest, and the cases cover a probe that only reads it, a matching join, a
 * missing mod, checking turned off, a refused guest and an unreadable manifest.
 */
package dev.galtalio.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/** The host's and the guest's handshakes talking to each other, message by message. */
class HandshakeTest {
    private static final long HOST = 76561198000000001L;
    private static final long GUEST = 76561198000000002L;

    /**
     * The entries differ where a manifest round trip could lose something: LITHIUM's fingerprint
     * of 4,000,000,000 is above the signed int limit of 2,147,483,647, and the environments are
     * "*", absent and "client".
     */
    private static final ModEntry SODIUM = new ModEntry("sodium", "Sodium", "0.6.0", "sodium.jar",
            "aa11", 123L, 1000, "*");
    private static final ModEntry LITHIUM = new ModEntry("lithium", "Lithium", "0.14", "lithium.jar",
            "bb22", 4_000_000_000L, 2000, null);
    private static final ModEntry MINIMAP = new ModEntry("minimap", "Minimap", "1.0", "minimap.jar",
            "cc33", 7L, 300, "client");

    /**
     * Unconnected sockets, compared only by identity or closed state: toServer is what the host
     * bridges a guest to, local is the guest's own end.
     */
    private final Socket toServer = new Socket();
    private final Socket local = new Socket();
    /**
     * Each control is named for the side that uses it and holds the other side's id as its peer.
     */
    private final RecordingControl host = new RecordingControl(GUEST);
    private final RecordingControl guest = new RecordingControl(HOST);

    /**
     * The admission decides who may join; ANYONE lets every peer in, while a function returning a
     * reason refuses.
     */
    private HostHandshake host(HostHandshake.Admission admission) {
        return new HostHandshake(List.of(SODIUM, LITHIUM, MINIMAP), peer -> toServer, admission, 0);
    }

    @Test
    void probeReadsTheManifestThenDeclines() {
        AtomicReference<List<ModEntry>> manifest = new AtomicReference<>();
        ManifestProbe probe = new ManifestProbe(manifest::set, reason -> { throw new AssertionError(reason); });
        HostHandshake server = host(HostHandshake.ANYONE);

        // Four messages: probe opens, host answers with the manifest, probe declines, host takes
        // the decline and closes without bridging.
        probe.onOpen(guest);
        server.onMessage(guest.last(), host);
        probe.onMessage(host.last(), guest);
        server.onMessage(guest.last(), host);

        assertEquals(List.of(SODIUM, LITHIUM, MINIMAP), manifest.get());
        assertNotNull(guest.closed);
        assertEquals("guest declined: checking mods before joining", host.closed);
        assertNull(host.bridged);
    }

    @Test
    void guestWithTheSameModsJoinsUnderItsSessionId() {
        AtomicBoolean matched = new AtomicBoolean();
        // The guest lists its mods in another order and lacks MINIMAP, whose environment is
        // "client", and still matches.
        GuestHandshake joiner = new GuestHandshake(List.of(LITHIUM, SODIUM), local, true,
                plan -> { throw new AssertionError(plan.describe()); }, () -> matched.set(true));
        HostHandshake server = host(HostHandshake.ANYONE);

        joiner.onOpen(guest);
        server.onMessage(guest.last(), host);
        joiner.onMessage(host.last(), guest);
        server.onMessage(guest.last(), host);

        assertTrue(matched.get());
        assertNotEquals(0, joiner.sessionId());
        // Both sides bridge under the session id the guest chose, and only the host's side is
        // marked as the host side.
        assertSame(local, guest.bridged);
        assertEquals(joiner.sessionId(), guest.bridgedSession);
        assertSame(toServer, host.bridged);
        assertEquals(joiner.sessionId(), host.bridgedSession);
        assertTrue(host.bridgedHostSide);
    }

    @Test
    void guestMissingAModDeclinesAndHandsThePlanOn() {
        AtomicReference<SyncPlan> mismatch = new AtomicReference<>();
        // With only SODIUM the guest lacks LITHIUM and MINIMAP, yet the plan lists LITHIUM alone.
        GuestHandshake joiner = new GuestHandshake(List.of(SODIUM), local, true, mismatch::set,
                () -> { throw new AssertionError("joined"); });
        HostHandshake server = host(HostHandshake.ANYONE);

        joiner.onOpen(guest);
        server.onMessage(guest.last(), host);
        joiner.onMessage(host.last(), guest);
        server.onMessage(guest.last(), host);

        assertEquals(List.of(LITHIUM), mismatch.get().unsatisfied().stream().map(SyncPlan.Requirement::wanted).toList());
        assertTrue(local.isClosed());
        assertNull(guest.bridged);
        assertTrue(host.closed.startsWith("guest declined"));
    }

    @Test
    void guestJoinsAnywayWhenCheckingIsOff() {
        AtomicBoolean matched = new AtomicBoolean();
        // With checking off an empty mod list is enough, and three messages suffice because the
        // guest joins on the host's reply.
        GuestHandshake joiner = new GuestHandshake(List.of(), local, false,
                plan -> { throw new AssertionError("checked"); }, () -> matched.set(true));

        joiner.onOpen(guest);
        host(HostHandshake.ANYONE).onMessage(guest.last(), host);
        joiner.onMessage(host.last(), guest);

        assertTrue(matched.get());
        assertSame(local, guest.bridged);
    }

    @Test
    void refusedGuestClosesItsLocalSocket() {
        GuestHandshake joiner = new GuestHandshake(List.of(SODIUM, LITHIUM), local, true,
                plan -> { throw new AssertionError("compared"); }, () -> { throw new AssertionError("joined"); });

        joiner.onOpen(guest);
        // The refusal comes back as an opcode 4 message whose payload is the admission's reason,
        // and both sides close.
        host(peer -> Optional.of("friends only")).onMessage(guest.last(), host);
        joiner.onMessage(host.last(), guest);

        assertEquals(4, HandshakeProtocol.opcode(host.last()));
        assertEquals("friends only", HandshakeProtocol.payload(host.last()));
        assertNotNull(host.closed);
        assertNotNull(guest.closed);
        assertTrue(local.isClosed());
    }

    @Test
    void unreadableManifestFailsTheProbe() {
        AtomicReference<String> failure = new AtomicReference<>();
        // A hand-built message with opcode 2 whose payload is not a list; the probe reports it
        // without ever having opened.
        new ManifestProbe(mods -> { throw new AssertionError("read"); }, failure::set)
                .onMessage(HandshakeProtocol.message((byte) 2, "{not a list"), guest);

        assertEquals("the host sent a mod list this version cannot read", failure.get());
        assertNotNull(guest.closed);
    }
}
