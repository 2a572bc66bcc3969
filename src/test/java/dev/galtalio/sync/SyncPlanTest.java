/*
 * Tests SyncPlan.compare, which checks a guest's mods against the host's, and the text describe()
 * builds from the result. The fixtures cover a shared mod and a mod the guest has with another
 * version and hash, which counts as differing. They also cover a client-side host mod the guest
 * may lack and a client-side extra on the guest.
 */
package dev.galtalio.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SyncPlanTest {
    static ModEntry mod(String id, String version, String hash, String environment) {
        // The display name is the upper-cased id and the file name is the id plus .jar. The hash's
        // String hashCode fills the following int, so equal hash strings give equal entries.
        return new ModEntry(id, id.toUpperCase(), version, id + ".jar", hash, hash.hashCode(), 100, environment);
    }

    private final ModEntry sodium = mod("sodium", "1", "s1", "*");
    private final ModEntry lithium = mod("lithium", "2", "l2", null);
    private final ModEntry minimap = mod("minimap", "1", "m1", "client");

    @Test
    void comparesByIdAndHashSkippingClientSideHostMods() {
        ModEntry oldLithium = mod("lithium", "1", "l1", null);
        ModEntry extra = mod("zoom", "1", "z1", "client");
        SyncPlan plan = SyncPlan.compare(List.of(sodium, lithium, minimap), List.of(sodium, oldLithium, extra));

        assertFalse(plan.ready());
        assertEquals(List.of(lithium), plan.unsatisfied().stream().map(SyncPlan.Requirement::wanted).toList());
        assertTrue(plan.unsatisfied().getFirst().differs());
        assertEquals(List.of(minimap), plan.hostOnly());
        assertEquals(List.of(extra), plan.extra());
        assertEquals(Map.of("lithium", ""), plan.sourcesByMod());
        assertEquals("""
                1 of 2 mods need attention:
                  differs LITHIUM 2 (lithium) - you have 1  [not in any index - \
                https://modrinth.com/mods?q=LITHIUM or https://www.curseforge.com/minecraft/search?search=LITHIUM]
                1 of the host's mods are client-side and are not needed
                1 extra mods the host does not have (usually fine if they are client-side)""", plan.describe());
    }

    @Test
    void guestWithTheHostsSharedModsIsReady() {
        // minimap is client-side, so the guest still counts as ready without it, and describe()
        // counts 1 shared mod, not 2.
        SyncPlan plan = SyncPlan.compare(List.of(sodium, minimap), List.of(sodium));
        assertTrue(plan.ready());
        assertEquals("All 1 mods match.", plan.describe());
    }

    @Test
    void searchLinksEncodeTheName() {
        assertEquals("https://modrinth.com/mods?q=Just+Enough+%26+More",
                SyncPlan.searchLinks(new ModEntry("jem", "Just Enough & More", "1", "j.jar", "h", 1, 1, "*")).getFirst());
    }
}
