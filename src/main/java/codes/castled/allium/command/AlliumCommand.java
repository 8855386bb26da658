/*
 * Parses and dispatches the /allium admin command. execute lowercases the first argument, treats a
 * missing one as "version", and routes to version, reload, import, adopt-window, escalate,
 * sethomes, creativemanager, hide, modguard or addon handling; most routes check permissions or
 * the sender type first. The import subcommands share a plan-then-apply shape: a dry run logs each
 * planned item to the console and sends counts to the sender, and only the "apply" form writes
 * files. The legacy and Essentials import services are created lazily and then kept, and tidy
 * reads their running state so it can refuse to archive while an import is active. Module-backed
 * subcommands look up their module by name and reply that it is disabled unless it has the
 * expected type, is enabled and exposes the needed service.
 */
package codes.castled.allium.command;

import codes.castled.allium.PluginStart;
import codes.castled.allium.addon.AddonManager;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.importer.LegacyImportService;
import codes.castled.allium.importer.LegacyTidy;
import codes.castled.allium.importer.VoucherImport;
import codes.castled.allium.importer.essentials.EssentialsImportService;
import codes.castled.allium.item.ItemService;
import codes.castled.allium.lang.LegacyLangImporter;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.CreativeModule;
import codes.castled.allium.module.HideModule;
import codes.castled.allium.module.ModGuardModule;
import codes.castled.allium.module.ModerationModule;
import codes.castled.allium.module.ToolsModule;
import codes.castled.allium.module.TravelModule;
import codes.castled.allium.text.TextSender;
import codes.castled.allium.tool.powertool.PowerToolSettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * The {@code /allium} console/admin command: version, reload, config + language
 * migration, and the legacy essentials importer.
 */
public final class AlliumCommand implements SpecCommandHandler {

    /**
     * Every manager, service, logger and folder this command uses is reached through this
     * reference, which is set once in the constructor.
     */
    private final PluginStart plugin;
    /**
     * Stays null until the first "import legacy" call. tidy reads a null value here as "no legacy
     * import has run".
     */
    private LegacyImportService legacyImport;
    /**
     * Stays null until the first "import essentials" call, and tidy treats it the same way as the
     * legacy service.
     */
    private EssentialsImportService essentialsImport;

    // Ceiling on the length of the adoption window.
    static final long MAX_ADOPT_WINDOW_MILLIS = 60L * 60L * 1000L;

    public AlliumCommand(final PluginStart plugin) {
        this.plugin = plugin;
    }

    /**
     * Besides describing the command, the spec supplies the no-permission message key and the
     * usage text sent for unknown subcommands.
     */
    @Override public CommandSpec spec() { return CoreCommandSpecs.ALLIUM; }

