/*
 * Builds the essentials module's utility commands and the long-lived services that several of them
 * depend on: flight restoration, timed flight, glow, the recipe viewer, broadcasts, the lore
 * clipboard, the MOTD join listener, the time-pause coordinator and fallback skull profiles.
 * onEnable creates each service before any command that receives it. Some commands get a supplier
 * such as () -> timedFlight instead of the object, so they read the field when called. Event
 * listeners are registered only when a server and plugin manager exist. onDisable closes or
 * unregisters every held service and nulls its field, and reloadSettings re-reads settings only
 * for services that currently exist.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.broadcast.BroadcastService;
import codes.castled.allium.command.CommandMapBridge;
import codes.castled.allium.command.essentials.BlockToolCommand;
import codes.castled.allium.command.essentials.BookCommand;
import codes.castled.allium.command.essentials.BroadcastCommand;
import codes.castled.allium.command.essentials.BurnCommand;
import codes.castled.allium.command.essentials.ClearInventoryCommand;
import codes.castled.allium.command.essentials.CompassCommand;
import codes.castled.allium.command.essentials.CondenseCommand;
import codes.castled.allium.command.essentials.CoordsCommand;
import codes.castled.allium.command.essentials.EditSignCommand;
import codes.castled.allium.command.essentials.EnchantCommand;
import codes.castled.allium.command.essentials.ExtCommand;
import codes.castled.allium.command.essentials.FeedCommand;
import codes.castled.allium.command.essentials.FireworkCommand;
import codes.castled.allium.command.essentials.FlyCommand;
import codes.castled.allium.command.essentials.GamemodeCommand;
import codes.castled.allium.command.essentials.GcCommand;
import codes.castled.allium.command.essentials.GlowCommand;
import codes.castled.allium.command.essentials.GodCommand;
import codes.castled.allium.command.essentials.HatCommand;
import codes.castled.allium.command.essentials.HealCommand;
import codes.castled.allium.command.essentials.InformCommand;
import codes.castled.allium.command.essentials.ItemDbCommand;
import codes.castled.allium.command.essentials.ItemTextCommand;
import codes.castled.allium.command.essentials.LoreClipboard;
import codes.castled.allium.command.essentials.MoreCommand;
import codes.castled.allium.command.essentials.MotdOnJoin;
import codes.castled.allium.command.essentials.NvCommand;
import codes.castled.allium.command.essentials.PingCommand;
import codes.castled.allium.command.essentials.PlayerTimeCommand;
import codes.castled.allium.command.essentials.PlayerUtilityCommand;
import codes.castled.allium.command.essentials.PlayerWeatherCommand;
import codes.castled.allium.command.essentials.PotionCommand;
import codes.castled.allium.command.essentials.RecipeCommand;
import codes.castled.allium.command.essentials.RemoveCommand;
import codes.castled.allium.command.essentials.ScaleCommand;
import codes.castled.allium.command.essentials.SkullCommand;
import codes.castled.allium.command.essentials.SmiteCommand;
import codes.castled.allium.command.essentials.SpawnMobCommand;
import codes.castled.allium.command.essentials.SpeedCommand;
import codes.castled.allium.command.essentials.TextFileCommand;
import codes.castled.allium.command.essentials.ThunderCommand;
import codes.castled.allium.command.essentials.TimeCommand;
import codes.castled.allium.command.essentials.TimePauseCoordinator;
import codes.castled.allium.command.essentials.ToggleSlowFallCommand;
import codes.castled.allium.command.essentials.TreeCommand;
import codes.castled.allium.command.essentials.UnlimitedCommand;
import codes.castled.allium.command.essentials.UtilityCommand;
import codes.castled.allium.command.essentials.WeatherCommand;
import codes.castled.allium.command.essentials.XpCommand;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.flight.FlightTimeRepository;
import codes.castled.allium.glow.GlowService;
import codes.castled.allium.item.library.SkullProfiles;
import codes.castled.allium.player.FlightRestoration;
import codes.castled.allium.player.TimedFlight;
import codes.castled.allium.recipe.RecipeViewer;

import java.sql.SQLException;

/**
 * Provides common server utility commands.
 */
public final class EssentialsModule extends AbstractModule {

    /**
     * Created first in onEnable because startTimedFlight passes it into TimedFlight and
     * ToggleSlowFallCommand is built around it.
     */
    private FlightRestoration flights;
    private TimePauseCoordinator timePauseCoordinator;
    /**
     * Kept in a field only so onDisable can unregister its event handlers.
     */
    private UtilityCommand.DisposalListener disposalListener;
    private UnlimitedCommand unlimited;
    private LoreClipboard loreClipboard;
    private MotdOnJoin motdOnJoin;
    /**
     * Null when there is no database manager or when its storage failed to start, and null again
     * after onDisable.
     */
    private TimedFlight timedFlight;
    private GlowService glow;
    private RecipeViewer recipes;
    private BroadcastService broadcasts;
    /**
     * Built lazily, and only when the items module cannot supply skull profiles. Once built it is
     * reused until onDisable closes it.
     */
    private SkullProfiles fallbackSkulls;

