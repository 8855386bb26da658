/*
 * Reads a YAML configuration into an immutable command-hiding settings record and answers
 * visibility questions from it. read checks the type of each field it relies on and throws
 * IllegalArgumentException on the first mismatch. It then builds one definition per group, a
 * permission-override map and normalized rule sets, and fills absent settings with defaults.
 * keepingVisible derives a copy with a trimmed unsafe list. namespacedVisible judges a namespaced
 * label against the allow list and the bypass flags.
 */
package codes.castled.allium.hide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Immutable command-hiding settings. */
public record HideSettings(boolean enabled, boolean useResolver, boolean blockNamespacedForBypass,
        boolean hideNamespacedForBypass, boolean removeUnsafe, Set<String> unsafe, boolean filterSuggestions,
        boolean cancelBareSlash, boolean cancelUnknown, Set<String> namespacedAllow,
        List<String> suggestionPrefixes, String hint, HidePolicy policy, Map<String, String> permissionOverrides) {

    /**
     * Validation runs before any value is read because getBoolean and getString quietly return
     * their defaults for a value of the wrong type. implicitParents is looked up with the
     * lowercased group name, so a group named "Admin" uses the entry stored under "admin".
     */
    public static HideSettings read(YamlConfiguration c, Map<String, Set<String>> implicitParents) {
        for (String section : List.of("settings", "groups")) {
            if (c.contains(section) && !c.isConfigurationSection(section)) {
                throw new IllegalArgumentException("hide %s must be a section".formatted(section));
            }
        }
        for (String flag : List.of("enabled", "use-allium-permission-resolver", "block-namespaced-commands-for-ops",
                "hide-namespaced-commands-for-ops", "remove-unsafe-commands", "filter-command-suggestions",
                "cancel-bare-slash-request", "cancel-unknown-suggestion-responses")) {
            if (c.contains("settings." + flag) && !(c.get("settings." + flag) instanceof Boolean)) {
                throw new IllegalArgumentException("hide flag must be boolean: " + flag);
            }
        }
        if (c.contains("permission-overrides") && !(c.get("permission-overrides") instanceof List)) {
            throw new IllegalArgumentException("permission-overrides must be a list");
        }
        // The pattern variable s binds only when the value is a String, so a number or list is
        // rejected here along with a message over 4096 characters.
        if (c.contains("settings.unknown-command-completion-help-message")
                && (!(c.get("settings.unknown-command-completion-help-message") instanceof String s)
                || s.length() > 4096)) {
            throw new IllegalArgumentException("invalid command hint");
        }
        List<HidePolicy.Definition> definitions = new ArrayList<>();
        ConfigurationSection groups = c.getConfigurationSection("groups");
        if (groups != null) {
            for (String name : groups.getKeys(false)) {
                ConfigurationSection g = groups.getConfigurationSection(name);
                if (g != null && g.contains("whitelist") && !(g.get("whitelist") instanceof Boolean)) {
                    throw new IllegalArgumentException("hide whitelist must be boolean");
                }
                if (g == null) {
                    throw new IllegalArgumentException("hide group must be a section");
                }
                // Explicit parents keep their listed order, and the set drops a parent that the
                // implicit loop below adds again.
                LinkedHashSet<String> commandParents = new LinkedHashSet<>(strings(g, "inherits.commands"));
                LinkedHashSet<String> tabParents = new LinkedHashSet<>(strings(g, "inherits.tabcompletes"));
                for (String parent : implicitParents.getOrDefault(name.toLowerCase(Locale.ROOT), Set.of())) {
                    // An implicit parent is added only when the file defines a group of that name,
                    // compared ignoring case. Given {"vip": {"default"}}, a vip group gains
                    // default as both a command and tab-completion parent only if a default group
                    // exists. The added name keeps the spelling from implicitParents.
                    if (groups.getKeys(false).stream().anyMatch(k -> k.equalsIgnoreCase(parent))) {
                        commandParents.add(parent);
                        tabParents.add(parent);
                    }
                }
                // A group without a whitelist key is treated as a whitelist.
                definitions.add(new HidePolicy.Definition(name, g.getBoolean("whitelist", true),
                        strings(g, "commands"), strings(g, "tabcompletes"), List.copyOf(commandParents),
                        List.copyOf(tabParents)));
            }
        }
        LinkedHashMap<String, String> overrides = new LinkedHashMap<>();
        for (Map<?, ?> row : c.getMapList("permission-overrides")) {
            // A missing command or permission becomes an empty string, which fails the one-or-more
            // patterns below. Because commands are lowercased first, rows for "Spawn" and "spawn"
            // collide and the second is rejected as a duplicate.
            String command = Objects.toString(row.get("command"), "").toLowerCase(Locale.ROOT);
            String permission = Objects.toString(row.get("permission"), "");
            if (!command.matches("[a-z0-9_:?.-]{1,128}") || !permission.matches("[A-Za-z0-9_.*:-]{1,256}")) {
                throw new IllegalArgumentException("invalid hide permission override");
            }
            if (overrides.put(command, permission) != null) {
                throw new IllegalArgumentException("duplicate hide permission override");
            }
        }
        // Defaults: hiding is off, namespaced commands are neither blocked nor hidden for ops,
        // every other flag is on, and the hint is empty.
        return new HideSettings(
                c.getBoolean("settings.enabled", false),
                c.getBoolean("settings.use-allium-permission-resolver", true),
                c.getBoolean("settings.block-namespaced-commands-for-ops", false),
                c.getBoolean("settings.hide-namespaced-commands-for-ops", false),
                c.getBoolean("settings.remove-unsafe-commands", true),
                normalized(c, "settings.unsafe-commands-list"),
                c.getBoolean("settings.filter-command-suggestions", true),
                c.getBoolean("settings.cancel-bare-slash-request", true),
                c.getBoolean("settings.cancel-unknown-suggestion-responses", true),
                normalized(c, "settings.allow-namespaced-suggestions"),
                List.copyOf(normalized(c, "settings.command-suggestion-filters")),
                c.getString("settings.unknown-command-completion-help-message", ""),
                new HidePolicy(definitions),
                Map.copyOf(overrides));
    }

    /** Returns settings whose unsafe list no longer contains the plain labels accepted by {@code own}. */
    public HideSettings keepingVisible(Predicate<String> own) {
        LinkedHashSet<String> kept = new LinkedHashSet<>();
        for (String label : unsafe) {
            // Labels that contain a colon are always kept, whatever own returns.
            if (!label.contains(":") && own.test(label)) continue;
            kept.add(label);
        }
        // When no label was dropped, the same instance is returned instead of a copy.
        if (kept.size() == unsafe.size()) return this;
        return new HideSettings(enabled, useResolver, blockNamespacedForBypass, hideNamespacedForBypass,
                removeUnsafe, Collections.unmodifiableSet(kept), filterSuggestions, cancelBareSlash, cancelUnknown,
                namespacedAllow, suggestionPrefixes, hint, policy, permissionOverrides);
    }

    /**
     * A label whose root has no colon is always visible. A bypass holder's answer depends only on
     * hideNamespacedForBypass. Otherwise a rule must equal the root ignoring case, or end in ":*"
     * and match the root up to and including the colon, so "worldedit:*" admits "worldedit:wand".
     * That prefix match is case-sensitive.
     */
    public boolean namespacedVisible(String label, boolean bypass) {
        if (!HidePolicy.root(label).contains(":")) return true;
        if (bypass) return !hideNamespacedForBypass;
        return namespacedAllow.stream().anyMatch(rule -> rule.equalsIgnoreCase(HidePolicy.root(label))
                || rule.endsWith(":*") && HidePolicy.root(label).startsWith(rule.substring(0, rule.length() - 1)));
    }

    /**
     * An absent path yields an empty list. Anything other than a list made only of strings is
     * rejected, including a single bare string.
     */
    private static List<String> strings(ConfigurationSection c, String path) {
        Object raw = c.get(path);
        if (raw == null) return List.of();
        if (!(raw instanceof List<?> values) || values.stream().anyMatch(v -> !(v instanceof String))) {
            throw new IllegalArgumentException("hide " + path + " must be a string list");
        }
        return values.stream().map(String.class::cast).toList();
    }

    /**
     * Each value is passed through HidePolicy.normalize. Results over 512 characters fail, empty
     * results are dropped and repeats collapse in first-seen order. More than 4096 distinct
     * entries also fail.
     */
    private static Set<String> normalized(ConfigurationSection c, String path) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String value : strings(c, path)) {
            String n = HidePolicy.normalize(value);
            if (n.length() > 512) throw new IllegalArgumentException("hide rule too long");
            if (!n.isEmpty()) out.add(n);
        }
        if (out.size() > 4096) throw new IllegalArgumentException("too many hide filters");
        return Collections.unmodifiableSet(out);
    }
}