    @Override
    public void execute(final BukkitCommandContext ctx) {
        final CommandSender s = ctx.sender();
        // The Locale.ROOT lowercase makes "RELOAD" and "reload" hit the same case whatever the
        // server locale is. An empty argument list behaves exactly like "/allium version".
        final String sub = ctx.args().length == 0 ? "version" : ctx.args()[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            // The version reported is the one in the plugin description, filled into the {version}
            // placeholder of the "version" outcome.
            case "version" -> ctx.sendOutcome(s, "version",
                    "{version}", this.plugin.getDescription().getVersion());
            case "reload" -> {
                if (!s.hasPermission("allium.reload")) {
                    this.plugin.getMessageManager().sendByKey(s, this.spec().messageKeys().noPermissionKey(),
                            "{cmd}", "allium reload");
                    return;
                }
                // Each progress line from the reload is echoed to the sender in gray (&7) as it is
                // produced. The returned boolean then picks the "reloaded" or "reload-failed"
                // outcome.
                final boolean ok = this.plugin.reloadConfiguration((line) -> TextSender.send(s, "&7" + line));
                ctx.sendOutcome(s, ok ? "reloaded" : "reload-failed");
            }
            case "import" -> {
                if (!s.hasPermission("allium.import")) {
                    this.plugin.getMessageManager().sendByKey(s, this.spec().messageKeys().noPermissionKey(),
                            "{cmd}", "allium import");
                    return;
                }
                final String[] a = ctx.args();
                // legacy and essentials take a run argument when applying, so only two or four
                // words are valid. "import legacy" is a dry run, "import legacy apply X" applies
                // run X, and any other shape gets the usage line.
                if (a.length >= 2 && a[1].equalsIgnoreCase("legacy")) {
                    if (a.length == 2) {
                        this.legacyImport().dryRun(s);
                    } else if (a.length == 4 && a[2].equalsIgnoreCase("apply")) {
                        this.legacyImport().apply(s, a[3]);
                    } else {
                        ctx.sendInvalidArgs("/allium import legacy [apply <run>]");
                    }
                    return;
                }
                if (a.length >= 2 && a[1].equalsIgnoreCase("essentials")) {
                    if (a.length == 2) {
                        this.essentialsImport().dryRun(s);
                    } else if (a.length == 4 && a[2].equalsIgnoreCase("apply")) {
                        this.essentialsImport().apply(s, a[3]);
                    } else {
                        ctx.sendInvalidArgs("/allium import essentials [apply <run>]");
                    }
                    return;
                }
                // apply is true only for exactly three words ending in "apply". For example,
                // "import lang apply" applies, "import lang" is a dry run, and "import lang now"
                // is rejected by the check below.
                final boolean apply = a.length == 3 && a[2].equalsIgnoreCase("apply");
                final boolean vouchers = a.length >= 2 && a[1].equalsIgnoreCase("vouchers");
                final boolean config = a.length >= 2
                        && a[1].equalsIgnoreCase("config");
                final boolean tidy = a.length >= 2 && a[1].equalsIgnoreCase("tidy");
                // This rejects a missing kind, an unknown kind, a third word other than "apply",
                // and more than three words. After it passes, a[1] is tidy, config, vouchers or
                // lang.
                if (a.length < 2 || (!tidy && !config && !vouchers && !a[1].equalsIgnoreCase("lang"))
                        || (a.length == 3 && !apply) || a.length > 3) {
                    ctx.sendInvalidArgs(
                            "/allium import <tidy [apply]|config [apply]|lang [apply]|vouchers "
                                    + "[apply]|legacy [apply <run>]|essentials [apply <run>]>");
                    return;
                }
                if (tidy) {
                    this.tidy(s, apply);
                    return;
                }
                if (config) {
                    // The importer receives the apply flag and streams its progress lines straight
                    // to the sender, uncoloured.
                    try {
                        this.plugin.getConfigManager()
                                .importLegacyConfig(apply, (line) -> TextSender.send(s, line));
                    } catch (final IOException | InvalidConfigurationException ex) {
                        // Only the exception's class name goes to the log. The sender gets a
                        // generic hint to check the YAML files and their permissions.
                        this.plugin.logger()
                                .warning("Legacy config import failed: " + ex.getClass().getSimpleName());
                        TextSender.send(s, "&cConfig import failed. Check the YAML files and "
                                + "their permissions.");
                    }
                    return;
                }
                if (vouchers) {
                    this.importVouchers(s, apply);
                    return;
                }
                // Validation above has already excluded every other kind, so a[1] is "lang" at
                // this point.
                this.importLang(s, apply);
            }
            case "adopt-window" -> this.adoptWindow(ctx);
            case "escalate" -> {
                // escalate runs only from the server console. Players and command blocks get the
                // console-only message.
                if (!(s instanceof ConsoleCommandSender)) {
                    this.plugin.getMessageManager().send(s, Messages.CONSOLE_ONLY);
                    return;
                }
                final String[] a = ctx.args();
                // At least four words are required: the subcommand, the staff member, the target
                // and one or more words of reason.
                if (a.length < 4) {
                    ctx.sendInvalidArgs("/allium escalate <staffmember> <target> <reason>");
                    return;
                }
                // A null or differently typed module fails the pattern match, so a missing module
                // and a disabled one both produce the module-disabled message.
                if (!(this.plugin.getModuleManager().getModule("moderation")
                        instanceof final ModerationModule mod)
                        || !mod.isEnabled() || mod.reports() == null) {
                    this.plugin.getMessageManager().send(s, Messages.MODULE_DISABLED);
                    return;
                }
                // Every word from index 3 onward is joined with spaces into the reason. For
                // example, "escalate staff1 target1 spam in chat" gives the reason "spam in chat".
                mod.reports().escalate(s, a[1], a[2],
                        String.join(" ", Arrays.copyOfRange(a, 3, a.length)));
            }
            case "sethomes" -> {
                if (!(this.plugin.getModuleManager().getModule("travel") instanceof final TravelModule t)
                        || !t.isEnabled()) {
                    this.plugin.getMessageManager().send(s, Messages.MODULE_DISABLED);
                    return;
                }
                // The leading "sethomes" word is dropped, so the travel service sees only its own
                // arguments. This route checks no permission here.
                t.travel().sethomesAdmin(s, Arrays.copyOfRange(ctx.args(), 1, ctx.args().length));
            }
            case "creativemanager" -> {
                if (!(this.plugin.getModuleManager().getModule("creative") instanceof final CreativeModule cm)
                        || !cm.isEnabled() || cm.manageCommand() == null) {
                    this.plugin.getMessageManager().send(s, Messages.MODULE_DISABLED);
                    return;
                }
                // The usage callback ignores its argument and always sends the fixed "/allium
                // creativemanager" usage.
                cm.manageCommand().run(s,
                        Arrays.copyOfRange(ctx.args(), 1, ctx.args().length),
                        "/allium creativemanager", (x) -> ctx.sendInvalidArgs("/allium creativemanager"));
            }
            case "hide" -> {
                if (!(this.plugin.getModuleManager().getModule("hide") instanceof final HideModule h)
                        || !h.isEnabled()) {
                    this.plugin.getMessageManager().send(s, Messages.MODULE_DISABLED);
                    return;
                }
                // Arguments after "hide" are handed to the hide service's admin handler, which
                // reports bad input through the context's usage sender.
                h.hide().admin(s, Arrays.copyOfRange(ctx.args(), 1, ctx.args().length),
                        ctx::sendInvalidArgs);
            }
            case "modguard" -> this.modguard(ctx);
            // "addon" and "addons" are interchangeable spellings of the same route.
            case "addon", "addons" -> this.addon(ctx);
            // Any other first word gets the command's full usage from the spec.
            default -> ctx.sendInvalidArgs(this.spec().selfUsage());
        }
    }

