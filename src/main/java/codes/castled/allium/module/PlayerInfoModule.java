/*
 * Sets up player lookup commands backed by two repositories, player info and player names, that
 * share one connection source and dialect. A PlayerInfoService combines both on a one-worker
 * storage pool, and the commands are registered only once that service has enabled. A storage
 * failure during enable is rethrown as IllegalStateException, which fails the module.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.info.AfkCommand;
import codes.castled.allium.command.info.ListCommand;
import codes.castled.allium.command.info.NearCommand;
import codes.castled.allium.command.info.PlaytimeCommand;
import codes.castled.allium.command.info.SeenCommand;
import codes.castled.allium.command.info.WhoisCommand;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.info.PlayerInfoRepository;
import codes.castled.allium.info.PlayerInfoService;
import codes.castled.allium.naming.PlayerNameRepository;
import codes.castled.allium.storage.SqlDialect;

import java.sql.SQLException;
import java.util.concurrent.Executor;

/** Player utilities: {@code /list}, {@code /seen}, {@code /whois}, {@code /near}, {@code /afk}, and {@code /playtime}. */
public final class PlayerInfoModule extends AbstractModule {
    /**
     * These fields are null until onEnable sets them.
     */
    private PlayerInfoRepository repository;
    private PlayerNameRepository nameRepository;
    private PlayerInfoService info;

    public PlayerInfoModule(PluginStart plugin) { super(plugin); }

    @Override
    public String getName() { return "info"; }

    @Override
    public void onEnable() {
        // One dialect is passed to both repositories, so they issue the same SQL flavour against
        // one connection source.
        SqlDialect dialect = plugin.getDatabaseManager().dialect();
        this.repository = new PlayerInfoRepository(
                plugin.getDatabaseManager().connectionSource(), dialect, System::currentTimeMillis);
        this.nameRepository = new PlayerNameRepository(
                plugin.getDatabaseManager().connectionSource(), dialect, System::currentTimeMillis);
        // A single worker with room for 512 queued tasks serialises this module's storage work.
        Executor storagePool = plugin.getScheduler().boundedPool("Allium-PlayerInfo", 1, 512);
        this.info = new PlayerInfoService(
                plugin, repository, nameRepository, storagePool, System::currentTimeMillis);
        try {
            // enable runs before any command exists, so a SQLException here leaves no commands
            // registered.
            info.enable();
        } catch (SQLException e) {
            throw new IllegalStateException("player info storage is unavailable: " + e.getMessage(), e);
        }
        // Every command receives the same PlayerInfoService instance.
        plugin.getCommandManager().register(new ListCommand(plugin, info));
        plugin.getCommandManager().register(new SeenCommand(plugin, info));
        plugin.getCommandManager().register(new WhoisCommand(plugin, info));
        plugin.getCommandManager().register(new NearCommand(plugin, info));
        plugin.getCommandManager().register(new AfkCommand(plugin, info));
        plugin.getCommandManager().register(new PlaytimeCommand(plugin, info));
        plugin.logger().info("Player info utilities enabled: /list, /seen, /whois, /near, /afk.");
    }

    @Override
    public void onDisable() {
        // info is null when enable failed while building the service or never ran.
        if (info != null) info.disable();
    }

    /**
     * Both getters return null before enable.
     */
    public PlayerInfoService info() { return info; }

    public PlayerInfoRepository repository() { return repository; }
}
