/*
 * Parses one tool definition document through a single ConfigReader whose error list is shared by
 * every nested section, so one pass collects all mistakes from the top-level keys, the item and
 * appearance sections, the behavior's slots and its own parameters. Steps run in a fixed order:
 * the id and behavior are resolved first because later checks need the local id and the behavior's
 * slot declarations. The unknown-key sweep runs last, after the behavior's own parse has marked
 * its keys, and only when a behavior was resolved. Any recorded error rejects the whole file;
 * otherwise an immutable ToolDefinition is built.
 */
package codes.castled.allium.tool.definition;

import codes.castled.allium.item.ProviderKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Turns one tool definition file into a {@link ToolDefinition}, or into an
 * error list that rejects only that definition.
 */
public final class ToolDefinitionParser {
    /** The schema this parser reads. */
    public static final int SCHEMA = 1;

    /**
     * Matched with matches(), so the whole string must fit: a name part of 1 to 64 lowercase
     * letters, digits or underscores, e.g. allium:magic_wand passes while allium:Wand does not.
     */
    private static final Pattern ID = Pattern.compile("allium:[a-z0-9_]{1,64}");
    /**
     * Permission nodes and lang keys share one shape: a lowercase letter or digit first, then up
     * to 127 more of a-z, 0-9, _, . and -, for 1 to 128 characters in all.
     */
    private static final Pattern NODE = Pattern.compile("[a-z0-9][a-z0-9_.-]{0,127}");
    private static final Pattern LANG_KEY = Pattern.compile("[a-z0-9][a-z0-9_.-]{0,127}");
    /**
     * An optional namespace ending in a colon, then a path that may also hold slashes;
     * minecraft:block.note_block.pling and entity.player.levelup both match, anything uppercase
     * fails.
     */
    private static final Pattern SOUND = Pattern.compile("([a-z0-9_.-]+:)?[a-z0-9_./-]+");

    private ToolDefinitionParser() {
    }

    /**
     * The outcome of parsing one file.
     *
     * @param file       the file name the result describes
     * @param definition the parsed definition, or null when the file is rejected
     * @param errors     every mistake found, in file order
     */
    public record Result(String file, @Nullable ToolDefinition definition, List<String> errors) {
        /**
         * Copying detaches the result from the reader's list, which keeps growing; List.copyOf
         * also throws on a null list or a null element.
         */
        public Result {
            Objects.requireNonNull(file, "file");
            errors = List.copyOf(errors);
        }

        public boolean valid() {
            return definition != null;
        }

        /** The errors, each prefixed with the file name. */
        public List<String> diagnostics() {
            // For file wand.yml and the error "id: is required" this yields "wand.yml: id: is
            // required".
            return errors.stream().map(error -> file + ": " + error).toList();
        }

        /** A result for a rejected file. */
        public static Result rejected(String file, List<String> errors) {
            return new Result(file, null, errors);
        }
    }

