/*
 * Checks how SteamGuests derives a login name and a UUID from a user id and a display name, and
 * how it keeps and forgets guests by port.
 */
package dev.galtalio.identity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class SteamGuestsTest {
    @Test
    void loginNamesFollowMinecraftsGrammar() {
        // Spaces, the hyphen and the non-ASCII letter are dropped, so " Ana-María 99 " gives
        // AnaMara99.
        assertEquals("AnaMara99", SteamGuests.nameFor(1, " Ana-María 99 "));
        // A name longer than 16 characters is cut to its first 16.
        assertEquals("ThisNameIsWayToo", SteamGuests.nameFor(1, "ThisNameIsWayTooLong"));
        // "Jo!" leaves only "Jo", which is too short, so the name falls back to steam_ plus the
        // id's last eight decimal digits.
        assertEquals("steam_00000042", SteamGuests.nameFor(76561198000000042L, "Jo!"));
        // A null name falls back too, and an id with fewer than eight digits is not padded: 5
        // gives steam_5.
        assertEquals("steam_5", SteamGuests.nameFor(5, null));
    }

    @Test
    void uuidIsFixedPerSteamIdAndRememberedByPort() {
        assertEquals(SteamGuests.uuidFor(-2L), SteamGuests.uuidFor(-2L));
        // Version 3 marks a name-based UUID, so the same id always yields the same UUID.
        assertEquals(3, SteamGuests.uuidFor(-2L).version());
        assertNotEquals(SteamGuests.uuidFor(-2L), SteamGuests.uuidFor(2L));

        SteamGuests.Guest guest = SteamGuests.register(50123, 76561198000000042L, "Bob");
        // register stores the guest under port 50123, and forget removes it.
        assertEquals(Optional.of(guest), SteamGuests.byPort(50123));
        SteamGuests.forget(50123);
        assertEquals(Optional.empty(), SteamGuests.byPort(50123));
    }
}
