package dev.galtalio.sync;

import dev.galtalio.net.Handshake;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;

/**
 * Host-side handshake: check admission for the peer, then speak the
 * {@link HandshakeProtocol app protocol}. It serves the manifest, on the
 * guest's consent opens a connection to its own game server and bridges it,
 * resumes earlier sessions, and bridges datagrams to the local voice port.
 */
public final class HostHandshake implements Handshake {

	/** Opens the local game-server connection for {@code peerSteamId}. */
	@FunctionalInterface
	public interface ServerConnector {
		Socket open(long peerSteamId) throws IOException;
	}

	/** Admission check; an empty result means admitted. */
	@FunctionalInterface
	public interface Admission {
		Optional<String> refuse(long peerSteamId);
	}

	/** Admits everyone. */
	public static final Admission ANYONE = peer -> Optional.empty();

	private final List<ModEntry> mods;
	private final ServerConnector connector;
	private final Admission admission;
	private final int voicePort; // <= 0 = not sharing voice

	public HostHandshake(List<ModEntry> mods, ServerConnector connector) {
		this(mods, connector, ANYONE, 0);
	}

	/**
	 * The list is copied, so later changes to the caller's list do not alter the manifest served,
	 * and a null entry is rejected at construction.
	 */
	public HostHandshake(List<ModEntry> mods, ServerConnector connector, Admission admission, int voicePort) {
		this.mods = List.copyOf(mods);
		this.connector = connector;
		this.admission = admission;
		this.voicePort = voicePort;
	}

	@Override
	public void onOpen(Control control) {
		// Wait for the guest to say what it wants.
	}

	@Override
	public void onMessage(byte[] message, Control control) {
		// A refused peer is told why before the connection closes.
		Optional<String> refusal = admission.refuse(control.peerSteamId());
		if (refusal.isPresent()) {
			control.send(HandshakeProtocol.message((byte) 4, refusal.get()));
			// Steam ids are 64-bit and printed unsigned so high-bit ids do not read as negative.
			control.close("refused " + Long.toUnsignedString(control.peerSteamId()) + ": "
					+ refusal.get());
			return;
		}
		switch (HandshakeProtocol.opcode(message)) {
			case 1 ->
					control.send(HandshakeProtocol.message(
							(byte) 2,
							HandshakeProtocol.encodeManifest(mods)));
			case 3 -> {
				try {
					// The guest's session id becomes the bridge's resume
					// identity.
					control.bridgeTo(connector.open(control.peerSteamId()),
							sessionId(message), /* hostSide */ true);
				} catch (IOException e) {
					control.close("host could not reach its own server: " + e.getMessage());
				}
			}
			// The guest declines with the same opcode the host uses to refuse.
			case 4 -> control.close(
					"guest declined: " + HandshakeProtocol.payload(message));
			case 5 -> resume(message, control);
			case 8 -> openVoice(control);
			default -> control.close(
					"unexpected message " + HandshakeProtocol.name(HandshakeProtocol.opcode(message)));
		}
	}

	/** A guest reconnecting to an earlier session: the host resumes the
	 *  bridge's relay sessions. Malformed or unknown requests are answered
	 *  with a failure and the connection closes. */
	private void resume(byte[] message, Control control) {
		// The limit of 2 keeps any further colons in the second part, so "12:34" gives session 12
		// and received 34, while "12" and "12:3:4" are both malformed.
		String[] parts = HandshakeProtocol.payload(message).split(":", 2);
		long session;
		long guestReceived;
		try {
			if (parts.length != 2) throw new NumberFormatException("expected sessionId:received");
			session = Long.parseLong(parts[0].trim());
			guestReceived = Long.parseLong(parts[1].trim());
		} catch (NumberFormatException e) {
			control.send(HandshakeProtocol.message((byte) 7, "malformed"));
			control.close("malformed resume request");
			return;
		}
		// The session may not be resumable yet; retry on each tick until
		// the grace period ends.
		pendingSession = session;
		pendingGuestReceived = guestReceived;
		pendingUntil = System.currentTimeMillis() + RESUME_GRACE_MILLIS;
		tryResume(control);
	}

	/** The resume waiting out a reconnect; pendingUntil is 0 when none
	 *  is pending. */
	private static final long RESUME_GRACE_MILLIS = 5_000;
	private long pendingSession;
	private long pendingGuestReceived;
	private long pendingUntil;

	@Override
	public void onTick(Control control) {
		// A pendingUntil of 0 means no resume is waiting, so ticks do nothing.
		if (pendingUntil > 0) tryResume(control);
	}

	private void tryResume(Control control) {
		OptionalLong resumed = control.resume(pendingSession, pendingGuestReceived,
				/* hostSide */ true);
		if (resumed.isPresent()) {
			pendingUntil = 0;
			control.send(HandshakeProtocol.message((byte) 6,
					Long.toString(resumed.getAsLong())));
		} else if (System.currentTimeMillis() > pendingUntil) {
			pendingUntil = 0;
			control.send(HandshakeProtocol.message((byte) 7, "unknown session"));
			control.close("no such session to resume");
		}
	}

	private void openVoice(Control control) {
		if (voicePort <= 0) {
			control.close("this host is not sharing voice chat");
			return;
		}
		try {
			// One ephemeral socket for this guest, bridged to the local
			// voice port.
			DatagramSocket voiceSocket = new DatagramSocket();
			control.send(HandshakeProtocol.message((byte) 8, Integer.toString(voicePort)));
			control.bridgeDatagramsTo(voiceSocket,
					new InetSocketAddress(InetAddress.getLoopbackAddress(), voicePort));
		} catch (IOException e) {
			control.close("host could not open a voice socket: " + e.getMessage());
		}
	}

	private static long sessionId(byte[] message) {
		try {
			return Long.parseLong(HandshakeProtocol.payload(message).trim());
		} catch (NumberFormatException e) {
			return 0; // no usable session id
		}
	}
}
