package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.command.teleport.TeleportCommand;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.teleport.CompanionTeleports;
import codes.castled.allium.teleport.TeleportRepository;
import codes.castled.allium.teleport.TeleportService;

import java.sql.SQLException;

/**
 * Wires the core teleport features onto the shared {@link PluginStart}: the {@link TeleportService}, the
 * {@link CompanionTeleports} and the teleport commands.
 */
public final class TeleportModule extends AbstractModule {

    private TeleportService service;
    private CompanionTeleports companions;

    public CompanionTeleports companions() {
        return this.companions;
    }

    public TeleportModule(final PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "teleport";
    }

    @Override
    public void onEnable() {
        // Timestamps come from the wall clock through a supplier passed to the repository.
        final TeleportRepository repository =
                new TeleportRepository(
                        plugin.getDatabaseManager().connectionSource(),
                        plugin.getDatabaseManager().dialect(), System::currentTimeMillis);
        try {
            // The schema is migrated before the service is built, so it never runs against missing
            // tables; a SQL failure aborts enabling.
            repository.migrate();
        } catch (final SQLException ex) {
            throw new IllegalStateException("teleport storage unavailable", ex);
        }
        // A dedicated bounded pool for the teleport service's work.
        this.service = new TeleportService(this.plugin, repository,
                this.plugin.getScheduler().boundedPool("Allium-Teleport", 1, 512));
        this.service.enable();
        this.companions = new CompanionTeleports(this.plugin);
        this.companions.enable();

        // One command per teleport spec, all sharing the same handler type.
        for (final CommandSpec spec
                : CoreCommandSpecs.TELEPORT_SPECS) {
            // Commands register only after both services are enabled, so no command can reach an
            // unstarted service.
            this.plugin.getCommandManager().register(new TeleportCommand(this.plugin, this.service, spec));
        }
    }

    @Override
    public void onDisable() {
        // Companions are closed before the service, the reverse of enable order. The fields are
        // not cleared, so the accessors still return closed instances after disable.
        if (this.companions != null) {
            this.companions.close();
        }
        if (this.service != null) {
            this.service.disable();
        }
    }

    /** @return the teleport service, or {@code null} before enable */
    public TeleportService teleports() {
        return this.service;
    }
}
