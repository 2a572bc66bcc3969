package dev.galtalio.sync;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The result of comparing the host's mod list with the guest's: what is missing, what differs,
 * and which of the host's mods are client-side.
 *
 * <p>A host mod whose shared_with_guests flag is false is treated as client-side; the guest is
 * not asked to install it.
 */
public final class SyncPlan {

    /** One sharing host-side mod compared with what the guest has locally. */
    public record Requirement(ModEntry wanted, ModEntry local, ResolvedFile source) {

        /** True when the guest already has the exact version the host is running. */
        public boolean satisfied() {
            return local != null && local.matches(wanted);
        }

        /** True when the guest has no copy of this mod at all. */
        public boolean missing() {
            return local == null;
        }

        /** True when the guest has the mod but at another version or with other contents. */
        public boolean differs() {
            return local != null && !local.matches(wanted);
        }

        /**
         * Returns a new requirement with only the source replaced, so resolved() can build a new
         * plan without changing this one.
         */
        public Requirement withSource(ResolvedFile resolved) {
            return new Requirement(wanted, local, resolved);
        }
    }

    /**
     * Kept in host order, one entry per shared host mod; a host id listed twice yields two
     * requirements.
     */
    private final List<Requirement> requirements;
    /** Guest-side mods the host never advertised at all. They do not block. */
    private final List<ModEntry> extra;
    /** The host's mods hidden because shared_with_guests=false; they are not needed by the guest. */
    private final List<ModEntry> hostOnly;

    /** Construct from a ready-made list of requirements. */
    public static SyncPlan of(List<Requirement> requirements) {
        // No extra or host-only mods are known here, so describe() reports only the requirements.
        return new SyncPlan(requirements, List.of(), List.of());
    }

    /**
     * Compare the host's advertised mod list with the guest's locally installed contents.
     *
     * <p>An entry becomes a requirement only when {@code entry.sharedWithGuests()} is true; the
     * others are kept as host-only. Matching is by mod id.
     *
     * @param hostMods  the mods advertised by the host
     * @param localMods the mods installed on the guest
     */
    public static SyncPlan compare(List<ModEntry> hostMods, List<ModEntry> localMods) {
        // If the guest lists two mods with the same id, the first one is used for the comparison.
        Map<String, ModEntry> localById = localMods.stream()
                .collect(Collectors.toMap(ModEntry::modId, Function.identity(), (a, b) -> a));

        List<Requirement> requirements = new ArrayList<>(hostMods.size());
        List<ModEntry> hostOnly = new ArrayList<>();
        for (ModEntry wanted : hostMods) {
            if (!wanted.sharedWithGuests()) {
                hostOnly.add(wanted); // client-side: the guest is not asked to install it
                continue;
            }
            // A null local marks the mod as missing; the source stays null until resolved() fills
            // it in.
            requirements.add(new Requirement(wanted, localById.get(wanted.modId()), null));
        }

        // Built from every host mod, host-only ones included, so a guest copy of a client-side
        // host mod is not counted as extra.
        Map<String, ModEntry> hostById = hostMods.stream()
                .collect(Collectors.toMap(ModEntry::modId, Function.identity(), (a, b) -> a));
        List<ModEntry> extra = localMods.stream()
                .filter(mod -> !hostById.containsKey(mod.modId()))
                .toList();

        return new SyncPlan(requirements, extra, hostOnly);
    }

    private SyncPlan(List<Requirement> requirements, List<ModEntry> extra, List<ModEntry> hostOnly) {
        // Unmodifiable copies, so the getters can return these lists directly and callers cannot
        // change the plan.
        this.requirements = List.copyOf(requirements);
        this.extra = List.copyOf(extra);
        this.hostOnly = List.copyOf(hostOnly);
    }

    /** Mods that the guest still needs to obtain or to align with the host. */
    public List<Requirement> unsatisfied() {
        // Recomputed on each call; a requirement is unsatisfied when it is missing or differs.
        return requirements.stream().filter(requirement -> !requirement.satisfied()).toList();
    }

    /** Host mods the guest is not asked to install. */
    public List<ModEntry> hostOnly() {
        return hostOnly;
    }

    /** Guest-side mods the host does not have. */
    public List<ModEntry> extra() {
        return extra;
    }

