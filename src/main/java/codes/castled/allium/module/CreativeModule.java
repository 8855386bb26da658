package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.creative.CreativeManageCommand;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.creative.CreativeManager;
import codes.castled.allium.creative.manage.CreativeAccess;
import codes.castled.allium.creative.manage.CreativeManageMenus;

/**
 * Creative mode policing ({@link CreativeManager}: guarded actions, blacklists, separate
 * inventories, the staff audit, placed-block loot) and {@code /creativemanager}, which edits the
 * creative flags of players and groups through LuckPerms or Vault.
 */
public final class CreativeModule extends AbstractModule {

    private CreativeManager manager;
    private CreativeManageMenus menus;
    private CreativeManageCommand manageCommand;

    public CreativeModule(PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "creative";
    }

    @Override
    public void onEnable() {
        // Settings are read in the constructor, so invalid creative settings fail the module
        // before any listener exists.
        CreativeManager created = new CreativeManager(plugin);
        created.enable();
        // Assigned only after enable() returns, so a failed enable leaves the field null and
        // onDisable does not disable a manager that never started.
        manager = created;

        CreativeAccess access = new CreativeAccess(plugin);
        menus = new CreativeManageMenus(plugin, access);
        menus.enable();
        manageCommand = new CreativeManageCommand(plugin, access, menus);
        plugin.getCommandManager().register(manageCommand);
        plugin.logger().info("Creative mode rules enabled: /creativemanager (permissions through "
                + access.backend().name() + ").");
    }

    @Override
    public void onDisable() {
        // Menus first, so no flag menu stays open on a module that is gone.
        if (menus != null) {
            menus.disable();
            menus = null;
        }
        if (manager != null) {
            manager.disable();
            manager = null;
        }
        // The command is only dropped here, so manageCommand() returns null from now on.
        manageCommand = null;
    }

    /** Re-reads the {@code creative-manager} settings; does nothing while the module is off. */
    public void reloadSettings() {
        // Nothing to re-read until onEnable has built the manager.
        if (manager != null) manager.reload();
    }

    /** The {@code /creativemanager} handler, or null while the module is not enabled. */
    public CreativeManageCommand manageCommand() {
        return manageCommand;
    }
}
