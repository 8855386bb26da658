/*
 * Builds the staff moderation stack on top of a migrated ModerationRepository and wires its
 * services to each other, to the messaging module and to Discord staff feeds. The order in
 * onEnable matters: storage is migrated and moderation state is loaded first, then discipline,
 * whose check becomes moderation's action policy, then feeds, reports, inspection and spy, and
 * only then are commands registered. Any storage or discipline failure throws
 * IllegalStateException and stops the enable. onDisable detaches the messaging sources and notice
 * sinks before disabling the services.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.moderation.CommandSpyCommand;
import codes.castled.allium.command.moderation.DisciplineCommand;
import codes.castled.allium.command.moderation.EnderchestCommand;
import codes.castled.allium.command.moderation.InvseeCommand;
import codes.castled.allium.command.moderation.MuteCommand;
import codes.castled.allium.command.moderation.MutesCommand;
import codes.castled.allium.command.moderation.ReportCommand;
import codes.castled.allium.command.moderation.SpectateCommand;
import codes.castled.allium.command.moderation.SpyCommand;
import codes.castled.allium.command.moderation.UnmuteCommand;
import codes.castled.allium.command.moderation.VanishCommand;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.discord.DiscordFeeds;
import codes.castled.allium.discord.StaffFeeds;
import codes.castled.allium.moderation.DisciplineService;
import codes.castled.allium.moderation.InspectionService;
import codes.castled.allium.moderation.ModerationRepository;
import codes.castled.allium.moderation.ModerationService;
import codes.castled.allium.moderation.ReportService;
import codes.castled.allium.moderation.StaffSpyService;
import codes.castled.allium.storage.SqlDialect;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Staff moderation: vanish, mute, discipline, reports, the inspection GUIs, command-spy, and the staff-only spectator teleport.
 *
 * <p>This module refuses to start when its storage is unavailable.
 */
public final class ModerationModule extends AbstractModule {
    /**
     * Every service field stays null until onEnable reaches its step, so the getters below can
     * return null.
     */
    private ModerationRepository repository;
    private ModerationService moderation;
    private DisciplineService discipline;
    private InspectionService inspection;
    private StaffSpyService spy;
    private StaffFeeds feeds;
    private ReportService reports;

    public ModerationModule(PluginStart plugin) { super(plugin); }

    @Override
    public String getName() { return "moderation"; }

