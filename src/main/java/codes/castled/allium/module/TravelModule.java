/*
 * Wires the travel feature into the plugin lifecycle. On enable it requires the teleport module to
 * be present and enabled, builds a TravelRepository on the plugin's database, migrates its schema,
 * then starts a TravelService over the teleport module's teleports and a bounded scheduler pool.
 * It then registers one TravelCommand per travel spec. On disable it stops the service if one was
 * created.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.command.travel.TravelCommand;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.travel.TravelRepository;
import codes.castled.allium.travel.TravelService;

import java.sql.SQLException;

/** Travel layer built on the teleport module. */
public final class TravelModule extends AbstractModule {
  private TravelService service;

  public TravelModule(PluginStart plugin) {
    super(plugin);
  }

  @Override
  public String getName() {
    return "travel";
  }

  @Override
  public void onEnable() {
    // The pattern match binds teleport for the teleports() call below; a missing module, another
    // type, or a disabled module aborts enable before storage is touched.
    if (!(plugin.getModuleManager().getModule("teleport") instanceof TeleportModule teleport)
        || !teleport.isEnabled()) {
      throw new IllegalStateException("travel requires Allium's teleport module");
    }
    var repository =
        new TravelRepository(
            plugin.getDatabaseManager().connectionSource(),
            plugin.getDatabaseManager().dialect(),
            System::currentTimeMillis);
    // Migration runs before the service exists, and the checked SQLException is wrapped because
    // this override declares no checked exceptions.
    try {
      repository.migrate();
    } catch (SQLException e) {
      throw new IllegalStateException("travel storage unavailable", e);
    }
    service =
        new TravelService(
            plugin,
            repository,
            teleport.teleports(),
            plugin
                .getScheduler()
                .boundedPool("Allium-Travel", 1, 512));
    service.enable();
    for (CommandSpec spec : CoreCommandSpecs.TRAVEL_SPECS) {
      plugin.getCommandManager().register(new TravelCommand(service, spec));
    }
  }

  @Override
  public void onDisable() {
    // The service stays null when onEnable threw before it was assigned.
    if (service != null) {
      service.disable();
    }
  }

  public TravelService travel() {
    return service;
  }
}
