package codes.castled.allium.creative.manage;

import org.jetbrains.annotations.Nullable;

/**
 * One creative flag on a holder, as a permission backend reports it.
 *
 * @param set the holder's own setting of the node: true, false, or null when none is set here
 * @param effective whether the flag applies, or null when the backend cannot tell
 * @param setKnown whether the backend can tell own settings apart (LuckPerms can, Vault cannot)
 * @param source why the effective value is what it is: "set here", "inherited", "bypass",
 *               "default", "not set", "op default", "online", or "" when the backend gives none
 */
public record FlagValue(@Nullable Boolean set, @Nullable Boolean effective, boolean setKnown, String source) {

    /** The effective value and its source, for {@code /cm ... check}: "&ayes &7(inherited)". */
    public String describeEffective() {
        // A missing effective value reads "&7unknown", whatever the source says.
        String value = effective == null ? "&7unknown" : effective ? "&ayes" : "&cno";
        // A null or blank source adds no brackets, so effective null with source "" gives just
        // "&7unknown".
        return source == null || source.isBlank() ? value : value + " &7(" + source + ")";
    }
}
