/*
 * Handles player reports and staff escalations. Each one is shown in chat to online players
 * holding the receive permission, written to the server log, posted to a Discord staff feed and
 * recorded in the moderation audit log on the io executor. report enforces a per-reporter
 * cooldown, resolves the first argument as a player name asynchronously and finishes in deliver on
 * the server thread, where the text is cleaned, bounded and parsed. Console senders have no
 * cooldown and no location.
 */
package codes.castled.allium.moderation;

import codes.castled.allium.PluginStart;
import codes.castled.allium.discord.DiscordFeeds;
import codes.castled.allium.discord.StaffFeeds;
import codes.castled.allium.discord.StaffPosts;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.MessagingService;
import codes.castled.allium.messaging.UntrustedText;
import codes.castled.allium.naming.NameCache;
import codes.castled.allium.text.TextSender;

import java.sql.SQLException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.LongSupplier;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public final class ReportService {

    public static final String PERM_REPORT = "allium.report";
    public static final String PERM_RECEIVE = "allium.report.receive";
    public static final String PERM_COOLDOWN_BYPASS = "allium.report.cooldown.bypass";
    public static final String PERM_ESCALATE = "allium.escalate";
    public static final String PERM_ESCALATE_RECEIVE = "allium.escalate.receive";
    /**
     * Maximum length of report text after cleaning; longer text is cut, not refused.
     */
    public static final int MAX_LENGTH = 256;

    private final PluginStart plugin;
    private final ModerationRepository repository;
    private final StaffFeeds feeds;
    private final Executor io;
    private final LongSupplier clock;
    /**
     * Time of each reporter's last delivered report, taken from clock; only deliver writes it, and
     * nothing in this class removes entries.
     */
    private final Map<UUID, Long> lastReport = new ConcurrentHashMap<>();
    /**
     * volatile so a reload on one thread is seen by report calls on other threads.
     */
    private volatile long cooldownMillis;

    public ReportService(PluginStart plugin, ModerationRepository repository, StaffFeeds feeds, Executor io, LongSupplier clock) {
        this.plugin = plugin;
        this.repository = repository;
        this.feeds = feeds;
        this.io = io;
        this.clock = clock;
        reloadSettings();
    }

    /**
     * Values outside 0 to 86,400 seconds fall back to 60 with a warning; 90 becomes 90,000 ms, and
     * 0 turns the cooldown off because wait is never positive.
     */
    public void reloadSettings() {
        long seconds = plugin.getConfig().getLong("moderation.reports.cooldown-seconds", 60);
        if (seconds < 0 || seconds > 86_400) {
            plugin.logger().warning("moderation.reports.cooldown-seconds must be 0 to 86400; using 60.");
            seconds = 60;
        }
        cooldownMillis = seconds * 1_000L;
    }

    record Parsed(@Nullable String player, @Nullable UUID playerId, String text) {
        public @Nullable String player() { return player; }
        public @Nullable UUID playerId() { return playerId; }
    }

    /**
     * When the first argument resolved to a known player, the remaining words are the text, and a
     * lone name returns null so usage is shown. Otherwise every word is text with no target;
     * ["griefing", "at", "spawn"] becomes a general report. Text that cleans to empty also returns
     * null.
     */
    static @Nullable Parsed parse(String[] args, @Nullable NameCache.Entry first) {
        if (args.length == 0) return null;
        if (first != null) {
            if (args.length < 2) return null;
            String text = clean(String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
            return text.isEmpty() ? null : new Parsed(first.name(), first.uuid(), text);
        }
        String text = clean(String.join(" ", args));
        return text.isEmpty() ? null : new Parsed(null, null, text);
    }

    static String clean(String raw) {
        // Collapses whitespace before cutting to 256 characters, so runs of spaces do not use up
        // the limit.
        String text = UntrustedText.clean(raw).trim().replaceAll("\\s+", " ");
        return text.length() <= MAX_LENGTH ? text : text.substring(0, MAX_LENGTH);
    }

    public void report(CommandSender sender, String[] args, Runnable usage) {
        if (args.length == 0) { usage.run(); return; }
        Player reporter = sender instanceof Player player ? player : null;
        if (reporter != null && !reporter.hasPermission(PERM_COOLDOWN_BYPASS)) {
            Long last = lastReport.get(reporter.getUniqueId());
            // Remaining wait is last + cooldown - now; last at 10,000 ms, a 60,000 ms cooldown and
            // now at 40,000 ms leave 30,000 ms. The time is recorded only on delivery, so a failed
            // parse starts no cooldown.
            long wait = last == null ? 0 : last + cooldownMillis - clock.getAsLong();
            if (wait > 0) {
                send(sender, Messages.REPORT_COOLDOWN, "{time}", DurationParser.formatRemaining(wait));
                return;
            }
        }

        // Without a name cache, the whole input is treated as a general report.
        if (plugin.getPlayerNames() == null) {
            deliver(sender, reporter, args, null, usage);
            return;
        }

        try {
            // The lookup result is brought back onto the server thread through the scheduler; a
            // lookup error or an empty result becomes null, which makes all the words text.
            plugin.getPlayerNames().resolve(args[0])
                    .whenComplete((found, error) -> plugin.getScheduler().runOnServer(() ->
                            deliver(sender, reporter, args, error == null && found != null ? found.orElse(null) : null, usage)));
        } catch (RejectedExecutionException busy) {
            deliver(sender, reporter, args, null, usage);
        }
    }

    private void deliver(CommandSender sender, @Nullable Player reporter, String[] args, @Nullable NameCache.Entry first, Runnable usage) {
        // The reporter may have left during the async lookup; the report is dropped without a
        // message.
        if (reporter != null && !reporter.isOnline()) return;
        Parsed parsed = parse(args, first);
        if (parsed == null) { usage.run(); return; }
        // A self-report can be detected only when the first argument resolved to a player.
        if (reporter != null && reporter.getUniqueId().equals(parsed.playerId())) {
            send(sender, Messages.REPORT_SELF);
            return;
        }

        if (reporter != null) lastReport.put(reporter.getUniqueId(), clock.getAsLong());
        String name = reporter == null ? "Console" : reporter.getName();
        String where = reporter == null ? null : where(reporter.getLocation());
        for (Player staff : plugin.getServer().getOnlinePlayers()) {
            // The reporter gets no staff alert even with the receive permission; reports without a
            // target use the general message.
            if (staff != reporter && staff.hasPermission(PERM_RECEIVE)) {
                Messages alert = parsed.player() == null ? Messages.REPORT_STAFF_GENERAL : Messages.REPORT_STAFF;
                literal(staff, alert, parsed.text(), "{reporter}", name, "{player}",
                        parsed.player() == null ? "" : parsed.player(),
                        "{where}", where == null ? "" : "(" + where + ")");
            }
        }
        plugin.logger().info("[Report] " + name + (parsed.player() == null ? "" : " reported " + parsed.player()) + ": " + parsed.text() + (where == null ? "" : " (" + where + ")"));
        feeds.post(DiscordFeeds.Feed.REPORTS, StaffPosts.report(name, parsed.player(), parsed.text(), where, Instant.now()));
        audit("REPORT", name, parsed.playerId(), parsed.player(), parsed.text() + (where == null ? "" : " @ " + where));
        send(sender, Messages.REPORT_SENT);
    }

    /**
     * Names go through safeName; the reason is cleaned and cut to 1,000 characters. The target's
     * UUID is recorded only when a player with exactly that name is online. The sender gets a
     * confirmation, and so does the named staff member when online and not the sender.
     */
    public void escalate(CommandSender sender, String staff, String target, String rawReason) {
        String staffName = MessagingService.safeName(staff);
        String targetName = MessagingService.safeName(target);
        String reason = UntrustedText.clean(rawReason).trim();
        if (reason.length() > 1_000) reason = reason.substring(0, 1_000);
        // "\\n" here is the two-character sequence backslash and n, not a newline; chat shows it
        // as a space, while the Discord post below turns it into a real line break.
        String chat = reason.replace("\\n", " ").replaceAll("\\s+", " ");

        for (Player online : plugin.getServer().getOnlinePlayers()) {
            if (!online.hasPermission(PERM_ESCALATE_RECEIVE)) continue;
            literal(online, Messages.ESCALATE_STAFF, chat, "{staff}", staffName, "{target}", targetName);
        }
        plugin.logger().info("[Escalation] " + staffName + " escalated " + targetName + ": " + chat);
        feeds.post(DiscordFeeds.Feed.ESCALATIONS, StaffPosts.escalation(staffName, targetName, reason.replace("\\n", "\n"), Instant.now()));
        Optional<UUID> targetId = Optional.ofNullable(plugin.getServer().getPlayerExact(targetName)).map(OfflinePlayer::getUniqueId);
        audit("ESCALATE", staffName, targetId.orElse(null), targetName, chat);
        send(sender, Messages.ESCALATE_SENT);
        Player named = plugin.getServer().getPlayerExact(staffName);
        if (named != null && named != sender) send(named, Messages.ESCALATE_SENT);
    }

    /**
     * The audit write runs off-thread; an SQL failure and an executor refusal are both logged as
     * warnings and never thrown, so the report or escalation still completes.
     */
    private void audit(String action, String actor, @Nullable UUID target, @Nullable String targetName, String detail) {
        try {
            io.execute(() -> {
                try {
                    repository.recordAudit(action, actor, target, targetName, detail);
                } catch (SQLException failed) {
                    plugin.logger().warning("Could not record a " + action.toLowerCase(Locale.ROOT) + " in the moderation log: " + failed.getMessage());
                }
            });
        } catch (RejectedExecutionException busy) {
            plugin.logger().warning("The moderation log is busy; a " + action.toLowerCase(Locale.ROOT) + " was not recorded.");
        }
    }

    private static String where(Location at) {
        // Gives, for example, "world 10, 64, -5", with "?" when the location has no world.
        return (at.getWorld() == null ? "?" : at.getWorld().getName()) + " " + at.getBlockX() + ", " + at.getBlockY() + ", " + at.getBlockZ();
    }

    private void send(CommandSender sender, Messages message, String... replacements) {
        plugin.getMessageManager().send(sender, message, replacements);
    }

    /**
     * Resolves the message template with its replacements and inserts the body parsed with no
     * formatting allowed, so player text cannot add formatting; a sound plays only for player
     * recipients.
     */
    private void literal(CommandSender recipient, Messages message, String body, String... replacements) {
        TextSender.sendLiteral(recipient, UntrustedText.insert(
                plugin.getMessageManager().resolve(message, replacements),
                UntrustedText.parse(body, UntrustedText.Allow.NONE)));
        if (recipient instanceof Player player) plugin.getMessageManager().playSoundIfPresent(player, message);
    }
}
