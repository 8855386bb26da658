/*
 * Maps command labels and aliases to canonical family names and tracks which families the
 * configuration disables. Specs are registered first. The disabled list is parsed by
 * initializeStartup and again by each applyReload, which replaces the active set but leaves the
 * startup set fixed. A reload result lists the families that differ from startup in either
 * direction, which makes requiresRestartForCommandMap true, plus config entries that matched no
 * registered label.
 */
package codes.castled.allium.command.spec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class CommandFamilyPolicy {

    /**
     * Keyed by the spec's canonical name; registering the same name again replaces the earlier
     * spec.
     */
    private final Map<String, CommandSpec> specsByCanonical = new LinkedHashMap<>();
    /**
     * Maps a lowercased label to its canonical name. When two specs own the same label, the later
     * registration wins.
     */
    private final Map<String, String> labelToCanonical = new LinkedHashMap<>();

    /**
     * Both sets hold canonical names. The startup set is set by initializeStartup, while the
     * active set also changes on each reload.
     */
    private Set<String> startupDisabledFamilies = Set.of();
    private Set<String> activeDisabledFamilies = Set.of();
    private boolean startupInitialized = false;

    public void registerSpec(CommandSpec spec) {
        Objects.requireNonNull(spec, "spec");
        specsByCanonical.put(spec.canonicalName(), spec);
        for (String label : spec.allOwnedLabels()) {
            labelToCanonical.put(label.toLowerCase(Locale.ROOT), spec.canonicalName());
        }
    }

    public void registerSpecs(Collection<CommandSpec> specs) {
        Objects.requireNonNull(specs, "specs");
        for (CommandSpec spec : specs) {
            registerSpec(spec);
        }
    }

    public Optional<CommandSpec> findSpec(String labelOrAlias) {
        return resolveCanonicalFamily(labelOrAlias).map(specsByCanonical::get);
    }

    public Map<String, CommandSpec> registeredSpecs() {
        return Collections.unmodifiableMap(specsByCanonical);
    }

    /**
     * Returns empty for null, blank or slash-only input; otherwise "/Home " and "home" look up the
     * same key, "home".
     */
    public Optional<String> resolveCanonicalFamily(String rawEntry) {
        String normalized = normalizeEntry(rawEntry);
        if (normalized.isEmpty()) {
            return Optional.empty();
        }
        String canonical = labelToCanonical.get(normalized);
        return Optional.ofNullable(canonical);
    }

    /**
     * Nothing is reported as newly disabled or enabled here, because this result is itself the
     * baseline for later reloads.
     */
    public PolicyEvaluation initializeStartup(Collection<String> rawDisabledCommands) {
        ParsedConfig parsed = parseDisabledConfig(rawDisabledCommands);
        startupDisabledFamilies = parsed.disabledCanonicalFamilies();
        activeDisabledFamilies = parsed.disabledCanonicalFamilies();
        startupInitialized = true;
        return new PolicyEvaluation(
                activeDisabledFamilies,
                Set.of(),
                Set.of(),
                parsed.unknownEntries()
        );
    }

    public PolicyEvaluation applyReload(Collection<String> rawDisabledCommands) {
        // A reload that comes before startup acts as the startup call, so its list becomes the
        // baseline.
        if (!startupInitialized) {
            return initializeStartup(rawDisabledCommands);
        }
        ParsedConfig parsed = parseDisabledConfig(rawDisabledCommands);
        Set<String> newActive = parsed.disabledCanonicalFamilies();

        // Example: startup disabled {fly} and the reload lists fly and heal, so newly disabled is
        // {heal}; a reload listing nothing gives newly enabled {fly}. Both are compared with
        // startup, not with the previous reload.
        Set<String> newlyDisabledSinceStartup = new LinkedHashSet<>(newActive);
        newlyDisabledSinceStartup.removeAll(startupDisabledFamilies);

        Set<String> newlyEnabledSinceStartup = new LinkedHashSet<>(startupDisabledFamilies);
        newlyEnabledSinceStartup.removeAll(newActive);

        activeDisabledFamilies = newActive;

        return new PolicyEvaluation(
                activeDisabledFamilies,
                Collections.unmodifiableSet(newlyDisabledSinceStartup),
                Collections.unmodifiableSet(newlyEnabledSinceStartup),
                parsed.unknownEntries()
        );
    }

    /**
     * A label that resolves to no family counts as enabled.
     */
    public boolean isDisabled(String labelOrAlias) {
        return resolveCanonicalFamily(labelOrAlias)
                .map(activeDisabledFamilies::contains)
                .orElse(false);
    }

    /**
     * Takes a canonical name, not a label, so aliases are not resolved and leading slashes are not
     * removed; only trimming and lowercasing are applied.
     */
    public boolean isDisabledAtStartup(String canonicalName) {
        if (canonicalName == null) {
            return false;
        }
        return startupDisabledFamilies.contains(canonicalName.trim().toLowerCase(Locale.ROOT));
    }

    public Set<String> activeDisabledFamilies() {
        return activeDisabledFamilies;
    }

    public Set<String> startupDisabledFamilies() {
        return startupDisabledFamilies;
    }

    /**
     * Removes any number of leading slashes along with the spaces around them: " / /Fly" becomes
     * "fly", and null becomes empty.
     */
    public static String normalizeEntry(String rawEntry) {
        if (rawEntry == null) {
            return "";
        }
        String trimmed = rawEntry.trim();
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1).trim();
        }
        return trimmed.toLowerCase(Locale.ROOT);
    }

    private ParsedConfig parseDisabledConfig(Collection<String> rawDisabledCommands) {
        // A null or empty config list disables nothing.
        if (rawDisabledCommands == null || rawDisabledCommands.isEmpty()) {
            return new ParsedConfig(Set.of(), List.of());
        }
        Set<String> disabledCanonical = new LinkedHashSet<>();
        List<String> unknown = new ArrayList<>();
        Set<String> seenUnknown = new LinkedHashSet<>();
        for (String raw : rawDisabledCommands) {
            if (raw == null || raw.isBlank()) {
                continue;
            }
            Optional<String> resolved = resolveCanonicalFamily(raw);
            if (resolved.isPresent()) {
                disabledCanonical.add(resolved.get());
            } else {
                String normalized = normalizeEntry(raw);
                // Unknown entries are de-duplicated by their normalized form but reported as the
                // first trimmed original, so "/Foo" and "foo" give one entry, "/Foo". An entry
                // made only of slashes is dropped silently.
                if (!normalized.isEmpty() && seenUnknown.add(normalized)) {
                    unknown.add(raw.trim());
                }
            }
        }
        return new ParsedConfig(
                Collections.unmodifiableSet(disabledCanonical),
                Collections.unmodifiableList(unknown)
        );
    }

    private record ParsedConfig(Set<String> disabledCanonicalFamilies, List<String> unknownEntries) {
    }

    public record PolicyEvaluation(
            Set<String> activeDisabledFamilies,
            Set<String> newlyDisabledRequiringRestartToYield,
            Set<String> newlyEnabledRequiringRestartToClaim,
            List<String> unknownEntries
    ) {

        /**
         * True when the reloaded config differs from startup in either direction; a change only in
         * unknown entries does not count.
         */
        public boolean requiresRestartForCommandMap() {
            return !newlyDisabledRequiringRestartToYield.isEmpty()
                    || !newlyEnabledRequiringRestartToClaim.isEmpty();
        }
    }
}