    /**
     * The permission is checked before the manager lookup, so a sender without allium.addon never
     * learns whether addons are available. A null manager is reported as a disabled module.
     */
    private void addon(final BukkitCommandContext ctx) {
        final CommandSender s = ctx.sender();
        if (!s.hasPermission("allium.addon")) {
            this.plugin.getMessageManager().sendByKey(s,
                    this.spec().messageKeys().noPermissionKey(), "{cmd}", "allium addon");
            return;
        }
        final AddonManager manager = this.plugin.getAddonManager();
        if (manager == null) {
            this.plugin.getMessageManager().send(s, Messages.MODULE_DISABLED);
            return;
        }
        final String[] a = ctx.args();
        // A bare "addon" and "addon list" both list addons. "addon list extra" falls into the
        // switch and gets the general usage line.
        if (a.length == 1 || (a.length == 2 && a[1].equalsIgnoreCase("list"))) {
            manager.listCommand(s);
            return;
        }
        // "install" is accepted as an alias of "download". Each action needs exactly three words:
        // addon, action and addon name.
        switch (a[1].toLowerCase(Locale.ROOT)) {
            case "download", "install" -> {
                if (a.length != 3) {
                    ctx.sendInvalidArgs("/allium addon download <addon>");
                    return;
                }
                manager.downloadCommand(s, a[2]);
            }
            case "enable" -> {
                if (a.length != 3) {
                    ctx.sendInvalidArgs("/allium addon enable <addon>");
                    return;
                }
                // The boolean picks the direction: true enables the named addon and false, two
                // cases below, disables it.
                manager.toggleCommand(s, a[2], true);
            }
            case "disable" -> {
                if (a.length != 3) {
                    ctx.sendInvalidArgs("/allium addon disable <addon>");
                    return;
                }
                manager.toggleCommand(s, a[2], false);
            }
            default -> ctx.sendInvalidArgs("/allium addon <list|download|enable|disable> [addon]");
        }
    }

    /**
     * Tab completion for the words after "addon". It offers nothing without allium.addon or
     * without an addon manager. One word is completed against the action names, two words against
     * addon keys chosen by the action, and three or more words return nothing.
     */
    public List<String> completeAddon(final CommandSender sender, final String[] subArgs) {
        if (!sender.hasPermission("allium.addon")) {
            return List.of();
        }
        final AddonManager manager = this.plugin.getAddonManager();
        if (manager == null) {
            return List.of();
        }
        // Zero or one word: the action names are filtered by lowercase prefix, so "di" gives
        // ["disable"] and no words gives all four. "install" is not suggested here, but it is
        // still completed at the next level.
        if (subArgs.length <= 1) {
            final String prefix = subArgs.length == 0
                    ? ""
                    : subArgs[0].toLowerCase(Locale.ROOT);
            return List.of("list", "download", "enable", "disable").stream()
                    .filter((value) -> value.startsWith(prefix))
                    .toList();
        }
        if (subArgs.length == 2) {
            // The candidate source depends on the action. Download or install offers official
            // addons that are not yet installed, and enable or disable asks the manager for
            // candidates that match the direction.
            final List<String> candidates = switch (subArgs[0].toLowerCase(Locale.ROOT)) {
                case "download", "install" -> manager.nonInstalledOfficialKeys();
                case "enable" -> manager.toggleCandidates(true);
                case "disable" -> manager.toggleCandidates(false);
                default -> List.of();
            };
            // Both the typed prefix and each candidate are lowercased before comparing, so
            // completion ignores case, for example "Ch" still matches "chat".
            final String prefix = subArgs[1].toLowerCase(Locale.ROOT);
            return candidates.stream()
                    .filter((value) -> value.toLowerCase(Locale.ROOT).startsWith(prefix))
                    .toList();
        }
        return List.of();
    }

