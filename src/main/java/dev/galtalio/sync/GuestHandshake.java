package dev.galtalio.sync;

import dev.galtalio.net.Handshake;

import java.io.IOException;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The guest's side of {@link HostHandshake}: ask for the host's mod list, compare it with ours,
 * then join with a session id and bridge Minecraft's local socket, or decline and hand the
 * mismatch on.
 */
public final class GuestHandshake implements Handshake {

    private static final Logger LOGGER = LoggerFactory.getLogger("galtalio");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String DECLINE = "mod sets differ";

    private final List<ModEntry> localMods;
    private final Socket local;
    private final boolean enforceModCheck;
    private final Consumer<SyncPlan> onMismatch;
    private final Runnable onMatch;
    /** Names this session to the host, so a lost connection can be resumed; never 0. */
    private final long sessionId;

    public GuestHandshake(List<ModEntry> localMods, Socket local, boolean enforceModCheck,
                          Consumer<SyncPlan> onMismatch, Runnable onMatch) {
        this.localMods = List.copyOf(localMods);
        this.local = local;
        this.enforceModCheck = enforceModCheck;
        this.onMismatch = onMismatch;
        this.onMatch = onMatch;
        long id;
        do {
            id = RANDOM.nextLong();
        } while (id == 0);
        this.sessionId = id;
    }

    public long sessionId() {
        return sessionId;
    }

    @Override
    public void onOpen(Control control) {
        control.send(HandshakeProtocol.message((byte) 1, ""));
    }

    @Override
    public void onMessage(byte[] message, Control control) {
        byte opcode = HandshakeProtocol.opcode(message);
        if (opcode != 2) {
            String reason = opcode == 4
                    ? "host refused: " + HandshakeProtocol.payload(message)
                    : "expected a mod list, got " + HandshakeProtocol.name(opcode);
            LOGGER.warn("cannot join: {}", reason);
            giveUp(control, reason);
            return;
        }
        SyncPlan plan;
        try {
            plan = SyncPlan.compare(HandshakeProtocol.decodeManifest(HandshakeProtocol.payload(message)), localMods);
        } catch (RuntimeException e) {
            giveUp(control, "unreadable manifest");
            return;
        }
        if (plan.ready() || !enforceModCheck) {
            control.send(HandshakeProtocol.message((byte) 3, Long.toString(sessionId)));
            control.bridgeTo(local, sessionId, false);
            onMatch.run();
            return;
        }
        control.send(HandshakeProtocol.message((byte) 4, DECLINE));
        giveUp(control, DECLINE);
        onMismatch.accept(plan);
    }

    private void giveUp(Control control, String reason) {
        control.close(reason);
        try {
            local.close();
        } catch (IOException ignored) {
            // Minecraft sees the connection end either way.
        }
    }
}
