package dev.galtalio.sync;

import dev.galtalio.net.Handshake;

import java.util.function.Consumer;

/**
 * The Guest's side of a resume: prove the session it held, then either carry on
 * exactly where the transfer stopped or give up and report why.
 */
public final class ResumeHandshake implements Handshake {
    private final long sessionId;
    /**
     * What the Guest reports having received, sent unchanged in the resume request.
     */
    private final long received;
    private final Consumer<String> onGaveUp;

    public ResumeHandshake(long sessionId, long received, Consumer<String> onGaveUp) {
        this.sessionId = sessionId;
        this.received = received;
        this.onGaveUp = onGaveUp;
    }

    @Override
    public void onOpen(Control control) {
        // Opcode 5: resume request carrying "sessionId:received".
        control.send(HandshakeProtocol.message((byte) 5, sessionId + ":" + received));
    }

    @Override
    public void onMessage(byte[] message, Control control) {
        byte opcode = HandshakeProtocol.opcode(message);
        // Opcode 6 accepts the resume; opcode 7 means the host no longer has the session.
        if (opcode != 6) {
            // Every give-up path closes the connection first, then reports exactly once.
            control.close("host refused the resume");
            onGaveUp.accept(opcode == 7
                    ? "the host no longer has this session"
                    : "unexpected reply " + HandshakeProtocol.name(opcode));
            return;
        }
        long hostReceived;
        try {
            // The host's own count is what resume continues from; the Guest's value is not reused
            // here.
            hostReceived = Long.parseLong(HandshakeProtocol.payload(message).trim());
        } catch (NumberFormatException e) {
            control.close("malformed resume reply");
            onGaveUp.accept("the host sent a reply we could not read");
            return;
        }
        // An empty result means the session cannot continue from that point.
        if (control.resume(sessionId, hostReceived, false).isEmpty()) {
            control.close("nothing to resume");
            onGaveUp.accept("too much was lost to carry on");
        }
    }
}
