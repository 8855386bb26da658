package codes.castled.allium.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Carries the settings of a legacy {@code config.yml} into the configuration
 * files the current version reads.
 */
final class LegacyConfigMigration {

    /** The legacy file this migrator reads. */
    static final String SOURCE = "config.legacy.yml";

    /** The copy of config.yml kept before the legacy keys are removed from it. */
    static final String CLEANUP_BACKUP = "config.yml.before-legacy-cleanup";

    /** Where the migration report is written. */
    static final String REPORT = "import/config-migration.txt";

    /** One value, read from its legacy key and written under {@code path} of {@code file}. */
    record Move(String legacyPath, String file, String path, Object value) {
    }

    /** A legacy key that is not carried over, and why. */
    record Retired(String legacyPath, String reason) {
    }

    record Plan(List<Move> moves, List<Retired> retired) {

        List<Move> into(String file) {
            return moves.stream().filter(move -> move.file().equals(file)).toList();
        }
    }

    record Result(List<String> changed, List<String> kept) {
    }

    // Legacy keys and the config.yml paths they are written to now.
    static final Map<String, List<String>> RENAMED = ordered(
            "server-name", List.of("discord.server-name"),
            "discord.escalate_webhook", List.of("discord.channels.escalations.webhook"),
            "discord.escalate_mentions", List.of("discord.channels.escalations.mentions"),
            "discord.bot_name", List.of("discord.webhook-name"),
            "discord.bot_avatar", List.of("discord.webhook-avatar"),
            "teleport.delay", List.of("teleport.warmup-seconds"),
            "teleport.expire", List.of("teleport.request-expiry-seconds"),
            // one legacy cooldown seeds both commands
            "teleport.cooldown", List.of("teleport.cooldowns.tpa", "teleport.cooldowns.tpahere"),
            "home.cooldown", List.of("teleport.cooldowns.home"),
            "handcuffs.commands-on-quit", List.of("restraints.commands-on-quit"),
            "restore.snapshot-retention-days", List.of("restore.retention-days"));

    // Legacy sections whose settings belong to another file or addon now.
    static final Map<String, String> ELSEWHERE = ordered(
            "auto-restart", "autorestart.yml",
            "explode-command", "explosions.yml",
            "creeper-explosion-regen-speed", "explosions.yml",
            "modguard", "modguard.yml (ModGuard reads it from config.legacy.yml on its first start)",
            "ore-generation", "the Ores addon (it reads config.legacy.yml on its first start)",
            "pregen", "the Ores addon (it reads config.legacy.yml on its first start)",
            "party-manager", "the PartyLocator addon (it reads config.legacy.yml on its first start)",
            "spawnercraft", "the SpawnerCraft addon's config.yml");

    // Legacy keys that are not carried over, with the reason given in the report.
    static final Map<String, String> RETIRED = ordered(
            "version", "legacy's own version stamp",
            "debug-mode", "debug logging is configured per module",
            "debug-scheduler", "debug logging is configured per module",
            "group_migration_completed", "a legacy upgrade marker",
            "player_migration_completed", "a legacy upgrade marker",
            "update-checker", "there is no update checker",
            "discord-moderation", "Discord moderation commands are not part of Allium",
            "maintenance", "maintenance mode is not part of Allium",
            "anti-bot", "the command-probe ban is not part of Allium",
            "dialog", "join dialogs are not part of Allium",
            "block-unicode", "chat does not block Unicode",
            "player-colors", "per-player name colours come from nicknames",
            "commands", "visible commands are set in hide.yml",
            "heal.cooldown", "/heal has no cooldown",
            "feed.cooldown", "/feed has no cooldown",
            "home.show-location", "/home always shows the destination",
            "home.spawn-if-no-home", "teleport.respawn-at-home decides where players respawn",
            "teleport.tppet-radius", "/tppet takes pets by leash and ownership; see teleport.entity-limits",
            "economy.allow-negative-balance", "balances never go below zero",
            "economy.decimal-places", "amounts always have two decimals",
            "economy.space-between", "economy.currency-symbol is written as it is configured",
            "world-defaults", "set gamerules per world with /gamerule",
            "nickname.sync-to-essentials", "Allium replaces Essentials' nicknames",
            "lang", "settings.locale");