    /**
     * The module check runs before any permission check, so everyone sees the module-disabled
     * message when ModGuard is off.
     */
    private void modguard(final BukkitCommandContext ctx) {
        final CommandSender s = ctx.sender();
        if (!(this.plugin.getModuleManager().getModule("modguard") instanceof final ModGuardModule mg)
                || !mg.isEnabled() || mg.modGuard() == null) {
            this.plugin.getMessageManager().send(s, Messages.MODULE_DISABLED);
            return;
        }
        final String[] a = ctx.args();
        if (a.length < 2) {
            ctx.sendInvalidArgs("/allium modguard <reload|alerts [on|off]>");
            return;
        }
        switch (a[1].toLowerCase(Locale.ROOT)) {
            case "reload" -> {
                // reload reuses the general allium.reload permission and accepts no extra words.
                if (!s.hasPermission("allium.reload")) {
                    this.plugin.getMessageManager().sendByKey(s, this.spec().messageKeys().noPermissionKey(),
                            "{cmd}", "allium modguard reload");
                    return;
                }
                if (a.length != 2) {
                    ctx.sendInvalidArgs("/allium modguard reload");
                    return;
                }
                try {
                    // A failed reload is logged with the exception message and reported to the
                    // sender with a separate failure message.
                    mg.reloadSettings();
                    this.plugin.getMessageManager().send(s, Messages.MODGUARD_RELOADED);
                } catch (final IOException | InvalidConfigurationException ex) {
                    this.plugin.logger().warning("[ModGuard] Reload failed: " + ex.getMessage());
                    this.plugin.getMessageManager().send(s, Messages.MODGUARD_RELOAD_FAILED);
                }
            }
            case "alerts" -> {
                // Alerts are per player, so console senders are refused. The required permission
                // is read from the ModGuard settings rather than a fixed node.
                if (!(s instanceof final Player player)) {
                    this.plugin.getMessageManager().send(s, Messages.PLAYER_ONLY);
                    return;
                }
                final String staffPerm = mg.modGuard().staffPermission();
                if (!player.hasPermission(staffPerm)) {
                    this.plugin.getMessageManager().sendByKey(s,
                            this.spec().messageKeys().noPermissionKey(), "{cmd}", "allium modguard alerts");
                    return;
                }
                // state stays null when no on/off word is given. Whatever setAlerts returns, as
                // the resulting state, picks the on or off message.
                Boolean state = null;
                if (a.length == 3) {
                    if (a[2].equalsIgnoreCase("on")) {
                        state = Boolean.TRUE;
                    } else if (a[2].equalsIgnoreCase("off")) {
                        state = Boolean.FALSE;
                    } else {
                        ctx.sendInvalidArgs("/allium modguard alerts [on|off]");
                        return;
                    }
                } else if (a.length > 3) {
                    ctx.sendInvalidArgs("/allium modguard alerts [on|off]");
                    return;
                }
                final boolean nowOn = mg.modGuard().setAlerts(player, state);
                this.plugin.getMessageManager().send(player,
                        nowOn ? Messages.MODGUARD_ALERTS_ON : Messages.MODGUARD_ALERTS_OFF);
            }
            default -> ctx.sendInvalidArgs("/allium modguard <reload|alerts [on|off]>");
        }
    }

    /**
     * synchronized ensures only one service and one bounded pool are created, even if two calls
     * race on first use.
     */
    private synchronized LegacyImportService legacyImport() {
        if (this.legacyImport == null) {
            this.legacyImport = new LegacyImportService(this.plugin,
                    this.plugin.getScheduler().boundedPool("Allium-Import", 1, 2));
        }
        return this.legacyImport;
    }

