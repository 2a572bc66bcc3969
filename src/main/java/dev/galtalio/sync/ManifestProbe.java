/*
 * Sends a manifest request as soon as the connection opens, then acts on the first reply. A
 * refusal (opcode 4) or any reply other than a manifest (opcode 2) closes the connection and
 * passes a reason to onFailure. A readable manifest is answered with a decline carrying REASON,
 * the connection closes, and the decoded mods go to onManifest.
 */
package dev.galtalio.sync;

import dev.galtalio.net.Handshake;

import java.util.List;
import java.util.function.Consumer;

/**
 * Joiner-side handshake that only fetches the host's mod list: ask for the
 * manifest, then decline and close.
 */
public final class ManifestProbe implements Handshake {

	/** Reason given to the host when the probe closes after reading the
	 *  manifest. */
	private static final String REASON = "checking mods before joining";

	private final Consumer<List<ModEntry>> onManifest;
	private final Consumer<String> onFailure;

	public ManifestProbe(Consumer<List<ModEntry>> onManifest, Consumer<String> onFailure) {
		this.onManifest = onManifest;
		this.onFailure = onFailure;
	}

	@Override
	public void onOpen(Control control) {
		control.send(HandshakeProtocol.message((byte) 1, ""));
	}

	@Override
	public void onMessage(byte[] message, Control control) {
		byte opcode = HandshakeProtocol.opcode(message);
		if (opcode == 4) {
			String reason = HandshakeProtocol.payload(message);
			control.close("host refused");
			onFailure.accept(reason.isBlank() ? "the host turned us away" : reason);
			return;
		}
		if (opcode != 2) {
			control.close("expected a manifest");
			onFailure.accept("the host answered with " + HandshakeProtocol.name(opcode)
					+ " instead of its mod list");
			return;
		}
		List<ModEntry> mods;
		try {
			// Any runtime exception from decoding counts as an unreadable list and is reported
			// through onFailure instead of reaching the caller.
			mods = HandshakeProtocol.decodeManifest(HandshakeProtocol.payload(message));
		} catch (RuntimeException e) {
			control.close("unreadable manifest");
			onFailure.accept("the host sent a mod list this version cannot read");
			return;
		}
		control.send(HandshakeProtocol.message((byte) 4, REASON));
		control.close(REASON);
		// The mods are handed over only after the decline is sent and close is called, so the
		// callback runs once the probe has ended its side of the connection.
		onManifest.accept(mods);
	}
}
