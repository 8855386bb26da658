package codes.castled.allium;

import codes.castled.allium.addon.AddonManager;
import codes.castled.allium.addon.AlliumApiService;
import codes.castled.allium.chat.JoinQuitMessages;
import codes.castled.allium.command.AlliumCommand;
import codes.castled.allium.command.CommandManager;
import codes.castled.allium.command.HelpCommand;
import codes.castled.allium.command.RedeemCommand;
import codes.castled.allium.config.ConfigManager;
import codes.castled.allium.core.FaultInjection;
import codes.castled.allium.core.ModuleManager;
import codes.castled.allium.database.DatabaseManager;
import codes.castled.allium.item.ItemHmacSigner;
import codes.castled.allium.item.ItemService;
import codes.castled.allium.item.provider.ProviderStartupDiagnostics;
import codes.castled.allium.listener.GodModeListener;
import codes.castled.allium.listener.ListenerManager;
import codes.castled.allium.message.LanguageManager;
import codes.castled.allium.message.MessageManager;
import codes.castled.allium.module.ItemsModule;
import codes.castled.allium.module.PreferencesModule;
import codes.castled.allium.naming.PlayerNameRepository;
import codes.castled.allium.naming.PlayerNameService;
import codes.castled.allium.pack.ResourcePackSettings;
import codes.castled.allium.pack.delivery.PackDelivery;
import codes.castled.allium.placeholder.AlliumPlaceholders;
import codes.castled.allium.protection.ProtectionHookBootstrap;
import codes.castled.allium.protection.ProtectionService;
import codes.castled.allium.restart.AutoRestart;
import codes.castled.allium.scheduler.AlliumScheduler;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskScheduler;
import codes.castled.allium.util.AlliumLogger;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.Nullable;

/**
 * Main entry point of the Allium plugin.
 */
public final class PluginStart extends JavaPlugin {

    private static PluginStart instance;

    private AlliumLogger logger;
    private ConfigManager configManager;
    private AutoRestart autoRestart;
    private LanguageManager languageManager;
    private MessageManager messageManager;
    private PlayerNameService playerNames;
    private AlliumPlaceholders placeholders;
    private DatabaseManager databaseManager;
    private ItemService itemService;
    // Soft-protection chain fed by the compatibility hooks.
    private ProtectionService protectionService;
    private ModuleManager moduleManager;
    private CommandManager commandManager;
    private ListenerManager listenerManager;
    private codes.castled.allium.pack.AssetManifest packManifest;
    // Allium's own worker threads. They are plugin-lifetime (not module-lifetime)
    // and are stopped with a timeout in onDisable.
    private AlliumScheduler scheduler;
    // Live resource-pack delivery; null unless Allium sends the pack itself.
    private PackDelivery packDelivery;
    // The delivery owner detected at startup; an owner change requires a restart.
    private ResourcePackSettings.Owner startupPackOwner = ResourcePackSettings.Owner.NONE;

    private AlliumApiService addonApi;

    private AddonManager addonManager;