    /**
     * Parses a document. Every mistake is collected before the file is
     * rejected, so fixing it takes one pass rather than one restart per
     * error.
     */
    public static Result parse(
        String file,
        Map<?, ?> document,
        Map<String, ToolBehaviorType<?>> behaviors,
        ToolEnvironment environment
    ) {
        // Keys are stringified here, and every child section appends to this root's list, so
        // root.errors() below includes errors from nested sections.
        ConfigReader root = ConfigReader.of(document);

        // The full long range lets any whole number reach the equality test; an absent schema
        // defaults to SCHEMA and passes, and a non-whole value records one error and falls back to
        // SCHEMA so it is not reported twice.
        long schema = root.whole("schema", SCHEMA, Long.MIN_VALUE, Long.MAX_VALUE);
        if (schema != SCHEMA) {
            root.error("schema", "must be " + SCHEMA + "; this Allium reads tool definition schema "
                + SCHEMA + " (got " + schema + ")");
        }

        // id ------------------------------------------------------------
        String id = root.requiredString("id");
        // Stays null when the id is missing or malformed; later steps either skip their check or
        // use a placeholder, and the file is rejected anyway.
        String localId = null;
        if (id != null) {
            // Trimmed but not lowercased, so surrounding spaces are forgiven while uppercase still
            // fails the pattern.
            id = id.trim();
            if (ID.matcher(id).matches()) {
                localId = id.substring("allium:".length());
            } else {
                root.error("id", "must be allium:<name> using a-z, 0-9 and _ (got '" + id + "')");
            }
        }
        // The display name defaults to the trimmed id, or to "tool" when no id was given.
        String name = root.string("name", id == null ? "tool" : id);

        // behavior -------------------------------------------------------
        String behaviorId = root.requiredString("behavior");
        ToolBehaviorType<?> type = null;
        if (behaviorId != null) {
            // The lookup uses the trimmed id and is case-sensitive against the registry's keys.
            type = behaviors.get(behaviorId.trim());
            if (type == null) {
                root.error("behavior", "unknown behavior '" + behaviorId + "'; available: "
                    + String.join(", ", behaviors.keySet()));
            }
        }

        boolean enabled = root.bool("enabled", true);

        // A core tool's id may only be defined with the behavior that core
        // tool has.
        if (localId != null && environment.isCoreItem(localId) && type != null) {
            // Checked only when both the local id and the behavior are known; a core id with no
            // reserved behavior, or a different one, is an error, e.g. reserved x but declared y
            // gives "reserved for a core tool with behavior x".
            Optional<String> reserved = environment.coreItemBehavior(localId);
            if (reserved.isEmpty() || !reserved.get().equals(type.id())) {
                root.error("id", id + " is reserved for a core tool"
                    + reserved.map(r -> " with behavior " + r).orElse(" that is not available yet"));
            }
        }

        // item -----------------------------------------------------------
        BuiltInItemSpec item = parseItem(root, localId, environment);

        // appearance -----------------------------------------------------
        ConfigReader appearanceSection = root.section("appearance");
        // allium:<localId>, the one allium: key this definition may use as its appearance.
        ProviderKey ownBuiltIn = localId == null ? null : ProviderKey.allium(localId);
        // An absent or rejected appearance.default returns null here and falls back to the
        // definition's own built-in key.
        ProviderKey appearance = appearanceKey(appearanceSection, "default",
            appearanceSection.string("default", null), ownBuiltIn);
        if (appearance == null) {
            appearance = ownBuiltIn;
        }

        // Appearing as its own allium: item needs a declared item, unless
        // the id is a core pack item.
        if (localId != null && ownBuiltIn.equals(appearance) && item == null
            && !environment.isCoreItem(localId)) {
            // Reached when the definition appears as its own allium: item yet declared no usable
            // item; parseItem also returns null when the item section lacks a material.
            root.error("item", "is required: allium:" + localId + " is not a core pack item, so this"
                + " definition must declare its built-in item (or set appearance.default to a provider item)");
        }

        List<ProviderKey> aliases = new ArrayList<>();
        // Entries come back trimmed, with blank or non-text entries already reported and left out
        // of the list.
        List<String> rawAliases = appearanceSection.stringList("aliases", List.of());
        for (int i = 0; i < rawAliases.size(); i++) {
            ProviderKey alias = appearanceKey(appearanceSection, "aliases[" + i + "]",
                rawAliases.get(i), ownBuiltIn);
            if (alias == null) {
                continue;
            }
            // Each alias is validated like the default, and one that repeats the appearance or an
            // earlier alias is reported and dropped, e.g. [nexo:a, nexo:a] reports the second.
            if (alias.equals(appearance) || aliases.contains(alias)) {
                appearanceSection.error("aliases[" + i + "]", alias + " is listed twice");
                continue;
            }
            aliases.add(alias);
        }

        // behavior slots ---------------------------------------------------
        Map<String, String> permissions = new LinkedHashMap<>();
        Map<String, String> messages = new LinkedHashMap<>();
        Map<String, ToolSound> sounds = new LinkedHashMap<>();
        Map<String, List<String>> particles = new LinkedHashMap<>();
        // Stays null when no behavior resolved; the rejection check below covers that case through
        // type == null.
        ToolParameters parameters = null;

        if (type != null) {
            parseSlots(root, type, localId, environment, permissions, messages, sounds);
            parseParticles(root, type, environment, particles);
            parameters = type.parse(root, environment);
            // Must follow type.parse: the behavior marks its keys understood as it reads them, and
            // anything still unmarked is reported as unknown.
            root.rejectUnknown();
        }

        if (root.hasErrors() || type == null || id == null || localId == null || appearance == null) {
            // Any single error rejects the file; the fallback message ensures a rejected result
            // never carries an empty error list.
            return Result.rejected(file, root.errors().isEmpty()
                ? List.of("(file): could not be read") : root.errors());
        }

        return new Result(file, new ToolDefinition(file, id, name, type.id(), enabled,
            item, appearance, aliases, permissions, messages, sounds, particles, parameters), List.of());
    }

    // ---- item --------------------------------------------------------------