    /**
     * Passive slow-fall and auto-flight restoration.
     *
     * @return flight restoration
     */
    public FlightRestoration flights() {
        return flights;
    }

    /**
     * Exposes the glow service.
     *
     * @return the active glow service
     */
    public GlowService glow() {
        return glow;
    }

    /**
     * May return null, because timed flight is optional; see startTimedFlight.
     */
    public TimedFlight timedFlight() {
        return timedFlight;
    }

    /**
     * Returns null when no database manager exists. Otherwise it builds a repository on the
     * database's connection source and dialect with a wall-clock time source, migrates it, and
     * enables a TimedFlight on a bounded pool named "Allium-Flight" that shares the flights
     * instance. Because of that it must run after flights is assigned. A SQLException or
     * RuntimeException anywhere in setup is logged as a warning and turned into null, so the rest
     * of the module still enables.
     */
    private TimedFlight startTimedFlight() {
        if (plugin.getDatabaseManager() == null) {
            return null;
        }
        try {
            var repository = new FlightTimeRepository(
                    plugin.getDatabaseManager().connectionSource(),
                    plugin.getDatabaseManager().dialect(),
                    System::currentTimeMillis
            );
            // The schema is migrated before the service is constructed, so TimedFlight never sees
            // un-migrated storage.
            repository.migrate();
            var service = new TimedFlight(
                    plugin,
                    repository,
                    plugin.getScheduler().boundedPool("Allium-Flight", 1, 1_024),
                    flights
            );
            service.enable();
            return service;
        } catch (SQLException | RuntimeException failed) {
            plugin.logger().warning(
                    "Timed flight is unavailable: its storage could not start (" + failed.getMessage() + ").");
            return null;
        }
    }

    /**
     * Each service is checked for null because timed flight may never have started, and all three
     * fields are null before onEnable and after onDisable.
     */
    public void reloadSettings() {
        if (broadcasts != null) broadcasts.reload();
        if (timedFlight != null) timedFlight.reload();
        if (glow != null) glow.reload();
    }

    public EssentialsModule(PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "essentials";
    }