    @Override
    public void onEnable() {
        // The dialect decides both the repository's SQL and the size of the storage pool.
        var dialect = plugin.getDatabaseManager().dialect();
        this.repository = new ModerationRepository(
                plugin.getDatabaseManager().connectionSource(), dialect, System::currentTimeMillis);
        try {
            // The schema has to exist before any service reads it; a failure here ends the enable
            // before any pool is created.
            repository.migrate();
        } catch (SQLException e) {
            throw new IllegalStateException("moderation storage is unavailable: " + e.getMessage(), e);
        }

        // MySQL gets 2 workers; any other dialect, SQLite for example, gets 1.
        var workers = dialect == SqlDialect.MYSQL ? 2 : 1;
        // At most 512 queued tasks; this pool is shared by ModerationService and, further down,
        // ReportService.
        Executor storagePool = plugin.getScheduler().boundedPool("Allium-Moderation", workers, 512);
        this.moderation = new ModerationService(plugin, repository, storagePool, System::currentTimeMillis);
        // Loads moderation state from storage; a SQLException fails the enable before messaging is
        // wired to it.
        try { this.moderation.enable(); }
        catch (SQLException e) {
            throw new IllegalStateException("moderation state could not be loaded: " + e.getMessage(), e);
        }

        // The messaging hooks are set only when that module is registered and its messaging() is
        // non-null at this point; otherwise messaging gets no vanish or mute source from here.
        if (plugin.getModuleManager().getModule("messaging") instanceof MessagingModule mm && mm.messaging() != null) {
            mm.messaging().setVanishSource(moderation);
            mm.messaging().setMuteSource(moderation);
        }

        // Discipline runs on a single worker, so its enforcement ticks serially.
        Executor disciplinePool = plugin.getScheduler().boundedPool("Allium-Discipline", 1, 512);
        // Shares the repository with moderation but runs on its own one-worker pool, queue
        // capacity 512.
        this.discipline = new DisciplineService(plugin, repository, disciplinePool, System::currentTimeMillis);
        try {
            this.discipline.enable();
        } catch (Exception failure) {
            // Stop whatever part of discipline already started before giving up.
            discipline.disable();
            throw new IllegalStateException("discipline enforcement could not initialize", failure);
        }
        // Every vanish or mute change is checked against the discipline policy.
        moderation.setActionPolicy(discipline::authorizeAction);
        // Both services send their notices through the same StaffFeeds; onDisable clears these
        // sinks again.
        this.feeds = new StaffFeeds(plugin);
        moderation.setNotices(feeds::moderation);
        discipline.setNotices(feeds::moderation);
        // Reports reuse the repository, the feeds and the shared storage pool.
        this.reports = new ReportService(plugin, repository, feeds, storagePool, System::currentTimeMillis);
        // Registers one DisciplineCommand per entry in DISCIPLINE_SPECS, each bound to the same
        // DisciplineService.
        for (CommandSpec spec : CoreCommandSpecs.DISCIPLINE_SPECS) {
            plugin.getCommandManager().register(new DisciplineCommand(plugin, discipline, spec));
        }

        // The inspection pool has one worker and a queue of 256; the service also receives
        // discipline.
        Executor inspectionPool = plugin.getScheduler().boundedPool("Allium-Inspection", 1, 256);
        this.inspection = new InspectionService(plugin, repository, discipline, inspectionPool);
        inspection.enable();

        this.spy = new StaffSpyService(plugin);
        spy.enable();

        plugin.getCommandManager().register(new VanishCommand(plugin, moderation));
        plugin.getCommandManager().register(new MuteCommand(plugin, moderation));
        plugin.getCommandManager().register(new UnmuteCommand(plugin, moderation));
        plugin.getCommandManager().register(new MutesCommand(plugin, moderation));
        plugin.getCommandManager().register(new InvseeCommand(plugin, inspection));
        plugin.getCommandManager().register(new EnderchestCommand(plugin, inspection));
        plugin.getCommandManager().register(new CommandSpyCommand(plugin, spy));
        plugin.getCommandManager().register(new SpyCommand(plugin, spy));
        plugin.getCommandManager().register(new SpectateCommand(plugin, spy));
        plugin.getCommandManager().register(ReportCommand.report(plugin, reports));
        plugin.getCommandManager().register(ReportCommand.escalate(plugin, reports));
        // This command list is a fixed string, not derived from the registrations above.
        plugin.logger().info("Moderation enabled: /vanish, /mute, /unmute, /mutes, /invsee, /enderchest, "
                + "/commandspy, /spy, /spectate, /report, /escalate.");
        // Collects each enabled feed route as its key plus a target: " (webhook)" when the channel
        // is empty, otherwise the channel in parentheses, so a route with channel "staff-log" is
        // listed as "<key> (staff-log)".
        List<String> wired = new ArrayList<>();
        for (var feed : DiscordFeeds.Feed.values()) {
            var route = feeds.settings().route(feed);
            if (route.enabled()) {
                wired.add(feed.key() + (route.channel().isEmpty() ? " (webhook)" : " (" + route.channel() + ")"));
            }
        }
        // An empty list produces a hint pointing at discord.channels in config.yml.
        plugin.logger().info(wired.isEmpty()
                ? "No Discord staff feeds are set up (discord.channels in config.yml)."
                : "Discord staff feeds: " + String.join(", ", wired) + ".");
    }

    @Override
    public void onDisable() {
        // Messaging is detached first, so it stops asking moderation for vanish and mute state
        // before that service is disabled.
        if (plugin.getModuleManager().getModule("messaging") instanceof MessagingModule mm && mm.messaging() != null) {
            mm.messaging().setVanishSource(null);
            mm.messaging().setMuteSource(null);
        }
        // Each step is null-checked because a failed enable can leave any later service unset.
        if (spy != null) spy.disable();
        if (inspection != null) inspection.disable();
        // Notice sinks are cleared before each disable call.
        if (discipline != null) { discipline.setNotices(null); discipline.disable(); }
        if (moderation != null) { moderation.setNotices(null); moderation.disable(); }
    }

    /** The seam other modules use to mirror staff moderation events to Discord. */
    public StaffFeeds feeds() { return feeds; }

    /** The report store. */
    public ReportService reports() { return reports; }

    /** Re-reads the Discord feed routes and the report settings. */
    public void reloadFeeds() {
        // Null checks make this a no-op before enable or after an enable that failed early.
        if (feeds != null) feeds.reload();
        if (reports != null) reports.reloadSettings();
    }

    /**
     * Each of these getters returns null until onEnable has created the service.
     */
    public ModerationService moderation() { return moderation; }

    public DisciplineService discipline() { return discipline; }

    public InspectionService inspection() { return inspection; }

    public StaffSpyService spy() { return spy; }

    public ModerationRepository repository() { return repository; }
}