    /**
     * This is lazy creation like the legacy service, with its own separately named bounded pool.
     */
    private synchronized EssentialsImportService essentialsImport() {
        if (this.essentialsImport == null) {
            this.essentialsImport = new EssentialsImportService(this.plugin,
                    this.plugin.getScheduler().boundedPool("Allium-Essentials-Import", 1, 2));
        }
        return this.essentialsImport;
    }

    // Moves retired Allium paths into an archive.
    private void tidy(final CommandSender s, final boolean apply) {
        // All planning, archiving and relativized paths in the messages are based on the plugin's
        // data folder.
        final java.nio.file.Path base = this.plugin.getDataFolder().toPath();
        // Refuse while a legacy or Essentials import is still running.
        if ((this.legacyImport != null && this.legacyImport.running())
                || (this.essentialsImport != null && this.essentialsImport.running())) {
            // A service that was never created counts as idle, so tidy can run freely before any
            // import has been started.
            TextSender.send(s, "&cWait for the active legacy data import before tidying.");
            return;
        }
        try {
            // The plan and the paths it keeps are written to the console in full. The sender only
            // gets counts.
            final LegacyTidy.Plan plan = LegacyTidy.plan(base);
            this.plugin.logger().info("Legacy tidy candidate paths: " + plan.paths()
                    + ". Paths kept: " + plan.skipped());
            if (plan.paths().isEmpty()) {
                TextSender.send(s, "&7There are no retired Allium paths to archive.");
                return;
            }
            // Without "apply" nothing is moved, and the sender is told how many paths were found
            // and which command archives them.
            if (!apply) {
                TextSender.send(s, "&7Found &f" + plan.paths().size()
                        + "&7 retired paths. See the console for the list. Archive with "
                        + "&f/allium import tidy apply&7.");
                return;
            }
            // The result separates moved paths from failed ones. The archive location is shown
            // relative to the data folder, and manifest.txt in it lists the details.
            final LegacyTidy.Result result = LegacyTidy.apply(base, plan);
            TextSender.send(s, "&7Archived &f" + result.moved().size()
                    + "&7 paths in &f" + base.relativize(result.archive())
                    + "&7. Paths left in place after errors: &f" + result.failed().size()
                    + "&7. See manifest.txt in the archive.");
        } catch (final java.io.IOException ex) {
            // Only the exception message is logged. The sender is pointed to import/backups,
            // because some moves may have completed before the failure.
            this.plugin.logger().warning("Legacy tidy could not finish: " + ex.getMessage());
            TextSender.send(s, "&cTidy could not finish. Check the console and import/backups"
                    + " for any completed moves.");
        }
    }

    /**
     * The console is always allowed. Any other sender needs allium.adoptwindow.
     */
    private void adoptWindow(final BukkitCommandContext ctx) {
        final CommandSender s = ctx.sender();
        if (!(s instanceof ConsoleCommandSender) && !s.hasPermission("allium.adoptwindow")) {
            this.plugin.getMessageManager().sendByKey(s, this.spec().messageKeys().noPermissionKey(),
                    "{cmd}", "allium adopt-window");
            return;
        }
        final String[] a = ctx.args();
        final ItemService items = this.plugin.getItemService();
        // With no duration given, the command reports the window state: "open for" plus the
        // remaining time, or "closed" when nothing remains.
        if (a.length == 1) { // status
            final long left = items.privilegedAdoptionWindowRemainingMillis();
            this.plugin.getMessageManager().send(s, Messages.ADOPT_WINDOW_STATUS, "{state}",
                    left > 0 ? "open for " + formatDuration(left) : "closed");
            return;
        }
        if (a.length != 2) {
            ctx.sendInvalidArgs("/allium adopt-window [<duration>|off]");
            return;
        }
        if (a[1].equalsIgnoreCase("off")) {
            // Closing is logged as a warning with the sender's name, so the change shows up in the
            // server log.
            items.disablePrivilegedAdoptionWindow();
            this.plugin.logger().warning("Adoption window closed by " + s.getName() + ".");
            this.plugin.getMessageManager().send(s, Messages.ADOPT_WINDOW_CLOSED);
            return;
        }
        // parseDuration returns -1 for bad text, which the check below rejects. For example, "10m"
        // gives 600000 and is accepted, "2h" gives 7200000 and exceeds the one-hour ceiling, and
        // "0s" gives 0 and is rejected.
        final long millis = parseDuration(a[1]);
        if (millis <= 0 || millis > MAX_ADOPT_WINDOW_MILLIS) {
            ctx.sendInvalidArgs("/allium adopt-window <1s-1h, e.g. 10m>|off");
            return;
        }
        // Opening is logged as a warning with the sender and the duration, and the message notes
        // that each adoption will also be logged.
        items.enablePrivilegedAdoptionWindow(millis);
        this.plugin.logger().warning("Adoption window opened by " + s.getName()
                + " for " + formatDuration(millis) + ": pre-recode privileged tools are "
                + "adopted on first use, and each adoption is logged.");
        this.plugin.getMessageManager().send(s, Messages.ADOPT_WINDOW_OPENED,
                "{duration}", formatDuration(millis));
    }