    private static @Nullable BuiltInItemSpec parseItem(
        ConfigReader root,
        @Nullable String localId,
        ToolEnvironment environment
    ) {
        // has() marks the key understood even when absent, and an absent item is not an error.
        if (!root.has("item")) {
            return null;
        }
        ConfigReader item = root.section("item");
        // Reported but parsing continues, so the item's other mistakes surface in the same pass.
        if (localId != null && environment.isCoreItem(localId)) {
            root.error("item", "allium:" + localId + " is a core pack item, which brings its own item; remove this section");
        }
        String material = item.requiredString("material");
        if (material != null && !environment.isItemMaterial(material.trim())) {
            item.error("material", "'" + material + "' is not a vanilla item material");
        }
        String displayName = item.string("name", null);
        // Read only when present, otherwise null; the allowed range is 0 to Integer.MAX_VALUE >>
        // 7, which is 16777215, and an out-of-range value records an error and yields 0.
        Integer model = item.has("custom-model-data")
            ? item.integer("custom-model-data", 0, 0, Integer.MAX_VALUE >> 7)
            : null;

        List<String> lore = new ArrayList<>();
        // Read by hand rather than with stringList, so lore lines are kept exactly as written:
        // blank lines stay and nothing is trimmed.
        if (item.has("lore")) {
            Object rawLore = item.raw("lore").orElse(null);
            if (rawLore instanceof List<?> list) {
                for (int i = 0; i < list.size(); i++) {
                    Object elem = list.get(i);
                    if (elem instanceof String line) {
                        lore.add(line);
                    } else {
                        item.error("lore[" + i + "]", "must be text");
                    }
                }
            } else if (rawLore != null) {
                item.error("lore", "must be a list of text lines");
            }
        }

        Map<String, Integer> enchantments = new LinkedHashMap<>();
        if (item.has("enchantments")) {
            ConfigReader enchSection = item.section("enchantments");
            // keys() marks every enchantment key understood, so the unknown-key sweep never flags
            // them; levels run from 1 to 255, and a bad level records an error and falls back to
            // 1.
            for (String key : enchSection.keys()) {
                int level = enchSection.integer(key, 1, 1, 255);
                // Keys are trimmed and lowercased, so Sharpness and sharpness collapse into one
                // entry holding the later level.
                enchantments.put(key.trim().toLowerCase(java.util.Locale.ROOT), level);
            }
        }

        boolean unbreakable = item.bool("unbreakable", false);
        List<String> hideFlags = item.stringList("hide-flags", List.of());

        // No spec without a material, even when the other item settings were valid.
        return material == null ? null
            : new BuiltInItemSpec(material.trim(), displayName, model, lore, enchantments,
                unbreakable, hideFlags);
    }

    /**
     * Validates one item reference against the binding rules, or rejects it
     * with the reason. Vanilla items are refused, and {@code allium:} may only
     * name this definition's own item.
     */
    private static @Nullable ProviderKey appearanceKey(
        ConfigReader section,
        String key,
        @Nullable String raw,
        @Nullable ProviderKey ownBuiltIn
    ) {
        // A null reference means the key was absent, which is not an error.
        if (raw == null) {
            return null;
        }
        ProviderKey parsed;
        try {
            parsed = ProviderKey.parse(raw.trim());
        } catch (IllegalArgumentException e) {
            section.error(key, "invalid item reference '" + raw + "' (" + e.getMessage() + ")");
            return null;
        }
        // A vanilla key would bind every plain item of that material, so it is always refused.
        if (parsed.isVanilla()) {
            section.error(key, "'" + raw + "' is a vanilla item; every such item would become"
                + " this tool. Use allium:, nexo:, oraxen: or craftengine:");
            return null;
        }
        // With a malformed id ownBuiltIn is null, so every allium: key is refused.
        if (parsed.isAllium() && !parsed.equals(ownBuiltIn)) {
            section.error(key, parsed + " is another tool's built-in item; a definition can only use"
                + " its own (" + (ownBuiltIn == null ? "allium:<id>" : String.valueOf(ownBuiltIn))
                + ") or a provider item");
            return null;
        }
        return parsed;
    }

    // ---- behavior slots ------------------------------------------------------