    @Override
    public void onEnable() {
        // Enabled before startTimedFlight, which hands this instance to the timed flight service.
        flights = new FlightRestoration(plugin);
        flights.enable();
        timedFlight = startTimedFlight();
        plugin.getCommandManager().register(new ToggleSlowFallCommand(flights));
        timePauseCoordinator = new TimePauseCoordinator(plugin);
        disposalListener = new UtilityCommand.DisposalListener();
        // Without a server or plugin manager the listener is skipped, but the commands below are
        // still registered. The same guard recurs for every listener in this method.
        if (plugin.getServer() != null && plugin.getServer().getPluginManager() != null) {
            plugin.getServer().getPluginManager().registerEvents(disposalListener, plugin);
        }
        // One UtilityCommand is registered per entry in UTILITY_SPECS, each driven by its spec.
        for (CommandSpec spec : CoreCommandSpecs.UTILITY_SPECS) {
            plugin.getCommandManager().register(new UtilityCommand(plugin, spec));
        }
        plugin.getCommandManager().register(new HealCommand(plugin));
        plugin.getCommandManager().register(new FeedCommand(plugin));
        // The supplier lets FlyCommand see null whenever timed flight is unavailable, rather than
        // holding an object it captured once.
        plugin.getCommandManager().register(new FlyCommand(plugin, () -> timedFlight));
        plugin.getCommandManager().register(new GodCommand(plugin));
        plugin.getCommandManager().register(new GamemodeCommand(plugin));
        plugin.getCommandManager().register(new SpeedCommand(plugin));
        plugin.getCommandManager().register(new ScaleCommand(plugin));
        plugin.getCommandManager().register(new PingCommand(plugin));
        // One PlayerUtilityCommand is registered per Action constant, so adding a constant adds a
        // command.
        for (PlayerUtilityCommand.Action action : PlayerUtilityCommand.Action.values()) {
            plugin.getCommandManager().register(new PlayerUtilityCommand(plugin, action));
        }
        plugin.getCommandManager().register(new CoordsCommand(plugin));
        plugin.getCommandManager().register(new CompassCommand(plugin));
        // The service is created and enabled before GlowCommand, which reads the field through its
        // supplier.
        glow = new GlowService(plugin);
        glow.enable();
        plugin.getCommandManager().register(new GlowCommand(plugin, () -> glow));
        plugin.getCommandManager().register(new ExtCommand(plugin));
        plugin.getCommandManager().register(new BurnCommand(plugin));
        plugin.getCommandManager().register(new BlockToolCommand(plugin, BlockToolCommand.BREAK));
        plugin.getCommandManager().register(new BlockToolCommand(plugin, BlockToolCommand.SPAWNER));
        plugin.getCommandManager().register(new TreeCommand(plugin, TreeCommand.TREE));
        plugin.getCommandManager().register(new TreeCommand(plugin, TreeCommand.BIG_TREE));
        plugin.getCommandManager().register(new RemoveCommand(plugin));
        plugin.getCommandManager().register(new CondenseCommand(plugin));
        plugin.getCommandManager().register(new BookCommand(plugin));
        plugin.getCommandManager().register(new EditSignCommand(plugin));
        // This one object is both a command and an event listener, and it is held in a field so
        // onDisable can close it.
        unlimited = new UnlimitedCommand(plugin);
        plugin.getCommandManager().register(unlimited);
        if (plugin.getServer() != null && plugin.getServer().getPluginManager() != null) {
            plugin.getServer().getPluginManager().registerEvents(unlimited, plugin);
        }
        plugin.getCommandManager().register(new SmiteCommand(plugin));
        // The recipe viewer is only enabled when a server is available.
        recipes = new RecipeViewer(plugin);
        if (plugin.getServer() != null && plugin.getServer().getPluginManager() != null) {
            recipes.enable();
        }
        // The viewer object exists even when it was not enabled; RecipeCommand reads the field
        // through a supplier.
        plugin.getCommandManager().register(new RecipeCommand(plugin, () -> recipes));
        plugin.getCommandManager().register(new PotionCommand(plugin));
        plugin.getCommandManager().register(new FireworkCommand(plugin));
        plugin.getCommandManager().register(new NvCommand(plugin));
        // The same instance supplies its own confirmation-toggle command, so the two share
        // whatever confirmation state it keeps.
        var clearInventory = new ClearInventoryCommand(plugin);
        plugin.getCommandManager().register(clearInventory);
        plugin.getCommandManager().register(clearInventory.confirmationToggle());
        plugin.getCommandManager().register(new MoreCommand(plugin));
        plugin.getCommandManager().register(new HatCommand(plugin));
        // The method reference defers the choice between the items module's skulls and the
        // fallback until the command asks for them.
        plugin.getCommandManager().register(new SkullCommand(plugin, this::resolveSkullProfiles));
        plugin.getCommandManager().register(new ItemDbCommand(plugin));
        // GcCommand and all three TimeCommand variants share this one coordinator instance.
        plugin.getCommandManager().register(new GcCommand(plugin, timePauseCoordinator));
        plugin.getCommandManager().register(new TimeCommand(plugin, CoreCommandSpecs.TIME, timePauseCoordinator));
        plugin.getCommandManager().register(new TimeCommand(plugin, CoreCommandSpecs.DAY, timePauseCoordinator));
        plugin.getCommandManager().register(new TimeCommand(plugin, CoreCommandSpecs.NIGHT, timePauseCoordinator));
        plugin.getCommandManager().register(new WeatherCommand(plugin));
        plugin.getCommandManager().register(new PlayerTimeCommand(plugin));
        plugin.getCommandManager().register(new PlayerWeatherCommand(plugin));
        plugin.getCommandManager().register(new EnchantCommand(plugin));
        plugin.getCommandManager().register(new ItemTextCommand(plugin, CoreCommandSpecs.RENAME));
        // The clipboard is shared: it is registered as a listener and also passed to the LORE
        // ItemTextCommand.
        loreClipboard = new LoreClipboard();
        if (plugin.getServer() != null && plugin.getServer().getPluginManager() != null) {
            plugin.getServer().getPluginManager().registerEvents(loreClipboard, plugin);
        }
        plugin.getCommandManager().register(
                new ItemTextCommand(plugin, CoreCommandSpecs.LORE, loreClipboard));
        plugin.getCommandManager().register(new XpCommand(plugin));
        // motd and info are kept in locals because InformCommand and MotdOnJoin need those exact
        // instances after the loop.
        var motd = TextFileCommand.motd(plugin);
        var info = TextFileCommand.info(plugin);
        for (var textFile : java.util.List.of(
                info, TextFileCommand.customText(plugin),
                motd, TextFileCommand.rules(plugin))) {
            // The default file is installed before each command is registered, for all four
            // text-file commands in list order.
            textFile.installDefault();
            plugin.getCommandManager().register(textFile);
        }
        plugin.getCommandManager().register(new InformCommand(plugin, info));
        // Called after the text-file loop because claimAbout returns early unless "info" is
        // already among the rendered commands.
        claimAbout();
        // Started before the three BroadcastCommand variants that share it are registered.
        broadcasts = new BroadcastService(plugin);
        broadcasts.start();
        plugin.getCommandManager().register(new BroadcastCommand(plugin, CoreCommandSpecs.BROADCAST, broadcasts));
        plugin.getCommandManager().register(
                new BroadcastCommand(plugin, CoreCommandSpecs.BROADCASTWORLD, broadcasts));
        plugin.getCommandManager().register(new ThunderCommand(plugin));
        plugin.getCommandManager().register(new BroadcastCommand(plugin, CoreCommandSpecs.BROADCASTS, broadcasts));
        plugin.getCommandManager().register(new SpawnMobCommand(plugin));
        // Receives the same motd instance that was registered above.
        motdOnJoin = new MotdOnJoin(plugin, motd);
        if (plugin.getServer() != null && plugin.getServer().getPluginManager() != null) {
            plugin.getServer().getPluginManager().registerEvents(motdOnJoin, plugin);
        }
    }