    // Accepts an integer with an s (seconds), m (minutes) or h (hours) suffix.
    // Returns -1 for anything else.
    static long parseDuration(final String text) {
        // matches() requires the whole lowercased text to fit the pattern, so "10M" is accepted
        // but "10 m", "1.5h" and "-5m" are not. The 7-digit cap keeps the largest product, 9999999
        // hours in milliseconds (about 3.6e13), well within a long.
        final Matcher m = Pattern.compile("(\\d{1,7})([smh])")
                .matcher(text.toLowerCase(Locale.ROOT));
        if (!m.matches()) {
            return -1;
        }
        // The group holds only 1 to 7 digits, so parseLong cannot fail here.
        final long n = Long.parseLong(m.group(1));
        return switch (m.group(2)) {
            case "s" -> n * 1000;
            case "m" -> n * 60_000;
            // The regex allows only s, m or h, so the default branch is always hours.
            default -> n * 3_600_000;
        };
    }

    static String formatDuration(final long millis) {
        // The value is rounded up to whole seconds. For example, 1500 ms becomes "2s", 600000 ms
        // becomes "10m 0s", and one hour prints as "60m 0s" because there is no hour unit.
        final long seconds = (millis + 999) / 1000;
        return seconds >= 60 ? (seconds / 60) + "m " + (seconds % 60) + "s" : seconds + "s";
    }

