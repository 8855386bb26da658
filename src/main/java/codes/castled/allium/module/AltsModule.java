package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.alts.AltRepository;
import codes.castled.allium.alts.AltService;
import codes.castled.allium.command.alts.AltExemptCommand;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.naming.PlayerNameRepository;
import codes.castled.allium.storage.SqlDialect;

import java.sql.SQLException;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Alt detection: each join's address is recorded, an account first seen on an address another
 * account used before is flagged to staff and put in the alt group, and {@code /altexempt}
 * keeps chosen accounts out of it.
 *
 * <p>This module refuses to start when its storage is unavailable.</p>
 */
public final class AltsModule extends AbstractModule {

    private AltService alts;
    private ThreadPoolExecutor storagePool;

    public AltsModule(PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "alts";
    }

    @Override
    public void onEnable() {
        SqlDialect dialect = plugin.getDatabaseManager().dialect();
        AltRepository repository = new AltRepository(
            plugin.getDatabaseManager().connectionSource(), dialect, System::currentTimeMillis);
        PlayerNameRepository names = new PlayerNameRepository(
            plugin.getDatabaseManager().connectionSource(), dialect, System::currentTimeMillis);
        // One worker, so the address observations of one join are recorded before the next
        // join's check reads them.
        storagePool = plugin.getScheduler().boundedPool("Allium-Alts", 1, 256);
        AltService service = new AltService(plugin, repository, names, storagePool);
        try {
            // Migrates the tables, then registers the join listener and checks who is online.
            service.enable();
        } catch (SQLException failure) {
            service.disable();
            storagePool.shutdown();
            throw new IllegalStateException("alt storage is unavailable: " + failure.getMessage(), failure);
        }
        alts = service;
        plugin.getCommandManager().register(new AltExemptCommand(plugin, alts));
        plugin.logger().info("Alt detection enabled: /altexempt.");
    }

    @Override
    public void onDisable() {
        if (alts != null) {
            alts.disable();
            alts = null;
        }
        // Queued observations still run; the service's closed flag stops their server-thread step.
        if (storagePool != null) {
            storagePool.shutdown();
            storagePool = null;
        }
    }

    public AltService alts() {
        return alts;
    }
}