    private LegacyConfigMigration() {
    }

    /** Loads a YAML file from disk. */
    static YamlConfiguration read(Path path) throws IOException, InvalidConfigurationException {
        YamlConfiguration config = new YamlConfiguration();
        config.load(path.toFile());
        return config;
    }

    /**
     * Whether this file is a legacy config: it has {@code version} but no
     * {@code config-version}, and at least one of the legacy sections.
     */
    static boolean legacy(ConfigurationSection config) {
        // All three conditions are required. A file that already has config-version is never
        // treated as legacy, even if it keeps old sections.
        return config.isSet("version")
                && !config.isSet("config-version")
                && (config.isConfigurationSection("chat")
                        || config.isConfigurationSection("auto-restart")
                        || config.isConfigurationSection("redeem-settings"));
    }

    /**
     * The top-level keys that are not in the defaults and that this migrator
     * recognises as moved, renamed or retired.
     */
    static List<String> leftovers(ConfigurationSection config, ConfigurationSection defaults) {
        List<String> found = new ArrayList<>();
        for (String key : config.getKeys(false)) {
            if (defaults.isSet(key)) {
                continue;
            }
            // A top-level key also counts when it is only the parent of a renamed or retired
            // dotted path, as with teleport or economy.
            if (ELSEWHERE.containsKey(key)
                    || RETIRED.containsKey(key)
                    || RENAMED.containsKey(key)
                    || RENAMED.keySet().stream().anyMatch(path -> path.startsWith(key + "."))
                    || RETIRED.keySet().stream().anyMatch(path -> path.startsWith(key + "."))) {
                found.add(key);
            }
        }
        return List.copyOf(found);
    }

