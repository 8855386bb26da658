/*
 * Runs the server-wide explosion regeneration service and registers six explosive commands that
 * all share that one service instance. onEnable enables the service first, and if that throws, the
 * module clears its field and rethrows as IllegalStateException, so no commands are registered.
 * After registration it logs which sources and explosive commands regenerate, along with the delay
 * and rate. onDisable, regeneration and reloadSettings all handle the service being null.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.explosion.AntiochCommand;
import codes.castled.allium.command.explosion.CannonCommand;
import codes.castled.allium.command.explosion.ExplodeCommand;
import codes.castled.allium.command.explosion.FireballCommand;
import codes.castled.allium.command.explosion.NukeCommand;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.explosion.ExplosionSettings;
import codes.castled.allium.explosion.RegenerationService;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns server-wide explosion block regeneration and the explosive-provisioning commands.
 */
public final class ExplosionsModule extends AbstractModule {

    private RegenerationService regeneration;

    public ExplosionsModule(PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "explosions";
    }

    @Override
    public void onEnable() {
        regeneration = new RegenerationService(plugin);
        try {
            regeneration.enable();
        } catch (Exception invalid) {
            // Clearing the field keeps regeneration() returning null and makes onDisable skip
            // disable for a service that never started.
            regeneration = null;
            throw new IllegalStateException("explosions.yml could not be read", invalid);
        }

        plugin.getCommandManager().register(new AntiochCommand(plugin, regeneration));
        plugin.getCommandManager().register(new FireballCommand(plugin, regeneration));
        plugin.getCommandManager().register(CannonCommand.beezooka(plugin, regeneration));
        plugin.getCommandManager().register(CannonCommand.kittycannon(plugin, regeneration));
        plugin.getCommandManager().register(new NukeCommand(plugin, regeneration));
        plugin.getCommandManager().register(new ExplodeCommand(plugin, regeneration));

        // Sources are listed by key and explosives by "/" plus key, in enum declaration order.
        // Only entries whose settings say they regenerate are included.
        ExplosionSettings settings = regeneration.settings();
        List<String> sources = new ArrayList<>();
        for (ExplosionSettings.Source source : ExplosionSettings.Source.values()) {
            if (settings.regenerates(source)) {
                sources.add(source.key());
            }
        }
        for (ExplosionSettings.Explosive explosive : ExplosionSettings.Explosive.values()) {
            if (settings.regenerates(explosive)) {
                sources.add("/" + explosive.key());
            }
        }
        // The tick delay is divided by 20.0 to give seconds, so 100 ticks prints as "5.0s". An
        // empty list prints "nothing".
        plugin.logger().info("Explosion regeneration enabled for "
                + (sources.isEmpty() ? "nothing" : String.join(", ", sources))
                + "; blocks return after " + settings.delayTicks() / 20.0
                + "s at " + settings.blocksPerSecond() + " per second.");
    }

    @Override
    public void onDisable() {
        if (regeneration != null) {
            regeneration.disable();
            regeneration = null;
        }
    }

    /**
     * The active regeneration service, or {@code null} while the module is not enabled.
     *
     * @return regeneration service, or {@code null}
     */
    public RegenerationService regeneration() {
        return regeneration;
    }

    /**
     * Re-reads {@code explosions.yml} into the running service.
     *
     * @return whether the settings were applied, or {@code true} when no service is running
     */
    public boolean reloadSettings() {
        // When no service is running, this short-circuits to true without reading the file.
        // Otherwise the service's reload result is returned.
        return regeneration == null || regeneration.reload();
    }
}
