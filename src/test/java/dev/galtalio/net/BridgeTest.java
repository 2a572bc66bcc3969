/*
 * Checks Bridge's record of sent bytes. It tests which offsets a resuming peer can be replayed
 * from, and the order in which replayed data leaves, up to the point where the 4 MiB window drops
 * old bytes.
 */
package dev.galtalio.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;

import org.junit.jupiter.api.Test;

class BridgeTest {
    @Test
    void resumeReplaysOnlyWhatThePeerMissedWithinTheWindow() {
        // A new, unconnected Socket is enough, because only the record and the send queue are
        // exercised.
        try (Bridge bridge = new Bridge(1, new Socket(), "test", 42, false)) {
            bridge.recordSent(new byte[] {1, 2, 3, 4});
            bridge.recordSent(new byte[] {5, 6});
            // Six bytes are recorded, so offsets 0 through 6 can be replayed; 7 lies past the end
            // of what was sent.
            assertTrue(bridge.canReplayFrom(0));
            assertTrue(bridge.canReplayFrom(6));
            assertFalse(bridge.canReplayFrom(7));

            // Resuming on connection 2 with the peer at offset 3 replays from the fourth byte:
            // first {4}, then the whole second chunk.
            bridge.resumeOn(2, 3);
            bridge.queueReplay();
            assertEquals(2, bridge.connection());
            assertArrayEquals(new byte[] {4}, bridge.nextToSend().data());
            Bridge.Outgoing second = bridge.nextToSend();
            assertArrayEquals(new byte[] {5, 6}, second.data());
            assertTrue(second.recorded());
            assertNull(bridge.nextToSend());

            // Past 4 MiB the oldest bytes are gone and can no longer be replayed.
            bridge.recordSent(new byte[4 * 1024 * 1024]);
            // 6 + 4 MiB bytes sent with a 4 MiB window keeps only data from offset 6 onward, so
            // offset 3 is lost.
            assertFalse(bridge.canReplayFrom(3));
            assertTrue(bridge.canReplayFrom(6));
        }
    }
}
