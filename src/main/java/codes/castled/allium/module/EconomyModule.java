package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.economy.EconomyCommands;
import codes.castled.allium.economy.EconomyRuntime;
import codes.castled.allium.economy.VaultEconomyProvider;
import codes.castled.allium.naming.NameCache;

import java.sql.SQLException;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;

/**
 * The ledger: balances, payments, cheques, tax and the admin commands, plus the Vault
 * {@code Economy} provider when Vault is installed. Every paid feature elsewhere (sell, paid
 * signs, paid repair, rtp prices, kit and mail costs, add-on money) reaches the ledger through
 * {@link #runtime()} and reports the economy unavailable while this module is off.
 *
 * <p>This module refuses to start when its storage is unavailable; its schema runs on SQLite
 * only.</p>
 */
public final class EconomyModule extends AbstractModule {

    private EconomyRuntime runtime;
    /** The registered Vault provider, held as Object so Vault's classes load only when present. */
    private Object vaultProvider;

    public EconomyModule(PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "economy";
    }

    @Override
    public void onEnable() {
        EconomyRuntime built;
        try {
            // Builds the engine, migrates the schema, opens the tax account and settles
            // interrupted workflows before anything is admitted.
            built = new EconomyRuntime(plugin);
        } catch (SQLException failure) {
            // Rethrown unchecked so the failure leaves onEnable and the module refuses to start;
            // the SQL cause is kept.
            throw new IllegalStateException("economy storage is unavailable: " + failure.getMessage(), failure);
        }
        // Only a fully built runtime is stored, so runtime() never hands out one whose
        // construction failed.
        runtime = built;
        // Registers the join and quit handlers, enables cheques and opens accounts of players
        // already online.
        runtime.enable();
        for (CommandSpec spec : CoreCommandSpecs.ECONOMY_SPECS) {
            plugin.getCommandManager().register(new EconomyCommands(spec, runtime));
        }
        // Null when Vault is absent or registration failed; both the log line below and onDisable
        // test for it.
        vaultProvider = registerVault(runtime);
        plugin.logger().info("Economy enabled: /balance, /pay, /paytoggle, /payconfirmtoggle, /eco, /baltop, "
            + (runtime.cheques() == null ? "" : "/cheque, ") + "/tax"
            + (vaultProvider == null ? "; Vault is not installed, so no Vault economy is offered." : "; Vault economy provider registered."));
    }

    /**
     * Vault looks players up by name and needs an answer at once, so only names already known in
     * memory (the name index, then online players) resolve; anything else is an unknown account.
     */
    private UUID vaultName(String name) {
        // The name index may be missing; then only online players resolve.
        if (plugin.getPlayerNames() != null) {
            UUID cached = plugin.getPlayerNames().cache().byName(name).map(NameCache.Entry::uuid).orElse(null);
            if (cached != null) return cached;
        }
        // Exact match on the whole name, so a prefix never resolves to some other player.
        Player online = plugin.getServer().getPlayerExact(name);
        return online == null ? null : online.getUniqueId();
    }

    private Object registerVault(EconomyRuntime economy) {
        // Checked first so Vault's Economy class is never touched when Vault is absent.
        if (plugin.getServer().getPluginManager().getPlugin("Vault") == null) {
            return null;
        }
        try {
            return Vault.register(plugin, economy, this::vaultName);
        } catch (LinkageError | RuntimeException failure) {
            plugin.logger().warning("Could not register the Vault economy provider: " + failure.getMessage());
            return null;
        }
    }

    @Override
    public void onDisable() {
        // The provider goes before the runtime closes, so Vault callers stop reaching a runtime
        // that is shutting down.
        if (vaultProvider != null) {
            try {
                Vault.unregister(plugin, vaultProvider);
            } catch (LinkageError | RuntimeException failure) {
                plugin.logger().warning("Could not unregister the Vault economy provider: " + failure.getMessage());
            }
            // Cleared even when unregistering failed, so a second disable does not try again.
            vaultProvider = null;
        }
        if (runtime != null) {
            // Waits for admitted work, closes cheques and removes the listeners.
            runtime.close();
            runtime = null;
        }
    }

    /** The live runtime, or null while the module is off. */
    public EconomyRuntime runtime() {
        return runtime;
    }

    /** Holds every reference to Vault's types, so this class loads only when Vault is there. */
    private static final class Vault {
        static Object register(PluginStart plugin, EconomyRuntime runtime,
                               java.util.function.Function<String, UUID> names) {
            VaultEconomyProvider provider = new VaultEconomyProvider(runtime, names);
            plugin.getServer().getServicesManager().register(
                net.milkbowl.vault.economy.Economy.class, provider, plugin, ServicePriority.Normal);
            return provider;
        }

        static void unregister(PluginStart plugin, Object provider) {
            plugin.getServer().getServicesManager().unregister(net.milkbowl.vault.economy.Economy.class, provider);
        }
    }
}