    /**
     * Makes /about display /info when the server alias can be claimed.
     */
    private void claimAbout() {
        // Returns without claiming anything when there is no server or when the command manager
        // has not rendered an "info" command.
        if (plugin.getServer() == null
                || !plugin.getCommandManager().getRenderedCommands().containsKey("info")) {
            return;
        }
        var info = plugin.getCommand("info");
        // The log line is written only when CommandMapBridge reports that the "about" alias was
        // claimed for the plugin's info command.
        if (info != null
                && CommandMapBridge.claimServerAlias(plugin.getServer(), info, "about")) {
            plugin.logger().info(
                    "/about now shows /info; /version and /ver still show the server version.");
        }
    }

    /**
     * Prefers the items module's skulls when a module named "items" is an ItemsModule, is enabled
     * and has non-null skulls. Otherwise it returns the lazily built fallback, so both this module
     * and the items module can serve skull lookups.
     */
    private SkullProfiles resolveSkullProfiles() {
        if (plugin.getModuleManager() != null
                && plugin.getModuleManager().getModule("items") instanceof ItemsModule items
                && items.isEnabled() && items.skulls() != null) {
            return items.skulls();
        }
        // The fallback looks up online players and creates profiles through Bukkit. It treats a
        // profile as complete only when it has textures with a skin, and it runs work on a bounded
        // pool named "Allium-EssentialsSkull". After onDisable nulls the field, the next call
        // builds a new one.
        if (fallbackSkulls == null) {
            fallbackSkulls = new SkullProfiles(
                    org.bukkit.Bukkit::getPlayerExact,
                    org.bukkit.Bukkit::createPlayerProfile,
                    name -> org.bukkit.Bukkit.createPlayerProfile(name).update(),
                    3_000L, 3_600_000L, 256, System::currentTimeMillis, 30,
                    profile -> profile.getTextures() != null
                            && profile.getTextures().getSkin() != null,
                    plugin.getScheduler().boundedPool("Allium-EssentialsSkull", 2, 32));
        }
        return fallbackSkulls;
    }

    public TimePauseCoordinator timePauseCoordinator() {
        return timePauseCoordinator;
    }

    /**
     * Every resource is released only when its field is non-null, and the field is then nulled. A
     * second call, or a call after a partial enable, therefore skips anything already released.
     * Timed flight is closed before the flight restoration it was built with.
     */
    @Override
    public void onDisable() {
        if (unlimited != null) {
            unlimited.close();
            unlimited = null;
        }
        if (timedFlight != null) {
            timedFlight.close();
            timedFlight = null;
        }
        if (glow != null) {
            glow.close();
            glow = null;
        }
        if (recipes != null) {
            recipes.close();
            recipes = null;
        }
        if (flights != null) {
            flights.close();
            flights = null;
        }
        // These three listeners have no close method, so HandlerList.unregisterAll removes every
        // handler they registered.
        if (disposalListener != null) {
            org.bukkit.event.HandlerList.unregisterAll(disposalListener);
            disposalListener = null;
        }
        if (loreClipboard != null) {
            org.bukkit.event.HandlerList.unregisterAll(loreClipboard);
            loreClipboard = null;
        }
        if (motdOnJoin != null) {
            org.bukkit.event.HandlerList.unregisterAll(motdOnJoin);
            motdOnJoin = null;
        }
        if (broadcasts != null) {
            broadcasts.stop();
            broadcasts = null;
        }
        if (timePauseCoordinator != null) {
            timePauseCoordinator.close();
            timePauseCoordinator = null;
        }
        // Closed only if resolveSkullProfiles ever built it.
        if (fallbackSkulls != null) {
            fallbackSkulls.close();
            fallbackSkulls = null;
        }
    }

}
