package codes.castled.allium.info;

import java.util.Optional;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.jetbrains.annotations.Nullable;

/**
 * Reads a player's primary permission group from a Vault permission provider.
 *
 * <p>Vault is an optional dependency, so the Vault API lives in a nested class
 * that is only loaded once a lookup actually runs, and only if Vault is
 * present. With Vault absent the resolver is a constant no-op rather than
 * something that throws.</p>
 */
final class VaultGroupResolver {

  /** The empty lookup, for when Vault is absent or inaccessible. */
  private static final Lookup NO_OP = player -> Optional.empty();

  private final Lookup lookup;

  private VaultGroupResolver(Lookup lookup) {
    this.lookup = lookup;
  }

  /** Bound to whatever Vault service is registered when a lookup runs. */
  static VaultGroupResolver detect() {
    try {
      // Returns a no-op when Bukkit has no plugin manager or no plugin named Vault is loaded.
      if (Bukkit.getPluginManager() == null
          || Bukkit.getPluginManager().getPlugin("Vault") == null) {
        return new VaultGroupResolver(NO_OP);
      }
      // The method reference only points at VaultBacked; the Vault service itself is looked up on
      // each call, so a provider registered later is still found.
      return new VaultGroupResolver(VaultBacked::primaryGroup);
    } catch (LinkageError | RuntimeException ignored) {
      return new VaultGroupResolver(NO_OP);
    }
  }

  /** A resolver that never finds a group. */
  static VaultGroupResolver disabled() {
    return new VaultGroupResolver(NO_OP);
  }

  /** The current primary group, or empty without a provider or a group. */
  Optional<String> primaryGroup(@Nullable Player player) {
    if (player == null) {
      return Optional.empty();
    }
    // Any linkage or runtime failure of the lookup reads as no group, so callers never see an
    // exception.
    try {
      return lookup.primaryGroup(player);
    } catch (LinkageError | RuntimeException ignored) {
      return Optional.empty();
    }
  }

  @FunctionalInterface
  interface Lookup {
    Optional<String> primaryGroup(Player player);
  }

  /**
   * The only place the class files name Vault types. Loaded once {@code detect}
   * confirms Vault is installed.
   */
  private static final class VaultBacked {

    static Optional<String> primaryGroup(Player player) {
      try {
        RegisteredServiceProvider<Permission> registration =
            Bukkit.getServicesManager().getRegistration(Permission.class);
        // Vault can be present with no permission provider registered, or with one that lacks
        // group support.
        if (registration == null) {
          return Optional.empty();
        }
        Permission provider = registration.getProvider();
        if (provider == null || !provider.hasGroupSupport()) {
          return Optional.empty();
        }
        String group = provider.getPrimaryGroup(player);
        if (group == null || group.isBlank()) {
          return Optional.empty();
        }
        // Surrounding whitespace is trimmed; a blank group reads as no group.
        return Optional.of(group.trim());
      } catch (LinkageError | RuntimeException ignored) {
        return Optional.empty();
      }
    }
  }
}