    private static void parseSlots(
        ConfigReader root,
        ToolBehaviorType<?> type,
        @Nullable String localId,
        ToolEnvironment environment,
        Map<String, String> permissions,
        Map<String, String> messages,
        Map<String, ToolSound> sounds
    ) {
        ConfigReader permissionSection = root.section("permissions");
        // Only the slots the behavior declares are read; other keys under permissions stay
        // unmarked and are later reported as unknown. The default node is
        // allium.tool.<localId>.<slot>, e.g. allium.tool.wand.use.
        for (String slot : type.permissionSlots().keySet()) {
            String node = permissionSection.string(slot,
                "allium.tool." + (localId == null ? "unknown" : localId) + "." + slot);
            if (node == null || !NODE.matcher(node.trim()).matches()) {
                if (node != null) {
                    permissionSection.error(slot, "'" + node + "' is not a valid permission node"
                        + " (lowercase a-z, 0-9, _, - and .)");
                }
                continue;
            }
            permissions.put(slot, node.trim());
        }

        ConfigReader messageSection = root.section("messages");
        for (Map.Entry<String, String> slot : type.messageSlots().entrySet()) {
            // Default keys from the behavior go through the same pattern and lang-file checks as
            // keys written in the file.
            String key = messageSection.string(slot.getKey(), slot.getValue());
            if (key == null) {
                continue;
            }
            key = key.trim();
            if (!LANG_KEY.matcher(key).matches()) {
                messageSection.error(slot.getKey(), "'" + key + "' is not a valid lang key");
                continue;
            }
            // Check the key exists, so a definition naming a missing message
            // fails at load.
            if (!environment.hasLangKey(key)) {
                messageSection.error(slot.getKey(), "lang key '" + key + "' is not in the lang files");
                continue;
            }
            messages.put(slot.getKey(), key);
        }

        ConfigReader soundSection = root.section("sounds");
        for (Map.Entry<String, ToolSound> slot : type.soundSlots().entrySet()) {
            // A slot that fails to parse is left out of the map, and the error it recorded rejects
            // the file.
            ToolSound sound = parseSound(soundSection, slot.getKey(), slot.getValue());
            if (sound != null) {
                sounds.put(slot.getKey(), sound);
            }
        }
    }

    private static void parseParticles(
        ConfigReader root,
        ToolBehaviorType<?> type,
        ToolEnvironment environment,
        Map<String, List<String>> particles
    ) {
        // When the behavior declares no particle slots the particles section is never read, so a
        // particles key in the file is reported as unknown.
        if (type.particleSlots().isEmpty()) {
            return;
        }
        ConfigReader section = root.section("particles");
        for (Map.Entry<String, List<String>> slot : type.particleSlots().entrySet()) {
            // Three forms are accepted: absent uses the default list, a single string becomes a
            // one-element list (or an empty one when blank), and anything else must be a list of
            // text.
            Object raw = section.raw(slot.getKey()).orElse(null);
            List<String> names;
            if (raw == null) {
                names = slot.getValue();
            } else if (raw instanceof String single) {
                names = single.isBlank() ? List.<String>of() : List.of(single.trim());
            } else {
                names = section.stringList(slot.getKey(), slot.getValue());
            }
            List<String> valid = new ArrayList<>();
            for (int i = 0; i < names.size(); i++) {
                // Names are lowercased before the prefix is stripped, so minecraft:FLAME becomes
                // flame; default names are normalized and checked the same way.
                String name = names.get(i).trim().toLowerCase(java.util.Locale.ROOT);
                name = name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
                if (environment.isParticle(name)) {
                    valid.add(name);
                } else {
                    // The index suffix appears only when the value was a list; it counts entries
                    // of the filtered list.
                    section.error(slot.getKey() + (raw instanceof List ? "[" + i + "]" : ""),
                        "'" + names.get(i) + "' is not a particle on this server");
                }
            }
            // Every declared slot gets an entry, possibly empty, so ToolDefinition.particles never
            // throws for it.
            particles.put(slot.getKey(), valid);
        }
    }

    private static @Nullable ToolSound parseSound(
        ConfigReader sounds,
        String slot,
        ToolSound fallback
    ) {
        // An absent slot keeps the behavior's default sound, volume and pitch unchanged.
        if (!sounds.has(slot)) {
            return fallback;
        }
        Object raw = sounds.raw(slot).orElse(null);
        float volume = fallback.volume();
        float pitch = fallback.pitch();
        ConfigReader spec = null;
        String id;
        if (raw instanceof String s) {
            id = s;
        } else if (raw instanceof Map) {
            spec = sounds.section(slot);
            id = spec.requiredString("sound");
            volume = (float) spec.decimal("volume", fallback.volume(), 0.0, 10.0);
            // Volume must lie in 0 to 10 and pitch in 0.5 to 2; a value outside records an error
            // and uses the default.
            pitch = (float) spec.decimal("pitch", fallback.pitch(), 0.5, 2.0);
        } else {
            if (raw != null) {
                sounds.error(slot, "must be a sound ID or a section with sound, volume and pitch");
            }
            // A key with no value was already reported by the reader, so only other shapes are
            // reported here.
            return null;
        }
        if (id == null) {
            // Null when the section's required sound key was missing, which is already reported.
            return null;
        }
        id = id.trim();
        // An empty ID is allowed; anything else must look like a sound ID.
        if (!id.isEmpty() && !SOUND.matcher(id).matches()) {
            (spec == null ? sounds : spec).error(spec == null ? slot : "sound",
                "'" + id + "' is not a valid sound ID");
            // The error lands on the slot for a plain string, or on the section's sound key for a
            // section.
            return null;
        }
        return new ToolSound(id, volume, pitch);
    }
}
