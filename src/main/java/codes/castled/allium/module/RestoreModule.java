/*
 * Builds inventory snapshot storage, the restore service and its menus, then registers /restore.
 * The repository is migrated first, and a failure there throws IllegalStateException and fails the
 * module. The menus receive a supplier that hands out the items module's skulls while that module
 * is enabled, and null otherwise. Disable stops the menus before the service and clears both
 * fields, so a later reloadSettings call does nothing.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.restore.RestoreCommand;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.database.DatabaseManager;
import codes.castled.allium.restore.RestoreMenus;
import codes.castled.allium.restore.RestoreService;
import codes.castled.allium.restore.SnapshotRepository;

import java.sql.SQLException;

/**
 * Inventory snapshots and {@code /restore}. Skull heads come from {@link ItemsModule} when it is
 * enabled; otherwise the menus get none.
 */
public final class RestoreModule extends AbstractModule {
    private RestoreService restore;
    private RestoreMenus menus;

    public RestoreModule(PluginStart plugin) { super(plugin); }

    @Override
    public String getName() { return "restore"; }

    @Override
    public void onEnable() {
        DatabaseManager db = plugin.getDatabaseManager();
        // The repository is local; only the service holds it after enable.
        var repository = new SnapshotRepository(db.connectionSource(), db.dialect(), System::currentTimeMillis);
        try {
            repository.migrate();
        } catch (SQLException e) {
            throw new IllegalStateException("inventory snapshot storage is unavailable: " + e.getMessage(), e);
        }

        this.restore = new RestoreService(plugin, repository,
                plugin.getScheduler().boundedPool("Allium-Restore", 1, 1024));
        restore.enable();

        // The supplier re-checks the items module each time it is called, so it reflects that
        // module being enabled or disabled later.
        this.menus = new RestoreMenus(plugin, restore, () -> {
            // The module manager is null-checked before the lookup; without a manager or an
            // enabled items module the result is null.
            if (plugin.getModuleManager() != null
                    && plugin.getModuleManager().getModule("items")
                    instanceof ItemsModule items && items.isEnabled()) {
                return items.skulls();
            }
            return null;
        });
        menus.enable();

        plugin.getCommandManager().register(new RestoreCommand(plugin, menus));
        plugin.logger().info("Inventory snapshots and /restore enabled.");
    }

    @Override
    public void onDisable() {
        // Menus are disabled before the service they use.
        if (menus != null) menus.disable();
        if (restore != null) restore.disable();
        this.menus = null;
        this.restore = null;
    }

    /** Reloads the restore service's settings. */
    public void reloadSettings() {
        // Does nothing when the module is disabled.
        if (restore != null) restore.reload();
    }

    public RestoreService restore() { return restore; }
}