    @Override
    public void onEnable() {
        // Set before any component is built, so code that calls getInstance() during startup
        // already sees this plugin. It is cleared again at the end of onDisable.
        instance = this;

        // Logger is ready from the first instant of onEnable.
        logger = new AlliumLogger(this);
        logger.info("Starting Allium...");
        // Worker failures are routed to the severe log. The scheduler lives for the whole plugin
        // and is closed last in onDisable, after the modules and the database.
        scheduler = new AlliumScheduler(new BukkitServerThread(this), logger::severe);

        if (FaultInjection.enabled()) {
            logger.warning("Fault injection is enabled (-Dallium.fault-injection=true). "
                    + "This is for disposable test servers only: armed fault points make Allium "
                    + "operations fail on purpose.");
        }

        // Load every config file before anything reads values.
        configManager = new ConfigManager(this);
        // Every later step reads values, so all config files must be loaded here first.
        configManager.loadAll();

        // Load the language pack after the config, then bind messages to it.
        languageManager = new LanguageManager(this, configManager.getSyncManager());
        languageManager.load();
        // MessageManager is bound to the language pack loaded on the line above, so the pack must
        // be loaded before this.
        messageManager = new MessageManager(this, languageManager);

        // Set up GodMode compatibility.
        codes.castled.allium.compat.GodModeCompatProvider.init(this);

        // The item layer owns the HMAC secret and the custom-item registry.
        final ItemHmacSigner hmacSigner;
        final Path secretFile;
        try {
            // The secret is kept in a dot-file inside the plugin data folder. It is reused if
            // present and created otherwise.
            secretFile = getDataFolder().toPath().resolve(".item-hmac-secret");
            hmacSigner = ItemHmacSigner.loadOrGenerate(secretFile);
        } catch (IOException e) {
            logger.severe("Failed to initialize item HMAC secret: " + e.getMessage());
            // On failure the plugin is disabled and onEnable returns at once. Every later field
            // stays null, which is why onDisable checks each one for null.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        itemService = new ItemService(hmacSigner, logger::warning);

        // Register Allium's own items into that registry. The definitions derive
        // from the asset manifest, which also feeds the GUI icons.
        try {
            // One manifest feeds both the registered core items and the GUI icons. A missing or
            // malformed manifest is fatal, just like a missing HMAC secret.
            packManifest = codes.castled.allium.pack.CoreItems.loadManifest(getClassLoader());
            codes.castled.allium.pack.CoreItems.definitions(packManifest)
                    .forEach(itemService::registerAlliumItem);
            codes.castled.allium.gui.GuiIcons.init(this, packManifest);
        } catch (IOException | IllegalArgumentException e) {
            logger.severe("Failed to load the core item manifest: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Report the bundled core pack's size and SHA-1 and start delivery if configured.
        reportCorePack();

        // Register the shipped item provider adapters.
        codes.castled.allium.item.provider.ProviderAdapterBootstrap.registerAll(
                this, getServer().getPluginManager(), itemService, logger::info, logger::warning);

        // Soft protection adapters loaded from the installed plugins.
        protectionService = new ProtectionService(
                ProtectionHookBootstrap.loadAll(getServer().getPluginManager(), logger::info, logger::warning),
                getServer().getPluginManager(),
                logger::warning);

        // Open the storage; failure disables the plugin.
        try {
            databaseManager = new DatabaseManager(this);
            databaseManager.connect();
        } catch (Exception e) {
            logger.severe("Failed to initialize database: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Offline-player completion and mail target resolution are backed by a
        // names-only index. Construct before the modules so they can resolve it during load.
        playerNames = new PlayerNameService(this,
                new PlayerNameRepository(databaseManager.connectionSource(), databaseManager.dialect(), System::currentTimeMillis),
                Math.max(1, Math.min(1_000_000,
                        getConfig().getInt("player-names.cache-size", 10_000))),
                scheduler.boundedPool("Allium-Names", 1, 1024));
        try {
            // This must run before loadModules, because modules resolve the name index while they
            // load.
            playerNames.enable();
        } catch (java.sql.SQLException e) {
            // Degraded, not fatal: the index is simply unavailable.
            logger.warning("The player name index is unavailable (mail and offline-name "
                    + "completion are off): " + e.getMessage());
            // A null field marks the index as unavailable. Callers of getPlayerNames() must handle
            // null.
            playerNames = null;
        }

        commandManager = new CommandManager(this);
        listenerManager = new ListenerManager(this);
        moduleManager = new ModuleManager(this);
        // Modules register their own commands and listeners into the two managers created just
        // above. Those managers must therefore exist before this call.
        moduleManager.loadModules();
        commandManager.register(new AlliumCommand(this));
        commandManager.register(new HelpCommand(this));
        // Code redemption: the command and its listener.
        var redeem = new RedeemCommand(this);
        commandManager.register(redeem);
        listenerManager.register(redeem);
        // Join/quit announcement messages.
        listenerManager.register(new JoinQuitMessages(this));
        // God mode: no damage reaches a player who has it on.
        listenerManager.register(new GodModeListener());

        // Automatic restarts and the restart vote command.
        autoRestart = new AutoRestart(this);
        // The restart schedule is read before the command is registered. A false result here does
        // not stop startup.
        autoRestart.reload();
        commandManager.register(autoRestart);
        commandManager.register(autoRestart.voteCommand());
        // Commands and listeners are registered with the server in one batch only after every
        // register() call above, including the module ones.
        commandManager.registerAll();
        listenerManager.registerAll();
        // PlaceholderAPI: expose Allium runtime state to other plugins.
        placeholders = new AlliumPlaceholders(this);
        for (String key : java.util.List.of(
                "restart_time", "restart_seconds", "restart_scheduled")) {
            // Each lambda captures its own loop key. The argument passed to the placeholder is
            // ignored.
            placeholders.register(key, ignored -> autoRestart.placeholder(key));
        }
        placeholders.start();
        // The diagnostics and the key audit run on the scheduler, so they need the item providers
        // and the modules to be in place first.
        new ProviderStartupDiagnostics(itemService, getServer().getPluginManager(), logger::warning).install(scheduler);
        new codes.castled.allium.item.ItemSigningKeyAudit(hmacSigner, logger::severe).install(this, scheduler);
        // Auto-download the addon pack now that modules loaded.
        addonManager = new AddonManager(this);
        // Called again here even though onLoad already tried it, now that modules are loaded.
        addonManager.ensureAutoDownloaded();
        // The addon API surface.
        addonApi = new AlliumApiService(this);
        addonApi.install();
        // This is logged only when startup got this far, so it confirms the keyring that is
        // actually in use.
        logger.info("Item signing keyring loaded: active=" + hmacSigner.activeKeyId()
                + ", verification keys=" + hmacSigner.keyIds()
                + ". Loaded inventories are audited for unknown key IDs.");

        logger.info("Allium v" + getDescription().getVersion() + " enabled.");
    }

    @Override
    public void onLoad() {
        // Auto-download the addon pack before the resource pack is exported.
        codes.castled.allium.addon.AddonManager.ensureAutoDownloaded(
                getDataFolder().toPath(), getConfig(), getDescription().getVersion(),
                codes.castled.allium.addon.AddonManager.defaultDownloader(),
                getLogger()::info, getLogger()::warning);
        // Export the resource pack while the plugin loads.
        codes.castled.allium.pack.ResourcePackSettings settings =
                codes.castled.allium.pack.ResourcePackSettings.parse(
                        getConfig().getConfigurationSection("resource-pack"));
        // onLoad runs before onEnable, so it logs through getLogger(). The AlliumLogger and the
        // managers do not exist yet. The pack is exported before the server finishes loading
        // plugins.
        exportPack(settings, new codes.castled.allium.pack.delivery.PackExport.Logs(getLogger()::info, getLogger()::warning));
    }

    /**
     * Choose the pack for delivery: the admin-configured pack file if set, otherwise
     * the bundled pack, then merge addon packs and the configured command hint.
     */
    @Nullable
    private codes.castled.allium.pack.delivery.PackSource packSource(
            codes.castled.allium.pack.ResourcePackSettings settings,
            codes.castled.allium.pack.delivery.PackExport.Logs logs,
            java.util.List<codes.castled.allium.pack.delivery.AddonPacks.Discovered> addonPacks) {
        // The core pack is the fallback for every branch below. Without it nothing is exported or
        // sent, and null is returned.
        byte[] core = bundledPackResource("pack/allium-core-pack.zip");
        if (core == null) {
            logs.warning().accept("The core resource pack is missing from the plugin jar; "
                    + "nothing was exported or sent.");
            return null;
        }
        // Standalone installs get the standalone pack when it is bundled; every
        // other path ships the core pack.
        final codes.castled.allium.pack.delivery.PackSource base;
        // A blank pack-file setting counts as unset.
        if (settings.packFile() != null && !settings.packFile().isBlank()) {
            // Admin-configured pack file, with the core pack as fallback.
            base = codes.castled.allium.pack.delivery.PackSource.choose(
                    getDataFolder().toPath(), settings.packFile(), core, logs.warning());
        } else if (settings.owner() == codes.castled.allium.pack.ResourcePackSettings.Owner.STANDALONE) {
            byte[] standalone = bundledPackResource("pack/allium-standalone-pack.zip");
            // If the standalone pack is not bundled, the core pack is used instead.
            base = standalone != null
                    ? codes.castled.allium.pack.delivery.PackSource.bundled(standalone)
                    : codes.castled.allium.pack.delivery.PackSource.bundled(core);
        } else {
            base = codes.castled.allium.pack.delivery.PackSource.bundled(core);
        }
        // Addon packs are merged on top of whichever base was chosen above.
        var merged = codes.castled.allium.pack.delivery.AddonPacks.mergeIntoBase(base, addonPacks, logs);
        try {
            byte[] hinted = codes.castled.allium.hide.CommandHintPack.merge(
                    merged.bytes(), codes.castled.allium.hide.CommandHintPack.configured(this));
            // The identity comparison detects when the hint merge returned the same array, meaning
            // it changed nothing. In that case the merged source and its SHA-1 are reused.
            // Otherwise the SHA-1 is computed again over the new bytes, while the source label and
            // the override flag are kept.
            return hinted == merged.bytes() ? merged
                    : new codes.castled.allium.pack.delivery.PackSource(
                            hinted, codes.castled.allium.pack.delivery.PackExport.sha1(hinted),
                            merged.source(), merged.override());
        } catch (IOException | org.bukkit.configuration.InvalidConfigurationException
                | IllegalArgumentException ex) {
            logs.warning().accept("Could not merge the configured command hint: "
                    + ex.getMessage());
            // If the hint merge fails, the pack is still delivered, just without the hint.
            return merged;
        }
    }

    /**
     * Export the live pack to the configured place and return what was exported.
     * {@code none} exports nothing, {@code standalone} writes the local file, and
     * {@code rpm-export} writes ResourcePackManager's mixer directory.
     */
    @Nullable
    private codes.castled.allium.pack.delivery.PackSource exportPack(
            codes.castled.allium.pack.ResourcePackSettings settings,
            codes.castled.allium.pack.delivery.PackExport.Logs logs) {
        // Addon packs are discovered for every owner so the addon export path
        // works even when Allium doesn't own a delivery pack.
        var addonPacks = codes.castled.allium.pack.delivery.AddonPacks.discover(
                getDataFolder().toPath(), getConfig(), logs);
        // The rspm export of addon packs runs for every owner, including NONE, before the owner
        // check below.
        codes.castled.allium.pack.delivery.AddonPacks.exportRspm(
                getDataFolder().toPath().getParent(), settings, addonPacks, logs);
        if (settings.owner() == codes.castled.allium.pack.ResourcePackSettings.Owner.NONE) {
            // With owner NONE, any leftover hint pack from an earlier owner is still removed.
            cleanupHintPack(settings, logs);
            // With Allium not defining a server pack, there is no core pack to
            // mix addon packs into.
            var waiting = addonPacks.stream()
                    .filter(d -> d.mode() == codes.castled.allium.pack.delivery.AddonPacks.Mode.ALLIUM)
                    .map(codes.castled.allium.pack.delivery.AddonPacks.Discovered::addonName)
                    .toList();
            if (!waiting.isEmpty()) {
                logs.warning().accept("Addon pack(s) " + waiting + " requested resource-pack.delivery: allium, "
                        + "but Allium's resource-pack.owner is none. Set Allium's owner to standalone/rpm-export or "
                        + "set the addon's delivery to rspm.");
            }
            // Null means nothing was exported. refreshResourcePack then neither starts nor reloads
            // delivery.
            return null;
        }
        var source = packSource(settings, logs, addonPacks);
        // A missing core pack has already been logged inside packSource().
        if (source == null) return null;
        if (source.override()) {
            logs.info().accept("Delivering " + source.source() + " (SHA-1 " + source.sha1()
                    + ") instead of the bundled core pack.");
        }
        try {
            if (settings.owner() == codes.castled.allium.pack.ResourcePackSettings.Owner.STANDALONE) {
                codes.castled.allium.pack.delivery.PackExport.exportStandalone(
                        getDataFolder().toPath(), source.bytes(), logs);
            } else {
                // The manifest is read again from the jar here, because exportPack also runs from
                // onLoad, before packManifest is set.
                var manifest = codes.castled.allium.pack.CoreItems.loadManifest(getClassLoader());
                codes.castled.allium.pack.delivery.PackExport.exportToMixer(
                        getDataFolder().toPath().getParent(), settings, source.bytes(),
                        manifest.tools(), logs);
            }
            // The old hint pack is removed after every export except an rpm-export dry run.
            if (settings.owner() != codes.castled.allium.pack.ResourcePackSettings.Owner.RPM_EXPORT || !settings.dryRun()) {
                cleanupHintPack(settings, logs);
            }
        } catch (IOException | RuntimeException e) {
            // A failed export is only logged, and the source is still returned. Delivery can
            // therefore proceed with bytes that were never written to disk.
            logs.warning().accept("Could not export the core resource pack for "
                    + settings.owner().configName() + ": " + e);
        }
        // The return value is what was actually exported, whether the core pack or a valid
        // override.
        return source;
    }

    private void cleanupHintPack(
            codes.castled.allium.pack.ResourcePackSettings settings,
            codes.castled.allium.pack.delivery.PackExport.Logs logs) {
        var root = getDataFolder().toPath().getParent();
        var resolvedRpmPlugin = getServer().getPluginManager().getPlugin("ResourcePackManager");
        // If ResourcePackManager is not loaded, its data folder is assumed to be a sibling
        // directory named ResourcePackManager under the plugins root.
        var resolvedRpm = resolvedRpmPlugin == null
                ? root.resolve("ResourcePackManager")
                : resolvedRpmPlugin.getDataFolder().toPath();
        java.nio.file.Path previousDefault = resolvedRpm.resolve("mixer");
        try {
            // The default mixer is always cleaned, whatever the owner, because a hint pack may
            // remain there from an earlier configuration.
            codes.castled.allium.hide.CommandHintPack.cleanup(this, previousDefault);
            if (settings.owner() == codes.castled.allium.pack.ResourcePackSettings.Owner.RPM_EXPORT) {
                var configuredMixer = root.resolve(settings.mixerDirectory()).normalize();
                // This skips a second cleanup when the configured mixer resolves to the default
                // mixer path.
                if (!configuredMixer.equals(previousDefault)) {
                    codes.castled.allium.hide.CommandHintPack.cleanup(this, configuredMixer);
                }
            }
        } catch (IOException failure) {
            logs.warning().accept("Could not remove the old command hint pack: "
                    + failure.getMessage());
        }
    }

    /**
     * Startup: print the size and SHA-1 of the bundled core pack to console, warn if it
     * is missing, and start live delivery when the settings send a URL.
     */
    private void reportCorePack() {
        codes.castled.allium.pack.ResourcePackSettings settings =
                codes.castled.allium.pack.ResourcePackSettings.parse(
                        getConfig().getConfigurationSection("resource-pack"));
        // Settings warnings are logged once at startup. refreshResourcePack logs them again on
        // each reload.
        settings.warnings().forEach(logger::warning);

        // Standalone installs report the standalone pack's info when it is bundled.
        String sidecarResource = "pack/allium-core-pack.zip.json";
        // The standalone sidecar is used only when it exists in the jar. Otherwise the core
        // sidecar is reported.
        if (settings.owner() == codes.castled.allium.pack.ResourcePackSettings.Owner.STANDALONE
                && getClassLoader().getResource("pack/allium-standalone-pack.zip.json") != null) {
            sidecarResource = "pack/allium-standalone-pack.zip.json";
        }
        try (java.io.InputStream in = getClassLoader().getResourceAsStream(sidecarResource)) {
            // The sidecar JSON stands in for the pack itself. If it is absent, the pack counts as
            // missing, and no owner is recorded and no delivery is started.
            if (in == null) {
                logger.warning("The core resource pack is missing from the plugin jar.");
                return;
            }
            java.util.Map<String, Object> info = codes.castled.allium.pack.Json.parseObject(
                    new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            String owner = switch (settings.owner()) {
                case NONE -> "none, so Allium does not send or export it";
                case STANDALONE -> settings.selfHost().enabled()
                        ? "standalone (self-hosted), so Allium serves and sends it directly"
                        : "standalone, so Allium sends it from resource-pack.standalone.url";
                case RPM_EXPORT -> "rpm-export, so ResourcePackManager merges and sends it";
            };
            logger.info("Core resource pack " + info.get("sha1") + " (" + info.get("bytes")
                    + " bytes) is bundled; delivery owner " + owner + ".");
            // Record the startup owner and bring up live delivery if configured.
            startupPackOwner = settings.owner();
            if (settings.sendsUrl()) {
                // Build the startup pack source silently.
                codes.castled.allium.pack.delivery.PackExport.Logs quiet =
                        new codes.castled.allium.pack.delivery.PackExport.Logs(m -> {}, m -> {});
                var addonPacks = codes.castled.allium.pack.delivery.AddonPacks.discover(
                        getDataFolder().toPath(), getConfig(), quiet);
                var startupSource = packSource(settings, quiet, addonPacks);
                if (startupSource != null) {
                    packDelivery = new codes.castled.allium.pack.delivery.PackDelivery(this, settings, startupSource);
                    packDelivery.enable();
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            logger.warning("Could not read the bundled core resource pack info: " + e.getMessage());
        }
    }

    /** Re-read every config file, then apply the runtime-safe reload subset. */
    public boolean reloadConfiguration(Consumer<String> reply) {
        // Each step runs in order. The first failing step throws and ends the reload, so later
        // modules keep their old settings. Steps that already ran stay applied, and the pack is
        // not refreshed.
        try {
            // Config files are re-read first, because every later step reads the new values.
            configManager.reloadAll();
            // Reload the restart schedule; an invalid file fails the reload.
            if (autoRestart != null && !autoRestart.reload()) {
                throw new IllegalArgumentException("invalid autorestart.yml");
            }
            // Keep the previous economy runtime if the new settings are invalid or it is busy.
            if (moduleManager.getModule("economy") instanceof codes.castled.allium.module.EconomyModule economy
                    && economy.isEnabled() && economy.runtime() != null && !economy.runtime().reload()) {
                throw new IllegalArgumentException("invalid/busy economy settings; previous settings retained");
            }
            // Languages are reloaded after the restart and economy checks, so a failure there
            // leaves the old language pack in place.
            languageManager.reload();

            // Rebuild the custom-item lookup.
            if (moduleManager.getModule("items") instanceof ItemsModule items && items.isEnabled()) {
                items.reloadDatabase();
            }
            // Commands are reloaded after languages and item definitions, which they may
            // reference.
            commandManager.reload();
            // Player-preference defaults follow the ordinary reload command.
            if (moduleManager.getModule("preferences") instanceof PreferencesModule preferences
                    && preferences.isEnabled()) {
                logger.info("Preference defaults reloaded: " + preferences.reloadDefaults());
            }
            // On invalid teleport config, retain the prior settings and fail the reload.
            if (moduleManager.getModule("teleport") instanceof codes.castled.allium.module.TeleportModule tp
                    && tp.isEnabled() && !tp.teleports().reloadSettings()) {
                throw new IllegalArgumentException("invalid teleport configuration; previous teleport settings retained");
            }
            // On invalid home/warp config, keep the previous settings and fail the reload.
            if (moduleManager.getModule("travel") instanceof codes.castled.allium.module.TravelModule travel
                    && travel.isEnabled() && !travel.travel().reloadSettings()) {
                throw new IllegalArgumentException("invalid homes/warps configuration; previous settings retained");
            }
            if (moduleManager.getModule("kits") instanceof codes.castled.allium.module.KitsModule kits
                    && kits.isEnabled() && kits.kits() != null) {
                kits.kits().reloadDefinitions();
            }
            // Moderation, discipline and inspection settings.
            if (moduleManager.getModule("moderation") instanceof codes.castled.allium.module.ModerationModule mod
                    && mod.isEnabled() && mod.moderation() != null) {
                mod.moderation().reloadSettings();
                if (mod.discipline() != null) {
                    mod.discipline().reloadSettings();
                }
                if (mod.inspection() != null) {
                    mod.inspection().reloadSettings();
                }
                // Moderation feed routes.
                mod.reloadFeeds();
            }
            // Player info settings.
            if (moduleManager.getModule("info") instanceof codes.castled.allium.module.PlayerInfoModule info
                    && info.isEnabled() && info.info() != null) {
                info.info().reloadSettings();
            }
            if (moduleManager.getModule("signs") instanceof codes.castled.allium.module.SignsModule signsModule
                    && signsModule.isEnabled()) {
                signsModule.reloadSettings();
            }
            // Chat settings.
            if (moduleManager.getModule("chat") instanceof codes.castled.allium.module.ChatModule chat
                    && chat.isEnabled()) {
                chat.chat().reload();
            }
            // Hide settings.
            if (moduleManager.getModule("hide") instanceof codes.castled.allium.module.HideModule hide
                    && hide.isEnabled()) {
                hide.hide().reload();
            }
            // Creative and essentials settings.
            if (moduleManager.getModule("creative") instanceof codes.castled.allium.module.CreativeModule creative
                    && creative.isEnabled()) {
                creative.reloadSettings();
            }
            if (moduleManager.getModule("essentials") instanceof codes.castled.allium.module.EssentialsModule essentials
                    && essentials.isEnabled()) {
                essentials.reloadSettings();
            }
            // Power-tool definitions.
            if (moduleManager.getModule("tools") instanceof codes.castled.allium.module.ToolsModule tools
                    && tools.isEnabled()) {
                tools.reloadPowerTools();
            }
            // Restore settings.
            if (moduleManager.getModule("restore") instanceof codes.castled.allium.module.RestoreModule restoreModule
                    && restoreModule.isEnabled()) {
                restoreModule.reloadSettings();
            }
            // Random teleport: invalid rtp.yml keeps the previous settings.
            if (moduleManager.getModule("rtp") instanceof codes.castled.allium.module.RtpModule rtpModule
                    && rtpModule.isEnabled() && !rtpModule.reloadSettings()) {
                throw new IllegalArgumentException("invalid rtp.yml; previous random teleport settings retained");
            }
            // Worth: invalid worth.yml keeps the previous prices.
            if (moduleManager.getModule("worth") instanceof codes.castled.allium.module.WorthModule worthModule
                    && worthModule.isEnabled() && !worthModule.reloadSettings()) {
                throw new IllegalArgumentException("invalid worth.yml; previous prices retained");
            }
            // Explosions: invalid explosions.yml keeps the previous rules.
            if (moduleManager.getModule("explosions") instanceof codes.castled.allium.module.ExplosionsModule explosions
                    && explosions.isEnabled() && !explosions.reloadSettings()) {
                throw new IllegalArgumentException("invalid explosions.yml; previous explosion settings retained");
            }
            // Mod guard: invalid modguard.yml keeps the previous settings.
            if (moduleManager.getModule("modguard") instanceof codes.castled.allium.module.ModGuardModule modguard
                    && modguard.isEnabled()) {
                try {
                    modguard.reloadSettings();
                } catch (IOException | org.bukkit.configuration.InvalidConfigurationException e) {
                    throw new IllegalArgumentException("invalid modguard.yml; previous settings retained", e);
                }
            }
            // Re-export the resource pack and reconcile live delivery.
            refreshResourcePack(reply);
            return true;
        } catch (RuntimeException e) {
            logger.severe("Reload failed: " + e);
            return false;
        }
    }

    /**
     * Called on config reload: re-export the pack output and, for standalone delivery,
     * start or reconcile the live pack delivery.
     */
    public void refreshResourcePack(Consumer<String> reply) {
        codes.castled.allium.pack.ResourcePackSettings settings =
                codes.castled.allium.pack.ResourcePackSettings.parse(
                        getConfig().getConfigurationSection("resource-pack"));
        settings.warnings().forEach(logger::warning);
        // Changing the resource-pack owner needs a restart: delivery was set up for
        // the startup owner.
        if (settings.owner() != startupPackOwner) {
            String msg = "resource-pack.owner changed from " + startupPackOwner.configName()
                    + " to " + settings.owner().configName()
                    + "; owner changes take effect after a restart.";
            logger.warning(msg);
            reply.accept(msg);
            return;
        }
        // `source` is what was actually exported (the core pack, or a valid override).
        var source = exportPack(settings, new codes.castled.allium.pack.delivery.PackExport.Logs(logger::info, logger::warning));
        // For rpm-export the reply is sent whether or not the export succeeded. The details are in
        // the log.
        if (settings.owner() == codes.castled.allium.pack.ResourcePackSettings.Owner.RPM_EXPORT) {
            reply.accept("Re-exported the core resource pack to ResourcePackManager's mixer; "
                    + "reload ResourcePackManager to merge it.");
        } else if (source != null && settings.owner()
                == codes.castled.allium.pack.ResourcePackSettings.Owner.STANDALONE) {
            // Start delivery if it isn't running yet; otherwise reconcile it live.
            if (packDelivery == null) {
                // Delivery may not have started at boot, for example because the URL was not yet
                // set. It is started on the first reload that has a source.
                packDelivery = new codes.castled.allium.pack.delivery.PackDelivery(this, settings, source);
                packDelivery.enable();
            } else {
                // The running delivery is reconciled in place instead of being recreated.
                packDelivery.reload(settings, source, reply);
            }
        }
    }

    /** The live resource-pack service, or null when Allium isn't delivering the pack. */
    @Nullable
    public codes.castled.allium.pack.delivery.PackDelivery getPackDelivery() {
        return packDelivery;
    }

    /** Reads a packaged resource fully, or null when the resource is absent/unreadable. */
    @Nullable
    private byte[] bundledPackResource(String resource) {
        try (java.io.InputStream in = getResource(resource)) {
            // getResource returns null for a resource that is not in the jar. A read failure is
            // also reported as null.
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void onDisable() {
        // Close the addon API handles first.
        if (addonApi != null) addonApi.closeAll();
        // Stop live pack delivery.
        if (packDelivery != null) packDelivery.disable();
        // Unregister the PlaceholderAPI expansion before modules are stopped.
        if (placeholders != null) {
            // The field is cleared so getPlaceholders() returns null after disable.
            placeholders.stop();
            placeholders = null;
        }
        if (autoRestart != null) autoRestart.close();
        if (moduleManager != null) moduleManager.unloadModules();
        // The database is closed after the modules, so module unload can still reach the database.
        if (databaseManager != null) databaseManager.shutdown();
        if (scheduler != null) {
            // This waits up to 5,000 ms for the worker pools. The names of pools still busy after
            // that are returned.
            java.util.List<String> unfinished = scheduler.close(5_000);
            if (!unfinished.isEmpty()) {
                logger.warning("Stopped Allium worker pools that were still busy at shutdown: " + unfinished);
            }
        }
        logger.info("Allium disabled.");
        instance = null;
    }

    /** Optional PlaceholderAPI bridge. */
    public AlliumPlaceholders getPlaceholders() {
        return placeholders;
    }

    /** Allium's scheduler for plugin-lifetime work. */
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    public static PluginStart getInstance() {
        return instance;
    }

    public AlliumLogger logger() {
        return logger;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    /** The names-only offline-player index, or null when the schema is unavailable. */
    @Nullable
    public PlayerNameService getPlayerNames() {
        return playerNames;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public ItemService getItemService() {
        return itemService;
    }

    /** The asset manifest behind Allium's core item models. */
    public codes.castled.allium.pack.AssetManifest getPackManifest() {
        return packManifest;
    }

    /**
     * The shared soft-protection chain, set during {@code onEnable}.
     */
    public ProtectionService getProtectionService() {
        return protectionService;
    }

    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    public CommandManager getCommandManager() {
        return commandManager;
    }

    public ListenerManager getListenerManager() {
        return listenerManager;
    }

    /** The addon API backend, or null before {@code onEnable} completes. */
    @Nullable
    public AlliumApiService getAddonApi() {
        return addonApi;
    }

    @Nullable
    public AddonManager getAddonManager() {
        return addonManager;
    }
}
