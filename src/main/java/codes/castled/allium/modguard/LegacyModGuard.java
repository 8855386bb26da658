/*
 * Copies a legacy configuration into a target YAML configuration and returns lists of what was
 * carried over and what was dropped, with a reason for each. apply first replaces the target's
 * rules with the legacy rules file. It then walks every leaf of the legacy settings. Keys under
 * SAME are copied as they are, and kick-on-detection is renamed. Each banned-mods entry becomes an
 * access-control decision, and any other key is reported as retired. Rules must be copied before
 * the settings, because ban searches the target's rules for one whose mod patterns match.
 */
package codes.castled.allium.modguard;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Migrates legacy settings and rules into the current configuration, reporting what was dropped. */
final class LegacyModGuard {
    private LegacyModGuard() {
    }

    /**
     * Both lists hold human-readable report lines, in the order the keys were visited.
     */
    record Result(List<String> copied, List<String> retired) {
    }

    /**
     * Roots copied unchanged. A root also covers every key beneath it, so "access-control" carries
     * over the access-control.mods entries as well.
     */
    static final List<String> SAME = List.of(
            "enabled", "staff-permission", "bypass-permission", "kick-message", "staff-alert",
            "debug", "alerts.minimum-severity", "access-control", "lunar", "translation-probe");

    /** Reasons reported for legacy keys that have no counterpart. */
    static final Map<String, String> RETIRED = Map.ofEntries(
            Map.entry("mode", "ModGuard matches clients against rules; there is no allow-list mode"),
            Map.entry("allowed-mods", "ModGuard matches clients against rules; there is no allow-list mode"),
            Map.entry("check-on-join", "clients are always checked when they join"),
            Map.entry("check-delay-ticks", "clients are checked as their channels arrive"),
            Map.entry("check-brand", "the brand is always checked"),
            Map.entry("check-channels", "channels are always checked"),
            Map.entry("check-fml-handshake", "Forge's mod list is always read"),
            Map.entry("log-all-mods", "every detection is written to the console"),
            Map.entry("log-detections", "every detection is written to the console"),
            Map.entry("detection-log", "every detection is written to the console"),
            Map.entry("notify-staff", "staff without staff-permission get no alerts"),
            Map.entry("regex-matching", "rules use * wildcards"),
            Map.entry("case-sensitive", "rules always ignore case"),
            Map.entry("config-version", "legacy's own version stamp"),
            Map.entry("server-name", "alerts name the player, not the server"),
            Map.entry("staffchat", "alerts go to staff with staff-permission"),
            Map.entry("discord", "ModGuard does not post to Discord"),
            Map.entry("updates", "there is no update checker"),
            Map.entry("alerts.local-log", "every detection is written to the console"));

    /**
     * Either source may be null. With no settings, only the rules are migrated.
     */
    static Result apply(ConfigurationSection settings, ConfigurationSection rulesFile, YamlConfiguration target) {
        List<String> copied = new ArrayList<>();
        List<String> retired = new ArrayList<>();
        if (rulesFile != null && rulesFile.isConfigurationSection("rules")) {
            // Clears the target's existing rules so the legacy set replaces them instead of
            // merging with them.
            target.set("rules", null);
            ConfigurationSection rules = rulesFile.getConfigurationSection("rules");
            for (String id : rules.getKeys(false)) {
                ConfigurationSection rule = rules.getConfigurationSection(id);
                if (rule == null) {
                    continue;
                }
                // getKeys(true) lists every nested path. Section nodes are skipped so each leaf is
                // set once under its full path, and anything under join-resources is left out.
                for (String key : rule.getKeys(true)) {
                    if (key.startsWith("join-resources") || rule.isConfigurationSection(key)) {
                        continue;
                    }
                    target.set("rules." + id + "." + key, rule.get(key));
                }
            }
            if (rulesFile.isSet("signature-pack-version")) {
                target.set("signature-pack-version", rulesFile.get("signature-pack-version"));
            }
            // The count covers every top-level key under rules, including any that were skipped
            // because they are not sections.
            copied.add("rules (" + rules.getKeys(false).size() + ")");
        }
        if (settings == null) {
            return new Result(List.copyOf(copied), List.copyOf(retired));
        }
        for (String path : settings.getKeys(true)) {
            // Only leaves are handled, so a section such as access-control is copied key by key
            // through under.
            if (settings.isConfigurationSection(path)) {
                continue;
            }
            Object value = settings.get(path);
            if (under(path, SAME)) {
                target.set(path, value);
                copied.add(path);
            } else if (path.equals("kick-on-detection")) {
                target.set("access-control.enabled", value);
                copied.add("kick-on-detection -> access-control.enabled");
            } else if (path.equals("banned-mods")) {
                // ban can add a rule to target. A later entry for the same mod then matches that
                // new rule instead of creating another one.
                for (String mod : settings.getStringList(path)) {
                    String note = ban(target, mod);
                    copied.add("banned-mods " + mod + " -> " + note);
                }
            } else {
                // Falls back to the top-level key. For example, "discord.webhook" has no entry of
                // its own, so it gets the "discord" reason, while "alerts.local-log" matches its
                // own entry.
                String top = path.split("\\.", 2)[0];
                String reason = RETIRED.containsKey(path) ? RETIRED.get(path) : RETIRED.get(top);
                retired.add(path + ": " + (reason != null ? reason : "not a ModGuard setting"));
            }
        }
        return new Result(List.copyOf(copied), List.copyOf(retired));
    }

    /** Banning a mod disconnects its owner, so a migrated ban must set that decision too. */
    private static String ban(YamlConfiguration target, String mod) {
        // This trimmed, lower-cased id is both matched against the existing rule globs and stored
        // as a new rule's mod pattern.
        String id = mod.trim().toLowerCase(Locale.ROOT);
        ConfigurationSection rules = target.getConfigurationSection("rules");
        if (rules != null) {
            for (String rule : rules.getKeys(false)) {
                // The first rule with a matching mods glob wins. Rules are visited in the target's
                // key order, which includes the legacy rules copied by apply.
                for (String pattern : rules.getStringList(rule + ".mods")) {
                    if (Detection.glob(pattern).matcher(id).matches()) {
                        target.set("access-control.mods." + rule + ".allow-join", false);
                        return "rule " + rule;
                    }
                }
            }
        }
        // Characters outside a-z, 0-9, _ and - become _, so dots cannot split the config path. For
        // example, "Xray.Mod" becomes id "xray.mod" and rule banned-xray_mod.
        String rule = "banned-" + id.replaceAll("[^a-z0-9_-]", "_");
        target.set("rules." + rule + ".enabled", true);
        target.set("rules." + rule + ".name", mod.trim());
        // CRITICAL severity, together with allow-join false below, makes the banned mod refused.
        target.set("rules." + rule + ".severity", "CRITICAL");
        target.set("rules." + rule + ".mods", List.of(id));
        target.set("access-control.mods." + rule + ".allow-join", false);
        return "new rule " + rule;
    }

    private static boolean under(String path, List<String> roots) {
        for (String root : roots) {
            // Matches whole path segments: "debug" covers "debug.x" but not "debugger".
            if (path.equals(root) || path.startsWith(root + ".")) {
                return true;
            }
        }
        return false;
    }
}