    private void importVouchers(final CommandSender s, final boolean apply) {
        // This display path is used only in messages and logs. The file actually read is located
        // through LegacyTidy.source below.
        final String sourceName = "plugins/" + this.plugin.getDataFolder().getName() + "/vouchers.yml";
        if (!(this.plugin.getModuleManager().getModule("tools") instanceof final ToolsModule tools)
                || !tools.isEnabled() || tools.powerTools() == null) {
            this.plugin.getMessageManager().send(s, Messages.MODULE_DISABLED);
            return;
        }
        try {
            final File source = LegacyTidy.source(this.plugin.getDataFolder().toPath(), "vouchers.yml")
                    .toFile();
            // A missing source file is reported as "no source", not as a failure.
            if (!source.isFile()) {
                this.plugin.getMessageManager().send(s, Messages.IMPORT_VOUCHERS_NO_SOURCE, "{file}", sourceName);
                return;
            }
            // Files larger than 1 MiB are rejected before parsing. The IOException reaches the
            // catch below, and its message becomes the reported reason.
            if (source.length() > 1024 * 1024L) {
                throw new IOException(sourceName + " exceeds 1 MiB");
            }
            final YamlConfiguration yaml = new YamlConfiguration();
            yaml.load(source);
            final File toolsDir = new File(this.plugin.getDataFolder(), "tools");
            // The labels are gathered lowercased from the plugin description's command names and
            // aliases, plus every label of the rendered commands, and are handed to the voucher
            // planner.
            final Set<String> labels = new HashSet<>();
            // Command names and aliases from this plugin's description, plus the rendered command labels.
            this.plugin.getDescription().getCommands().forEach((name, commandSettings) -> {
                labels.add(name.toLowerCase(Locale.ROOT));
                final Object aliasesValue = commandSettings.get("aliases");
                // Aliases are added only when they form a YAML list. A single string alias is not
                // picked up here.
                if (aliasesValue instanceof final List<?> aliases) {
                    aliases.forEach((alias) -> labels.add(String.valueOf(alias).toLowerCase(Locale.ROOT)));
                }
            });
            this.plugin.getCommandManager().getRenderedCommands().values()
                    .forEach((rendered) -> labels.addAll(rendered.spec().bareLabels()));
            final PowerToolSettings toolSettings = tools.powerTools().settings();
            // The context supplies the command labels, the power-tool console allowlist and block
            // selectors, a lookup of existing tool contents by name, and a validator. The
            // validator strips "allium:" from the id, so "allium:wand" is validated as "wand".
            final VoucherImport.Plan plan = VoucherImport.plan(yaml, new VoucherImport.Context(labels,
                    toolSettings.consoleAllowlist(), toolSettings.blockSelectors(),
                    (name) -> existingTool(new File(toolsDir, name + ".yml")),
                    (document) -> tools.validatePowerTool(
                            String.valueOf(document.get("id")).replace("allium:", ""), document)));
            this.plugin.logger().info((apply ? "Voucher import" : "Voucher import (dry run)")
                    + " from " + sourceName + ":");
            // Each item is logged with its status, legacy id and target tools/<name>.yml, or "(no
            // tool name)", followed by any planner notes.
            for (final VoucherImport.Item item : plan.items()) {
                this.plugin.logger().info("  " + item.status() + " " + item.legacyId()
                        + " -> " + (item.toolName() == null ? "(no tool name)" : "tools/" + item.toolName() + ".yml"));
                item.notes().forEach((note) -> this.plugin.logger().info("    note: " + note));
            }
            // Only WRITE items will be written. SAME, KEPT and BLOCKED are reported as counts
            // only.
            final long write = plan.count(VoucherImport.Status.WRITE);
            this.plugin.getMessageManager().send(s, Messages.IMPORT_VOUCHERS_REPORT,
                    "{mode}", apply ? "Import" : "Dry run",
                    "{write}", Long.toString(write),
                    "{same}", Long.toString(plan.count(VoucherImport.Status.SAME)),
                    "{kept}", Long.toString(plan.count(VoucherImport.Status.KEPT)),
                    "{blocked}", Long.toString(plan.count(VoucherImport.Status.BLOCKED)));
            // A dry run ends after the report, and no directories or files are created.
            if (!apply) {
                return;
            }
            if (write == 0) {
                this.plugin.getMessageManager().send(s, Messages.IMPORT_VOUCHERS_NOTHING);
                return;
            }
            // Each tool is written to a temp file and then moved into place; the move
            // fails when the target already exists, so an existing file is never replaced.
            Files.createDirectories(toolsDir.toPath());
            int written = 0;
            for (final VoucherImport.Item item : plan.items()) {
                // Only items that are both WRITE and have a document are written. Other items are
                // skipped silently, since they were already logged.
                if (item.status() != VoucherImport.Status.WRITE || item.document() == null) {
                    continue;
                }
                final Path target = toolsDir.toPath().resolve(item.toolName() + ".yml");
                // The temp file is created inside the tools directory, so the move stays on one
                // filesystem.
                final Path temp = Files.createTempFile(toolsDir.toPath(), ".voucher-", ".tmp");
                try {
                    Files.writeString(temp, VoucherImport.yaml(item.document()));
                    Files.move(temp, target); // fails if the target exists (race since the plan)
                    written++;
                    // Only moves that succeed are counted. Any IOException other than an existing
                    // target leaves the loop through the outer catch, so tools written before it
                    // stay on disk and the reload below is skipped.
                    this.plugin.logger().info("  wrote tools/" + item.toolName() + ".yml (" + item.legacyId() + ")");
                } catch (final java.nio.file.FileAlreadyExistsException exists) {
                    this.plugin.logger().warning("  tools/" + item.toolName() + ".yml appeared since the plan; it is kept.");
                } finally {
                    // After a successful move the temp path no longer exists, so this only removes
                    // leftovers from failed writes or refused moves.
                    Files.deleteIfExists(temp);
                }
            }
            // The tools are reloaded so the new files take effect without a full plugin reload.
            tools.reloadPowerTools();
            this.plugin.logger().info("Voucher import wrote " + written + " powertool(s). "
                    + "Give them with /pt give <player> <tool>; vouchers players already hold "
                    + "become these tools when used while /allium adopt-window is open.");
            this.plugin.getMessageManager().send(s, Messages.IMPORT_VOUCHERS_APPLIED,
                    "{write}", Integer.toString(written));
        } catch (final IOException | InvalidConfigurationException | RuntimeException ex) {
            // Only the first line of the message is reported. A message-less exception falls back
            // to its class name, for example "NullPointerException".
            final String reason = ex.getMessage() == null ? ex.getClass().getSimpleName()
                    : ex.getMessage().lines().findFirst().orElse("");
            this.plugin.logger().warning("Voucher import failed: " + reason);
            this.plugin.getMessageManager().send(s, Messages.IMPORT_VOUCHERS_FAILED, "{reason}", reason);
        }
    }

