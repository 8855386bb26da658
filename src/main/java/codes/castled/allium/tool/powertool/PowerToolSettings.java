/*
 * Holds the PowerTool switches read from configuration: whether tools are enabled, which console
 * command labels may be dispatched, and whether target selectors are blocked. fromConfig returns
 * DEFAULT when the section is absent, and otherwise fills each missing key with the same values
 * DEFAULT carries.
 */
package codes.castled.allium.tool.powertool;

import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.Nullable;

/**
 * PowerTool settings parsed from a configuration section.
 */
public record PowerToolSettings(
        boolean enabled,
        List<String> consoleAllowlist,
        boolean blockSelectors) {

    /** Default allowlist for safe console-backed tool commands. */
    public static final List<String> DEFAULT_CONSOLE_ALLOWLIST = List.of(
            "allium:",
            "minecraft:effect",
            "minecraft:particle",
            "minecraft:playsound",
            "minecraft:title",
            "minecraft:tellraw"
    );

    public static final PowerToolSettings DEFAULT = new PowerToolSettings(true, DEFAULT_CONSOLE_ALLOWLIST, true);

    public PowerToolSettings {
        // A null allowlist becomes empty, and List.copyOf detaches the record from the caller's
        // list (it also throws on null entries).
        consoleAllowlist = consoleAllowlist == null ? List.of() : List.copyOf(consoleAllowlist);
    }

    public static PowerToolSettings fromConfig(@Nullable ConfigurationSection section) {
        if (section == null) {
            return DEFAULT;
        }
        boolean enabled = section.getBoolean("enabled", true);
        // Only an actual list under this key overrides the defaults; a missing or non-list value
        // keeps DEFAULT_CONSOLE_ALLOWLIST, while an explicit empty list yields an empty allowlist.
        List<String> allow = section.isList("console-allowlist")
                ? section.getStringList("console-allowlist")
                : DEFAULT_CONSOLE_ALLOWLIST;
        boolean blockSelectors = section.getBoolean("block-selectors", true);
        return new PowerToolSettings(enabled, allow, blockSelectors);
    }
}
