/*
 * Checks the text form of Steam addresses. SteamSession writes an id as unsigned decimal plus
 * ".steam", prefixes "+connect " for a connect string, and parses both back. From a friend's
 * connect string it also decides whether that friend is hosting.
 */
package dev.galtalio.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galtalio.steam.SteamNative;

import java.util.OptionalLong;

import org.junit.jupiter.api.Test;

class SteamSessionTest {
    /** An id with the top bit set, which only unsigned text shows right. */
    private static final long HIGH = 0x8000_0000_0000_0001L;

    @Test
    void addressesRoundTripUnsigned() {
        // 0x8000_0000_0000_0001 is negative as a signed long, but unsigned it is 2^63 + 1 =
        // 9223372036854775809.
        assertEquals("9223372036854775809.steam", SteamSession.addressOf(HIGH));
        assertEquals("+connect 9223372036854775809.steam", SteamSession.connectString(HIGH));
        assertEquals(OptionalLong.of(HIGH), SteamSession.parseConnect(SteamSession.connectString(HIGH)));
        // Parsing trims surrounding spaces and accepts the suffix in any case.
        assertEquals(OptionalLong.of(76561198000000042L), SteamSession.parseConnect("  76561198000000042.STEAM "));
    }

    @Test
    void onlySteamAddressesParse() {
        // Rejected inputs: null, a host name, an empty number, a signed number, stray letters, and
        // a trailing port.
        for (String other : new String[] {null, "play.example.net", ".steam", "-5.steam", "12x.steam", "123.steam:25565"}) {
            assertTrue(SteamSession.parseConnect(other).isEmpty(), other);
        }
    }

    @Test
    void friendHostsOnlyWithAJoinableConnectString() {
        // Only a "+connect" target that parses as a .steam address counts as hosting; "+connect
        // lobby" does not.
        assertTrue(SteamSession.hosting(new SteamNative.Friend(1, "a", 1, 480, "+connect 7.steam")));
        assertFalse(SteamSession.hosting(new SteamNative.Friend(1, "a", 1, 480, "+connect lobby")));
        assertTrue(SteamSession.inGaltalio(new SteamNative.Friend(1, "a", 1, 480, "")));
    }
}