    /** True when the guest can start without downloading anything. */
    public boolean ready() {
        return unsatisfied().isEmpty();
    }

    /**
     * Resolve unmatched mods through Modrinth and CurseForge.
     * Modrinth is queried by SHA-512; CurseForge only receives the mods that Modrinth did not
     * identify. The CurseForge resolver is skipped when it is null or not usable.
     */
    public SyncPlan resolved(ModrinthResolver modrinth, CurseForgeResolver curseForge)
            throws IOException, InterruptedException {
        List<ModEntry> outstanding = unsatisfied().stream().map(Requirement::wanted).toList();
        // Nothing outstanding, so neither registry is queried and the same plan is returned.
        if (outstanding.isEmpty()) return this;

        Map<String, ResolvedFile> byHash = modrinth.resolve(outstanding);
        Map<Long, ResolvedFile> byFingerprint = Map.of();

        if (curseForge != null && curseForge.usable()) {
            // Only entries Modrinth did not recognise by SHA-512 are sent to CurseForge.
            List<ModEntry> stillMissing = outstanding.stream()
                    .filter(entry -> !byHash.containsKey(entry.sha512()))
                    .toList();
            byFingerprint = curseForge.resolve(stillMissing);
        }

        List<Requirement> updated = new ArrayList<>(requirements.size());
        for (Requirement requirement : requirements) {
            // Satisfied entries keep whatever source they already had.
            if (requirement.satisfied()) {
                updated.add(requirement);
                continue;
            }
            ResolvedFile source = byHash.get(requirement.wanted().sha512());
            // Modrinth wins when both know the file; CurseForge is keyed by the murmur2
            // fingerprint. A mod neither index knows keeps a null source.
            if (source == null) source = byFingerprint.get(requirement.wanted().murmur2());
            updated.add(requirement.withSource(source));
        }

        return new SyncPlan(updated, extra, hostOnly);
    }

    /** Manual-search links shown to the guest when a mod is unknown to both registries. */
    public static List<String> searchLinks(ModEntry mod) {
        // Form encoding turns spaces into '+' and escapes characters that would break the query
        // string.
        String query = URLEncoder.encode(mod.name(), StandardCharsets.UTF_8);
        return List.of(
                "https://modrinth.com/mods?q=" + query,
                "https://www.curseforge.com/minecraft/search?search=" + query);
    }

    /** Human-readable summary. */
    public String describe() {
        List<Requirement> outstanding = unsatisfied();
        if (outstanding.isEmpty()) {
            return "All " + requirements.size() + " mods match.";
        }
        StringBuilder text = new StringBuilder();
        text.append(outstanding.size()).append(" of ").append(requirements.size())
                .append(" mods need attention:\n");
        for (Requirement requirement : outstanding) {
            // An unsatisfied requirement is either missing or differing, so these two labels cover
            // every line.
            text.append("  ").append(requirement.missing() ? "missing " : "differs ")
                    .append(requirement.wanted().describe());
            if (requirement.differs()) {
                text.append(" - you have ").append(requirement.local().version());
            }
            text.append(requirement.source() == null ? "  [not in any index - "
                            + String.join(" or ", searchLinks(requirement.wanted())) + "]"
                            : "  [" + requirement.source().source() + "]")
                .append('\n');
        }
        if (!hostOnly.isEmpty()) {
            text.append(hostOnly.size()).append(" of the host's mods are client-side ")
                    .append("and are not needed\n");
        }
        if (!extra.isEmpty()) {
            text.append(extra.size()).append(" extra mods the host does not have")
                    .append(" (usually fine if they are client-side)\n");
        }
        // Drops the newline written after the last line.
        return text.toString().stripTrailing();
    }

    /** Mod id to download URL for every unsatisfied mod; empty when no source was found. */
    public Map<String, String> sourcesByMod() {
        Map<String, String> sources = new HashMap<>();
        // An unresolved mod maps to an empty string instead of being left out; if a host id
        // appears twice, the later entry wins.
        for (Requirement requirement : unsatisfied()) {
            sources.put(requirement.wanted().modId(),
                    requirement.source() == null ? "" : requirement.source().downloadUrl());
        }
        return sources;
    }
}