    /** Copies the file once; an existing backup is never overwritten. */
    static void backup(Path file, Path backup) throws IOException {
        // Only the first backup is kept, so running the migration again never replaces the
        // original copy with one that was already changed.
        if (!Files.exists(backup)) {
            Files.copy(file, backup, StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    /** Decides every move before anything is written, so the plan can be reported without touching the destination. */
    static Plan plan(ConfigurationSection legacy, ConfigurationSection defaults) {
        List<Move> moves = new ArrayList<>();
        List<Retired> retired = new ArrayList<>();
        for (String path : legacy.getKeys(true)) {
            // Sections with keys are skipped; their leaves are judged instead.
            if (legacy.isConfigurationSection(path)
                    && !legacy.getConfigurationSection(path).getKeys(false).isEmpty()) {
                continue;
            }
            if (path.equals("config-version")) {
                continue;
            }

            Object value = legacy.get(path);
            // The SAME paths are tested first, so a whole subtree such as chat is copied as is,
            // before any rename or retirement rule can see it.
            if (underAny(path, SAME)) {
                moves.add(new Move(path, "config.yml", path, value));
                continue;
            }

            // RENAMED is checked before the "lang" case, but "lang" is not a key in RENAMED, so
            // its locale conversion still runs.
            if (RENAMED.containsKey(path)) {
                for (String target : RENAMED.get(path)) {
                    moves.add(new Move(path, "config.yml", target, value));
                }
                continue;
            }
            if (path.equals("lang")) {
                moves.add(new Move(path, "config.yml", "settings.locale", locale(String.valueOf(value))));
                continue;
            }
            // The legacy boolean becomes one of two overflow modes.
            if (path.equals("give.drop-overflow-items")) {
                moves.add(new Move(path, "config.yml", "items.give.overflow",
                        legacy.getBoolean(path) ? "drop" : "partial"));
                continue;
            }
            if (path.equals("give.max-items-dropped")) {
                retired.add(new Retired(path, "/give drops whatever does not fit; see items.give.overflow"));
                continue;
            }
            // "before the amount" is the inverse of "suffix".
            if (path.equals("economy.symbol-before-amount")) {
                moves.add(new Move(path, "config.yml", "economy.currency-symbol-suffix",
                        (Object) !legacy.getBoolean(path)));
                continue;
            }
            // The cooldown becomes a rate limit of one send per that many seconds, at least one.
            if (path.equals("mail.cooldown")) {
                moves.add(new Move(path, "config.yml", "mail.rate-limit.sends", 1));
                moves.add(new Move(path, "config.yml", "mail.rate-limit.per-seconds",
                        Math.max(1, legacy.getInt(path))));
                continue;
            }
            if (path.startsWith("auto-restart.")) {
                moves.add(new Move(path, "autorestart.yml", path.substring("auto-restart.".length()), value));
                continue;
            }
            if (path.startsWith("explode-command.")) {
                String key = path.substring("explode-command.".length());
                String target = switch (key) {
                    case "default" -> "explode.default-power";
                    case "max" -> "explode.max-power";
                    case "min" -> "explode.min-power";
                    default -> null;
                };
                if (target != null) {
                    moves.add(new Move(path, "explosions.yml", target, value));
                } else {
                    retired.add(new Retired(path, "/explode has no such setting"));
                }
                continue;
            }
            // Any positive regeneration speed turns creeper regeneration on.
            if (path.equals("creeper-explosion-regen-speed")) {
                moves.add(new Move(path, "explosions.yml", "regeneration.sources.creeper",
                        (Object) (legacy.getInt(path) > 0)));
                continue;
            }
            // ELSEWHERE sections are matched by their first segment. creeper-explosion-regen-speed
            // and the sections above have already returned, so only their other entries reach this
            // check.
            if (topIn(path, ELSEWHERE)) {
                retired.add(new Retired(path, "moved to " + ELSEWHERE.get(path.split("\\.", 2)[0])));
                continue;
            }
            // An exact RETIRED key such as heal.cooldown wins over its top-level section. The
            // report gives the reason of the most specific entry.
            if (RETIRED.containsKey(path) || topIn(path, RETIRED)) {
                String key = RETIRED.containsKey(path) ? path : path.split("\\.", 2)[0];
                retired.add(new Retired(path, RETIRED.get(key)));
                continue;
            }
            // Leaves unknown to the defaults are retired. So are paths the defaults hold as a
            // section, because a plain value must not replace one.
            if (!defaults.isSet(path) || defaults.isConfigurationSection(path)) {
                retired.add(new Retired(path, "not a setting of this Allium"));
                continue;
            }
            // A leaf still present in the defaults at the same path is copied unchanged.
            moves.add(new Move(path, "config.yml", path, value));
        }
        return new Plan(List.copyOf(moves), List.copyOf(retired));
    }

    /**
     * Writes the moves into {@code target}. A value that already differs from
     * its default, or whose parent holds a plain value, is kept instead.
     */
    static Result apply(List<Move> moves, YamlConfiguration target, ConfigurationSection defaults) {
        ArrayList<String> changed = new ArrayList<>();
        ArrayList<String> kept = new ArrayList<>();
        for (Move move : moves) {
            write(target, defaults, move.path(), move.value(), changed, kept);
        }
        return new Result(List.copyOf(changed), List.copyOf(kept));
    }

    /** The migration report: one line per copied, moved or retired key. */
    static String report(Plan plan, String header) {
        StringBuilder out = new StringBuilder("# ").append(header).append('\n');
        out.append("# The legacy file is plugins/Allium/").append(SOURCE)
                .append("; nothing in it was changed.\n");
        for (Move move : plan.moves()) {
            // A move counts as copied only when both the file and the path are unchanged. Moves to
            // other files always print their file name.
            boolean same = move.file().equals("config.yml") && move.path().equals(move.legacyPath());
            out.append(same ? "copied   " : "moved    ").append(move.legacyPath());
            if (!same) {
                out.append(" -> ")
                        .append(move.file().equals("config.yml") ? "" : move.file() + " ")
                        .append(move.path());
            }
            out.append('\n');
        }
        for (Retired retired : plan.retired()) {
            out.append("retired  ").append(retired.legacyPath()).append(": ").append(retired.reason()).append('\n');
        }
        return out.toString();
    }

    /**
     * Removes moved and retired legacy keys from the config, except those the
     * defaults still contain, then drops the sections left empty.
     */
    static void removeLegacy(YamlConfiguration config, Plan plan, ConfigurationSection defaults) {
        for (Move move : plan.moves()) {
            // A key copied to the same path is left in place, since removing it would erase the
            // migrated value. A key still present in the defaults is also kept.
            if (!move.legacyPath().equals(move.path()) && !defaults.isSet(move.legacyPath())) {
                config.set(move.legacyPath(), null);
            }
        }
        for (Retired retired : plan.retired()) {
            if (!defaults.isSet(retired.legacyPath())) {
                config.set(retired.legacyPath(), null);
            }
        }
        // Pruning runs after all removals so that parents emptied by several removals are dropped
        // together.
        prune(config, config);
    }

    /** Drops sections the removals above left empty. */
    private static void prune(YamlConfiguration root, ConfigurationSection section) {
        // Children are pruned before their parent is tested, so a chain of nested sections that
        // become empty is removed in one pass.
        for (String key : section.getKeys(false)) {
            if (!section.isConfigurationSection(key)) {
                continue;
            }
            ConfigurationSection child = section.getConfigurationSection(key);
            prune(root, child);
            if (child.getKeys(false).isEmpty()) {
                section.set(key, null);
            }
        }
    }

    /**
     * Maps a legacy language code to a locale tag; anything not in the form
     * {@code xx_XX} falls back to English.
     */
    static String locale(String legacy) {
        return switch (legacy.toLowerCase(Locale.ROOT)) {
            case "en", "en_us" -> "en_US";
            case "es", "es_es" -> "es_ES";
            // The pattern is matched against the original text, not the lower-cased one. For
            // example, "de_DE" is kept, while "de_de" and "fr" fall back to en_US.
            default -> legacy.matches("[a-z]{2}_[A-Z]{2}") ? legacy : "en_US";
        };
    }

    // Keys with the same path in both layouts, carried across with their whole subtree.
    static final List<String> SAME = List.of(
            "enable-chat-formatting",
            "chat",
            "chat-format",
            "chat-hover",
            "join-and-quit-messages",
            "creative-manager",
            "allow-unsafe-enchants",
            "redeem-settings",
            "economy.currency-symbol",
            "economy.starting-balance",
            "nickname.updates-per-tick",
            "restore.enabled");

    /**
     * The arguments are taken as key and value pairs, and each key must be a String. An odd count
     * fails when the missing value is read.
     */
    private static <V> Map<String, V> ordered(Object... pairs) {
        Map<String, V> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            @SuppressWarnings("unchecked")
            V value = (V) pairs[i + 1];
            map.put((String) pairs[i], value);
        }
        return Collections.unmodifiableMap(map);
    }

    /** Whether the path is one of the roots or lies beneath one. */
    private static boolean underAny(String path, List<String> roots) {
        for (String root : roots) {
            if (path.equals(root) || path.startsWith(root + ".")) {
                return true;
            }
        }
        return false;
    }

    /** Whether the first segment of a dotted key is one of the given sections. */
    private static boolean topIn(String path, Map<String, String> sections) {
        return sections.containsKey(path.split("\\.", 2)[0]);
    }

    private static void write(YamlConfiguration target, ConfigurationSection defaults,
            String path, Object value, List<String> changed, List<String> kept) {
        Object previous = target.get(path);
        // A value already equal to the target's is skipped. It is recorded as neither changed nor
        // kept.
        if (Objects.equals(previous, value)) {
            return;
        }

        // A plain value at a parent path is never replaced by a section.
        for (int separator = path.indexOf('.'); separator != -1;
                separator = path.indexOf('.', separator + 1)) {
            String parent = path.substring(0, separator);
            if (target.isSet(parent) && !target.isConfigurationSection(parent)) {
                kept.add(path);
                return;
            }
        }

        // Only a scalar that differs from its default blocks the write. An unset path, or one
        // still at its default, is overwritten. A null defaults argument turns off this check.
        if (defaults != null && previous != null && !(previous instanceof ConfigurationSection)
                && !Objects.equals(previous, defaults.get(path))) {
            // Already changed from its default; keep it.
            kept.add(path);
            return;
        }
        target.set(path, value);
        changed.add(path);
    }
}
