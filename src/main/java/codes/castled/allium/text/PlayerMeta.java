/*
 * Looks up a player's primary group, prefix and suffix, asking LuckPerms first and Vault second,
 * and returns empty strings when neither answers. Each integration's API calls sit in its own
 * nested class that is reached only after the plugin-enabled check, and any LinkageError or
 * RuntimeException from a source moves on to the next one.
 */
package codes.castled.allium.text;

import codes.castled.allium.PluginStart;

import java.util.Objects;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.user.User;
import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.jetbrains.annotations.Nullable;

/**
 * Reads LuckPerms/Vault placeholder values with soft dependencies.
 *
 * <p>Each provider class is only touched after the matching plugin is
 * enabled, and linkage or runtime failures fall through to the next source,
 * so servers without either integration get empty values.</p>
 */
public final class PlayerMeta {
    /**
     * On the shown paths, fields are never null: every source value goes through Objects.toString
     * with an empty default.
     */
    public record Value(String group, String prefix, String suffix) {
        static final Value EMPTY = new Value("", "", "");
    }

    private PlayerMeta() {}

    public static String primaryGroup(PluginStart plugin, Player player) {
        return of(plugin, player).group();
    }

    public static Value of(PluginStart plugin, Player player) {
        // Without a server or plugin manager nothing can be queried, so the empty value is
        // returned.
        PluginManager plugins = plugin.getServer() == null ? null : plugin.getServer().getPluginManager();
        if (plugins == null) return Value.EMPTY;

        try {
            if (plugins.isPluginEnabled("LuckPerms")) {
                // A null result means LuckPerms had no user for this UUID, so Vault is tried next.
                Value value = LuckPerms.read(player);
                if (value != null) return value;
            }
        } catch (LinkageError | RuntimeException e) {}
        try {
            // Vault's result is returned even when all three strings are empty, since no further
            // source follows.
            if (plugins.isPluginEnabled("Vault")) return Vault.read(plugin, player);
        } catch (LinkageError | RuntimeException e) {}
        return Value.EMPTY;
    }

    private static final class LuckPerms {
        // Called only when the LuckPerms plugin is enabled.
        @Nullable
        static Value read(Player player) {
            User user = LuckPermsProvider.get().getUserManager().getUser(player.getUniqueId());
            if (user == null) return null;
            CachedMetaData meta = user.getCachedData().getMetaData();
            return new Value(
                    Objects.toString(user.getPrimaryGroup(), ""),
                    Objects.toString(meta.getPrefix(), ""),
                    Objects.toString(meta.getSuffix(), ""));
        }
    }

    private static final class Vault {
        // Called only when the Vault plugin is enabled.
        static Value read(PluginStart plugin, Player player) {
            ServicesManager services = plugin.getServer().getServicesManager();
            Chat chat = services.load(Chat.class);
            Permission permission = services.load(Permission.class);
            // The group is only requested when the permission service reports group support;
            // otherwise it stays empty, as do prefix and suffix when no Chat service is
            // registered.
            String group = permission != null && permission.hasGroupSupport()
                    ? Objects.toString(permission.getPrimaryGroup(player), "") : "";
            return new Value(group,
                    chat == null ? "" : Objects.toString(chat.getPlayerPrefix(player), ""),
                    chat == null ? "" : Objects.toString(chat.getPlayerSuffix(player), ""));
        }
    }
}
