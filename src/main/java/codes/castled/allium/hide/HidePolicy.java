/*
 * Compiles named hide-group definitions, with inheritance, into immutable groups, then answers
 * whether a command path or completion path is allowed for a player's groups. The constructor
 * validates every definition and compiles it depth-first, resolving parents before children and
 * rejecting unknown, cyclic or duplicate groups. select maps membership names to compiled groups
 * and falls back to "default", and the static allows combines blacklist and whitelist verdicts.
 * Paths are compared in normalized form, and a rule matches a whole command or any deeper
 * subcommand of it.
 */
package codes.castled.allium.hide;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Pure, deterministic command-tree grouping and whitelist semantics. */
public final class HidePolicy {
    private final Map<String, Group> groups;
    public record Definition(String name, boolean whitelist, List<String> commands, List<String> completions,
                             List<String> commandParents, List<String> completionParents) {
        /**
         * The group name is validated and lowercased, and rules are normalized and deduplicated.
         * Parent names are only copied here; they are checked when compile resolves them.
         */
        public Definition { name = group(name); commands = rules(commands); completions = rules(completions);
            commandParents = List.copyOf(commandParents); completionParents = List.copyOf(completionParents); }
    }
    public record Group(String name, boolean whitelist, List<String> commands, List<String> inheritedAllowed, List<String> completions) {
        public Group { commands = List.copyOf(commands); inheritedAllowed = List.copyOf(inheritedAllowed); completions = List.copyOf(completions); }
        boolean allows(String path, boolean completion) {
            // For completions a whitelist allows on any match, ancestors included, and a blacklist
            // denies only its rules' own branches, so a rule on a subcommand keeps its parent.
            if (completion) return whitelist == matches(completions, path, whitelist);
            if (matches(commands, path, false)) return whitelist;
            // When a blacklist has inherited allowed commands, only those are permitted. Example:
            // commands ["ban"] and inheritedAllowed ["home"] deny "ban x", allow "home" and deny
            // "warp".
            return !whitelist && (inheritedAllowed.isEmpty() || matches(inheritedAllowed, path, false));
        }
    }

    public HidePolicy(Collection<Definition> definitions) {
        if (definitions.size() > 128) throw new IllegalArgumentException("too many hide groups");
        // Definition has already lowercased the names, so duplicates are detected
        // case-insensitively.
        Map<String, Definition> raw = new LinkedHashMap<>(); for (Definition d : definitions) if (raw.put(d.name(), d) != null) throw new IllegalArgumentException("duplicate hide group");
        // Each top-level compile gets a fresh visiting set, which holds only the chain currently
        // being resolved.
        Map<String, Group> compiled = new LinkedHashMap<>(); for (String name : raw.keySet()) compile(name, raw, compiled, new HashSet<>());
        groups = Map.copyOf(compiled);
    }

    private static Group compile(String name, Map<String, Definition> raw, Map<String, Group> result, Set<String> visiting) {
        // A group compiled earlier through inheritance is returned as is.
        name = group(name); if (result.containsKey(name)) return result.get(name); Definition d = raw.get(name);
        if (d == null) throw new IllegalArgumentException("unknown inherited hide group: " + name);
        if (!visiting.add(name)) throw new IllegalArgumentException("cyclic hide group inheritance: " + name);
        LinkedHashSet<String> commands = new LinkedHashSet<>(d.commands()), allowed = new LinkedHashSet<>(), tabs = new LinkedHashSet<>(d.completions());
        for (String parent : d.commandParents()) { Group g = compile(parent, raw, result, visiting);
            // A whitelist takes its parent's commands whatever the parent's mode is. A blacklist
            // inheriting another blacklist gains nothing from it.
            if (d.whitelist()) commands.addAll(g.commands());
            // A blacklist inheriting a whitelisted parent takes the parent's commands as its allowed set.
            else if (g.whitelist()) { allowed.addAll(g.commands()); allowed.addAll(g.inheritedAllowed()); } }
        for (String parent : d.completionParents()) tabs.addAll(compile(parent, raw, result, visiting).completions());
        // In completions, "^" expands to this group's final command list, including inherited
        // commands. In commands it is rejected.
        if (tabs.remove("^")) tabs.addAll(commands); if (commands.contains("^")) throw new IllegalArgumentException("^ is only valid in tabcompletes");
        Group g = new Group(name, d.whitelist(), List.copyOf(commands), List.copyOf(allowed), List.copyOf(tabs)); visiting.remove(name); result.put(name, g); return g;
    }

