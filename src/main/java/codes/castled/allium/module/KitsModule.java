/*
 * Enables stored kits on top of the items module: it refuses to start unless that module is
 * enabled, migrates the kit tables, settles a persistent server ID, and builds a KitService that
 * reads the parser, library and delivery service from the items module through method references.
 * Kit commands are registered only after the service is enabled, and disabling stops the service
 * and clears the field, so kits() returns null afterward.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.kit.KitDefinitionLoader;
import codes.castled.allium.kit.KitRepository;
import codes.castled.allium.kit.KitService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.UUID;

/** Stored kits over the existing item library and delivery service. */
public final class KitsModule extends AbstractModule {

    private KitService kits;

    public KitsModule(PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "kits";
    }

    @Override
    public void onEnable() {
        // The pattern match both fetches the items module and requires it to be enabled; either
        // failure aborts before any storage is touched.
        if (!(plugin.getModuleManager().getModule("items") instanceof ItemsModule items) || !items.isEnabled()) {
            throw new IllegalStateException("kits requires the items module to be enabled");
        }
        KitRepository repository = new KitRepository(
            plugin.getDatabaseManager().connectionSource(),
            plugin.getDatabaseManager().dialect(),
            System::currentTimeMillis);
        try {
            // A failed migration becomes an IllegalStateException, so the enable fails instead of
            // running against missing tables.
            repository.migrate();
        } catch (SQLException failure) {
            throw new IllegalStateException("kit storage is unavailable: " + failure.getMessage(), failure);
        }
        String serverId = serverId();
        KitDefinitionLoader definitions = new KitDefinitionLoader(
            plugin.getDataFolder(), plugin::getResource, plugin.logger()::info, plugin.logger()::warning);
        // The items accessors are passed as suppliers, so the service gets whatever the items
        // module holds when it asks, such as a parser rebuilt by a later items enable. The pool's
        // size argument is 1 on SQLite and 2 on other dialects.
        kits = new KitService(
            plugin, repository, definitions, items::parser, items::library, items::delivery,
            plugin.getScheduler().boundedPool("Allium-Kits",
                plugin.getDatabaseManager().dialect() == codes.castled.allium.storage.SqlDialect.SQLITE ? 1 : 2, 512),
            serverId);
        kits.enable();
        for (CommandSpec spec : codes.castled.allium.command.spec.CoreCommandSpecs.KIT_SPECS) {
            plugin.getCommandManager().register(new codes.castled.allium.command.kits.KitCommand(kits, spec));
        }
        plugin.logger().info("Kits enabled on " + plugin.getDatabaseManager().getType()
            + " (server " + serverId + "): " + kits.definitions().size() + " active kit(s).");
    }

    @Override
    public void onDisable() {
        if (kits != null) {
            kits.disable();
            kits = null;
        }
    }

    public KitService kits() { return kits; }

    /**
     * Reads the trimmed ID from .server-id, accepting 1 to 64 letters, digits or _ . : -; an
     * invalid file is an error rather than being overwritten. When the file is absent, it writes
     * "server-" plus a random UUID and a newline, which trims back to the same ID next time.
     */
    private String serverId() {
        Path file = plugin.getDataFolder().toPath().resolve(".server-id");
        try {
            if (Files.isRegularFile(file)) {
                String id = Files.readString(file, StandardCharsets.UTF_8).trim();
                if (id.matches("[A-Za-z0-9_.:-]{1,64}")) return id;
                throw new IOException("invalid existing server ID; restore it rather than changing recovery ownership");
            }
            String created = "server-" + UUID.randomUUID();
            Files.createDirectories(file.getParent());
            Files.writeString(file, created + "\n", StandardCharsets.UTF_8);
            return created;
        } catch (IOException failure) {
            throw new IllegalStateException("cannot read or create " + file + ": " + failure.getMessage(), failure);
        }
    }
}
