package codes.castled.allium.alts;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.jetbrains.annotations.Nullable;

/**
 * Group backend over Vault's permission manager, taken only when a provider
 * is actually registered and reports group support.
 *
 * <p>All use is behind {@link #find(Server)}; when it returns null the caller
 * alerts staff instead of erroring. {@code find} checks for the Vault plugin
 * first and treats missing Vault classes as no provider.</p>
 */
final class VaultGroups {
    private final Permission permission;

    private VaultGroups(Permission permission) { this.permission = permission; }

    /** @return the registered provider, or null when there is none usable */
    static @Nullable VaultGroups find(Server server) {
        // Checking for the Vault plugin first avoids touching the Permission class when Vault is
        // absent.
        if (server.getPluginManager().getPlugin("Vault") == null) return null;
        try {
            Permission permission = server.getServicesManager().load(Permission.class);
            return permission == null || !permission.hasGroupSupport() ? null : new VaultGroups(permission);
        } catch (LinkageError missing) {
            return null;
        }
    }

    /**
     * The world argument is null, which asks the provider about global group membership, not a
     * per-world one.
     */
    boolean has(OfflinePlayer player, String group) { return permission.playerInGroup(null, player, group); }

    boolean add(OfflinePlayer player, String group) { return permission.playerAddGroup(null, player, group); }

    void remove(OfflinePlayer player, String group) { permission.playerRemoveGroup(null, player, group); }
}