    public Set<String> groupNames() { return groups.keySet(); }
    public List<Group> select(Collection<String> memberships) {
        ArrayList<Group> selected = new ArrayList<>();
        for (String name : memberships) { Group g = groups.get(name.toLowerCase(Locale.ROOT)); if (g != null && !selected.contains(g)) selected.add(g); }
        // "default" applies only when none of the memberships names a known group.
        if (selected.isEmpty() && groups.containsKey("default")) selected.add(groups.get("default")); return List.copyOf(selected);
    }
    public static boolean allows(List<Group> selected, String path, boolean completion) {
        // A path that is empty after normalization is always denied.
        if (normalize(path).isEmpty()) return false;
        // Every assigned blacklist must allow the path; if any whitelist is assigned, at least one
        // whitelist must allow it as well.
        for (Group g : selected) if (!g.whitelist() && !g.allows(path, completion)) return false;
        if (selected.stream().noneMatch(Group::whitelist)) return true;
        return selected.stream().anyMatch(g -> g.whitelist() && g.allows(path, completion));
    }
    public static String normalize(String value) { if (value == null) return ""; value = value.trim(); if (value.startsWith("/")) value = value.substring(1); return value.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT); }
    public static String root(String value) { String p = normalize(value); int i = p.indexOf(' '); return i < 0 ? p : p.substring(0, i); }
    /**
     * Only a colon inside the root counts as a namespace. For example, "ns:home x" becomes "home
     * x".
     */
    public static String plain(String value) { String p = normalize(value); int i = root(p).indexOf(':'); return i < 0 ? p : p.substring(i + 1); }
    public static boolean matches(Collection<String> rules, String value, boolean ancestors) {
        String p = normalize(value); if (p.isEmpty()) return false; String plain = plain(p);
        for (String raw : rules) { String r = normalize(raw); if (r.equals("*")) return true;
            // A rule such as "ns:*" matches any root starting with "ns:".
            if (r.endsWith(":*") && root(p).startsWith(r.substring(0, r.length() - 1))) return true;
            // With ancestors set, a path that is a prefix of a rule also matches. For example, the
            // rule "kit claim" matches the path "kit".
            if (branch(p, r) || branch(plain, r) || ancestors && (branch(r, p) || branch(r, plain))) return true; }
        return false;
    }
    public static String suggestionPath(String buffer, String candidate, int offset) {
        // An offset outside the buffer falls back to the start of the last word. For a single
        // slash-led word, the fallback is 1, just past the slash.
        buffer = buffer == null ? "" : buffer; if (offset < 0 || offset > buffer.length()) { offset = buffer.lastIndexOf(' ') + 1; if (offset == 0 && buffer.startsWith("/")) offset = 1; }
        // Example: buffer "/kit cl", candidate "claim" and offset 5 give "kit claim". A
        // candidate's own slash is dropped when it replaces the root.
        return normalize(buffer.substring(0, offset) + (offset <= 1 && candidate.startsWith("/") ? candidate.substring(1) : candidate));
    }
    private static boolean branch(String value, String parent) { return value.equals(parent) || value.startsWith(parent + " "); }
    /**
     * Names must be 1 to 64 characters drawn from letters, digits, underscore and hyphen.
     */
    private static String group(String name) { if (name == null || !name.matches("[A-Za-z0-9_-]{1,64}")) throw new IllegalArgumentException("invalid hide group"); return name.toLowerCase(Locale.ROOT); }
    private static List<String> rules(List<String> values) {
        // A group has at most 2048 rules. Each rule must be non-empty after normalization and at
        // most 512 characters long.
        if (values.size() > 2048) throw new IllegalArgumentException("too many hide rules"); LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String value : values) { String p = normalize(value); if (p.isEmpty() || p.length() > 512) throw new IllegalArgumentException("invalid hide rule"); out.add(p); }
        return List.copyOf(out);
    }
}