    // The current contents of an existing tool file, or null when it is absent. An
    // unreadable file is reported as "" so it is not treated as absent.
    private static @Nullable String existingTool(final File file) {
        // A missing file returns null. A file that fails to load returns "". A readable file
        // returns the YAML as re-serialized by saveToString, not its raw text.
        if (!file.isFile()) {
            return null;
        }
        final YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (final IOException | InvalidConfigurationException unreadable) {
            return "";
        }
        return yaml.saveToString();
    }

    private void importLang(final CommandSender s, final boolean apply) {
        final String sourceName = "plugins/" + this.plugin.getDataFolder().getName() + "/lang.yml";
        try {
            // The legacy lang.yml is found through LegacyTidy.source. If it is absent, the sender
            // gets the no-source message and nothing is planned.
            if (!java.nio.file.Files.isRegularFile(
                    LegacyTidy.source(this.plugin.getDataFolder().toPath(), "lang.yml"))) {
                this.plugin.getMessageManager().send(s, Messages.IMPORT_LANG_NO_SOURCE, "{file}", sourceName);
                return;
            }
            // The import always targets the active locale's file, lang/<locale>.yml. The plugin's
            // getResource is passed so the planner can read bundled resources.
            final String locale = this.plugin.getLanguageManager().getActiveLocale();
            final LegacyLangImporter.Plan plan = LegacyLangImporter.plan(this.plugin.getDataFolder(), locale,
                    this.plugin::getResource);
            final String targetName = "lang/" + locale + ".yml";
            this.plugin.logger().info((apply ? "Lang import" : "Lang import (dry run)")
                    + " from " + sourceName + " into " + targetName + ":");
            for (final LegacyLangImporter.Item item : plan.items()) {
                final codes.castled.allium.lang.LegacyLangImport.Entry e = item.entry();
                // A sound part is appended only when the entry has a sound, and volume and pitch
                // only inside it, for example "WRITE old.key -> new.key (sound X 1.0)".
                this.plugin.logger().info("  " + item.status() + " " + e.legacyKey() + " -> " + e.key()
                        + (e.sound() == null ? "" : " (sound " + e.sound()
                        + (e.volume() == null ? "" : " " + e.volume())
                        + (e.pitch() == null ? "" : " " + e.pitch()) + ")"));
            }
            plan.report().notes().forEach((note) -> this.plugin.logger().info("  note: " + note));
            final List<String> unmapped = plan.report().unmapped();
            if (!unmapped.isEmpty()) {
                // At most 25 unmapped keys are named. With 30, the first 25 are listed and ", ..."
                // follows, while the report still counts all 30.
                this.plugin.logger().info("  not portable yet (" + unmapped.size() + "): "
                        + String.join(", ", unmapped.subList(0, Math.min(25, unmapped.size())))
                        + (unmapped.size() > 25 ? ", ..." : ""));
            }
            final long write = plan.count(LegacyLangImporter.Status.WRITE);
            this.plugin.getMessageManager().send(s, Messages.IMPORT_LANG_REPORT,
                    "{mode}", apply ? "Import" : "Dry run",
                    "{write}", Long.toString(write),
                    "{same}", Long.toString(plan.count(LegacyLangImporter.Status.SAME)),
                    "{kept}", Long.toString(plan.count(LegacyLangImporter.Status.KEPT)),
                    "{unmapped}", Integer.toString(unmapped.size()));
            if (!apply) {
                return;
            }
            if (write == 0) {
                this.plugin.getMessageManager().send(s, Messages.IMPORT_LANG_NOTHING, "{file}", targetName);
                return;
            }
            // LegacyLangImporter.apply writes the plan and returns a backup file. The language
            // manager is reloaded so the new messages are active right away.
            final File backup = LegacyLangImporter.apply(plan);
            this.plugin.getLanguageManager().reload();
            this.plugin.logger().info("Lang import wrote " + write + " message(s) into " + targetName
                    + "; backup " + backup.getName() + ".");
            this.plugin.getMessageManager().send(s, Messages.IMPORT_LANG_APPLIED,
                    "{write}", Long.toString(write), "{file}", targetName, "{backup}", backup.getName());
        } catch (final IOException | InvalidConfigurationException | RuntimeException ex) {
            // Failures are reduced to one line, or to the exception class name, just as in the
            // voucher import.
            final String reason = ex.getMessage() == null ? ex.getClass().getSimpleName()
                    : ex.getMessage().lines().findFirst().orElse("");
            this.plugin.logger().warning("Lang import failed: " + reason);
            this.plugin.getMessageManager().send(s, Messages.IMPORT_LANG_FAILED, "{reason}", reason);
        }
    }
}
