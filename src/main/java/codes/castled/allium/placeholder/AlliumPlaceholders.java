package codes.castled.allium.placeholder;

import codes.castled.allium.PluginStart;
import codes.castled.allium.compat.GodModeCompatProvider;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.economy.EconomyRuntime;
import codes.castled.allium.economy.Money;
import codes.castled.allium.info.Playtime;
import codes.castled.allium.mail.MailService;
import codes.castled.allium.messaging.ReplyTargets;
import codes.castled.allium.module.ChatModule;
import codes.castled.allium.module.EconomyModule;
import codes.castled.allium.module.EssentialsModule;
import codes.castled.allium.module.MailModule;
import codes.castled.allium.module.MessagingModule;
import codes.castled.allium.module.ModerationModule;
import codes.castled.allium.module.PlayerInfoModule;
import codes.castled.allium.module.PreferencesModule;
import codes.castled.allium.module.TeleportModule;
import codes.castled.allium.module.TravelModule;
import codes.castled.allium.module.WorthModule;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.player.TimedFlight;
import codes.castled.allium.preference.EffectivePreferences;
import codes.castled.allium.preference.PreferenceKey;
import codes.castled.allium.preference.PreferenceSessions;
import codes.castled.allium.scheduler.TaskHandle;
import codes.castled.allium.text.TextFormatter;
import codes.castled.allium.worth.WorthService;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Publishes Allium's player and server state as PlaceholderAPI placeholders
 * in the {@code %allium_<name>%} form.
 * <p>
 * Player values are computed live on the server thread; requests from other
 * threads read a snapshot rebuilt on the server thread once a second. The
 * economy balances and baltop board ({@code %allium_baltop_<player|balance>_<n>%})
 * resolve from the economy read models, which are republished periodically.
 * Every value is the empty string when its feature is off or its state absent.
 * <p>
 * Registration is optional: when PlaceholderAPI is not enabled only the
 * read-model republish runs (the text files' keywords read it too) and the
 * expansion class, the only place that names PlaceholderAPI types, is never
 * loaded.
 */
public final class AlliumPlaceholders {
    /** how often the snapshot is rebuilt. */
    static final long SNAPSHOT_MILLIS = 1000L;
    /** how often the economy and mail read models are republished. */
    static final long STORAGE_REFRESH_MILLIS = 10_000L;

    /** every built-in player placeholder. */
    public static final List<String> PLAYER_KEYS = List.of(
            "nickname", "nickname_raw", "gradientdisplayname", "displayname", "ping",
            "fly", "fly_time", "fly_time_short", "gamemode",
            "playtime", "playtime_short", "firstjoindate",
            "god", "vanished", "afk",
            "muted", "jailed", "frozen",
            "reply", "spy",
            "mail_unread", "mail_gifts",
            "teleport_toggled", "teleport_requests", "teleport_cooldown",
            "homes_set", "homes_max", "home_set", "home_max",
            "world", "world_time", "world_time_24", "world_time_24h", "world_date",
            "balance", "balance_fixed", "balance_commas", "balance_formatted",
            "balance_display", "baltop_rank", "baltop_rank_formatted");

    /**
     * Every feature lookup goes through the module manager on each call, so a module toggled at
     * runtime changes the values without re-registering.
     */
    private final PluginStart plugin;
    /** online UUID → placeholder values, rebuilt on the main thread. */
    private final Map<UUID, Map<String, String>> snapshots = new ConcurrentHashMap<>();
    /** host-registered placeholders: lowercase key → resolver receiving the online player. */
    private final Map<String, Function<Player, String>> extra = new ConcurrentHashMap<>();
    /**
     * NONE stands in until start() schedules, so stop() can cancel unconditionally even when
     * PlaceholderAPI was absent.
     */
    private TaskHandle snapshot = TaskHandle.NONE;
    private TaskHandle storage = TaskHandle.NONE;
    private AutoCloseable expansion;

    public AlliumPlaceholders(PluginStart plugin) {
        this.plugin = plugin;
    }

    /**
     * starts the read-model republish, then the snapshot loop and the
     * {@code allium} identifier — those two only when PlaceholderAPI is
     * installed and enabled.
     */
    public void start() {
        // The first republish runs after 500 ms, so read models have data shortly after startup
        // rather than waiting the full 10-second period. It runs without PlaceholderAPI too:
        // TextFile's {balance} and {mails} keywords read the same read models.
        storage = plugin.getScheduler().repeatOnServer(() -> {
            refreshStorage();
            return true;
        }, 500L, STORAGE_REFRESH_MILLIS);
        // Returning here means no snapshot loop runs and AlliumExpansion is never loaded, so a
        // server without PlaceholderAPI never resolves its classes.
        if (plugin.getServer().getPluginManager() == null
                || !plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            return;
        }
        // LinkageError is caught because loading AlliumExpansion can fail when PlaceholderAPI
        // classes are missing or incompatible; the snapshot loop is then never started.
        try {
            expansion = AlliumExpansion.register(plugin, this);
        } catch (LinkageError | RuntimeException failed) {
            plugin.logger().warning(
                    "Allium's PlaceholderAPI placeholders could not be registered: " + failed.getMessage());
            return;
        }
        snapshot = plugin.getScheduler().repeatOnServer(() -> {
            refreshSnapshots();
            return true;
        }, SNAPSHOT_MILLIS, SNAPSHOT_MILLIS);
        plugin.logger().info("PlaceholderAPI placeholders registered as %allium_<name>%.");
    }

    /** stops the loops and unregisters the expansion. */
    public void stop() {
        snapshot.cancel();
        storage.cancel();
        // Reset so a later start() or repeated stop() never cancels a stale handle twice.
        snapshot = storage = TaskHandle.NONE;
        if (expansion != null) {
            try {
                expansion.close();
            } catch (Exception ignored) {
                // unregistering is best effort.
            }
            expansion = null;
        }
        // Clearing means an off-thread request after stop() answers blank rather than with stale
        // values.
        snapshots.clear();
    }

    /**
     * registers a host-defined placeholder, reachable as {@code %allium_<key>%}
     * — the extension point for values Allium does not itself publish.
     */
    public void register(String key, Function<Player, String> value) {
        // Keys are stored lowercase because request() lowercases params; a mixed-case key would
        // otherwise be unreachable. A key equal to a built-in one overrides it in compute().
        extra.put(key.toLowerCase(Locale.ROOT), value);
    }

    /** the PlaceholderAPI request path; {@code null} for keys Allium does not define. */
    @Nullable
    public String request(@Nullable OfflinePlayer target, String params) {
        // baltop_rank and baltop_rank_formatted are excluded from the board path because they are
        // per-player keys in PLAYER_KEYS.
        String key = params.toLowerCase(Locale.ROOT);
        // the baltop board and item worths need no player, so they resolve directly.
        if (key.startsWith("baltop_") && !key.startsWith("baltop_rank")) {
            return baltop(key);
        }
        if (key.startsWith("worth_")) {
            return worth(key.substring("worth_".length()));
        }
        // Returning null rather than blank tells PlaceholderAPI the key is not Allium's, so the
        // raw placeholder text stays visible.
        if (!PLAYER_KEYS.contains(key) && !extra.containsKey(key)) {
            return null;
        }
        // Offline targets get blank values: all player keys read live Player state.
        Player player = target == null ? null : target.getPlayer();
        if (player == null) {
            return "";
        }
        // Off-thread callers never touch Bukkit state; they see values at most about one snapshot
        // period old, and blank for players joined since the last rebuild.
        if (plugin.getScheduler().isServerThread()) {
            // on the server thread live state is safe to read, so compute it fresh.
            String value = compute(player, key);
            return value == null ? "" : value;
        }
        Map<String, String> values = snapshots.get(player.getUniqueId());
        return values == null ? "" : values.getOrDefault(key, "");
    }

    /** rebuilds every online player's values from live state — main thread only. */
    void refreshSnapshots() {
        // Built into a fresh map and published afterwards so readers never see a half-filled
        // player entry; each entry is immutable via Map.copyOf.
        Map<UUID, Map<String, String>> next = new HashMap<>();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            Map<String, String> values = new HashMap<>();
            for (String key : PLAYER_KEYS) {
                String value = compute(player, key);
                values.put(key, value == null ? "" : value);
            }
            extra.forEach((key, function) -> {
                String value = safe(() -> function.apply(player));
                values.put(key, value == null ? "" : value);
            });
            next.put(player.getUniqueId(), Map.copyOf(values));
        }
        // drop players who went offline, then publish the new values.
        snapshots.keySet().retainAll(next.keySet());
        snapshots.putAll(next);
    }

    /** republishes the economy placeholders and mail counts for the online players. */
    void refreshStorage() {
        // Only online players are republished, so balance placeholders for others keep whatever
        // the read model last held.
        List<UUID> online = plugin.getServer().getOnlinePlayers().stream()
                .map(OfflinePlayer::getUniqueId)
                .toList();
        EconomyRuntime economy = economy();
        if (economy != null) {
            economy.refreshPlaceholders(online);
        }
        if (plugin.getModuleManager().getModule("mail") instanceof MailModule mail
                && mail.isEnabled() && mail.mail() != null) {
            mail.mail().refreshCounts(online);
        }
    }

    /**
     * one placeholder's current value from live state — main thread only.
     * Nullable for unknown keys; a failing provider answers with the empty string.
     */
    @Nullable
    String compute(Player p, String key) {
        // Host placeholders are checked first, so they can shadow a built-in key.
        Function<Player, String> registered = extra.get(key);
        if (registered != null) {
            return safe(() -> registered.apply(p));
        }
        // safe() turns any provider exception or missing class into blank, so one broken feature
        // cannot break the whole snapshot.
        return safe(() -> switch (key) {
            case "nickname" -> nickname(p, false);
            case "nickname_raw" -> TextFormatter.parse(nickname(p, false)).toPlainText();
            case "gradientdisplayname" -> nickname(p, true);
            case "displayname" -> p.getDisplayName();
            case "ping" -> Integer.toString(p.getPing());
            case "fly" -> fly(p);
            // No essentials module means no timed flight; 0 seconds renders as "0s".
            case "fly_time" -> PlaceholderFormats.duration(timed() == null ? 0L : timed().seconds(p.getUniqueId()));
            case "fly_time_short" -> PlaceholderFormats.durationShort(timed() == null ? 0L : timed().seconds(p.getUniqueId()));
            case "gamemode" -> gamemode(p);
            case "playtime" -> PlaceholderFormats.duration(Playtime.seconds(p));
            case "playtime_short" -> PlaceholderFormats.durationShort(Playtime.seconds(p));
            case "firstjoindate" -> Playtime.date(plugin, Playtime.firstJoin(plugin, p));
            case "god" -> yesNo(GodModeCompatProvider.current().isGodMode(p));
            case "vanished" -> yesNo(PlayerNameVisibility.isVanished(p));
            case "afk" -> {
                AbstractModule infoModule = plugin.getModuleManager().getModule("info");
                yield yesNo(infoModule instanceof PlayerInfoModule info && info.isEnabled()
                        && info.info() != null && info.info().isAfk(p));
            }
            case "muted" -> yesNo(moderation() != null && moderation().moderation() != null
                    && moderation().moderation().isMuted(p.getUniqueId()));
            case "jailed" -> yesNo(moderation() != null && moderation().discipline() != null
                    && moderation().discipline().jailed(p.getUniqueId()));
            case "frozen" -> yesNo(moderation() != null && moderation().discipline() != null
                    && moderation().discipline().isFrozen(p.getUniqueId()));
            case "reply" -> reply(p);
            case "spy" -> yesNo(preferences()
                    .flatMap(prefs -> prefs.effective(p.getUniqueId()))
                    .map(EffectivePreferences::socialSpy).orElse(false));
            case "mail_unread" -> mail(p, true);
            case "mail_gifts" -> mail(p, false);
            // true when the player refuses teleport requests.
            case "teleport_toggled" -> Boolean.toString(preferences()
                    .map(prefs -> prefs.acceptance(p.getUniqueId(), PreferenceKey.ACCEPT_TELEPORT_REQUESTS)
                            == PreferenceSessions.Acceptance.REFUSES)
                    .orElse(false));
            case "teleport_requests" -> Integer.toString(teleports() == null ? 0 : teleports().teleports().requestsInvolving(p.getUniqueId()));
            case "teleport_cooldown" -> Long.toString(teleports() == null ? 0L : teleports().teleports().cooldownSeconds(p.getUniqueId()));
            // Negative home counts are clamped to 0.
            case "homes_set", "home_set" -> Integer.toString(travel() == null ? 0 : Math.max(0, travel().travel().homeCount(p.getUniqueId())));
            case "homes_max", "home_max" -> Integer.toString(travel() == null ? 0 : travel().travel().limit(p));
            case "world" -> p.getWorld() == null ? "" : p.getWorld().getName();
            case "world_time" -> world(p, w -> PlaceholderFormats.clock12(w.getTime()));
            case "world_time_24", "world_time_24h" -> world(p, w -> PlaceholderFormats.clock24(w.getTime()));
            case "world_date" -> world(p, w -> PlaceholderFormats.date(w.getFullTime()));
            case "balance", "balance_fixed", "balance_commas", "balance_formatted", "balance_display" -> balance(p, key);
            case "baltop_rank" -> Integer.toString(rank(p));
            // rank() runs twice here; both reads see the same board since the read model is only
            // republished on the server thread.
            case "baltop_rank_formatted" -> rank(p) == 0 ? "Unranked" : PlaceholderFormats.ordinal(rank(p));
            default -> null;
        });
    }

    /**
     * Creative players lacking the bypass permission are reported as "restricted-creative" instead
     * of "creative".
     */
    public static String gamemode(Player p) {
        String mode = p.getGameMode().name().toLowerCase(Locale.ROOT);
        return mode.equals("creative") && !p.hasPermission("allium.gamemode.creative.bypass")
                ? "restricted-creative" : mode;
    }

    private String fly(Player p) {
        if (!p.getAllowFlight()) {
            return "no";
        }
        TimedFlight timed = timed();
        if (timed == null || !timed.active(p.getUniqueId())) {
            return "yes";
        }
        // a timed grant reports whether its clock is currently running.
        return timed.running(p) ? "temporary" : "temporary-paused";
    }

    private @Nullable TimedFlight timed() {
        return plugin.getModuleManager().getModule("essentials") instanceof EssentialsModule essentials
                && essentials.isEnabled() ? essentials.timedFlight() : null;
    }

    /** the balance or one of its display forms, straight from the economy read model. */
    private String balance(Player p, String key) {
        EconomyRuntime economy = economy();
        BigDecimal amount = economy == null ? null : economy.placeholders().balances().get(p.getUniqueId());
        if (amount == null) {
            return "";
        }
        // The suffix after "balance" selects the form, e.g. "balance_commas" → "_commas"; bare
        // "balance" → "".
        return format(economy, amount, key.substring("balance".length()));
    }

    /**
     * one item's sell worth from the worth module: {@code %allium_worth_<material>%}
     * (bare number) and {@code %allium_worth_display_<material>%} (currency-formatted).
     * Blank when the module is off or the item is unknown or unpriced.
     */
    @Nullable
    String worth(String key) {
        // "display_" is stripped first, so worth_display_stone asks for item "stone" in currency
        // format.
        boolean display = key.startsWith("display_");
        String item = display ? key.substring("display_".length()) : key;
        if (!(plugin.getModuleManager().getModule("worth") instanceof WorthModule module)
                || !module.isEnabled() || module.worth() == null || item.isEmpty()) {
            return "";
        }
        WorthService worth = module.worth();
        Material material = worth.material(item);
        if (material == null) {
            return "";
        }
        return worth.price(material)
                .map(price -> display ? worth.format(Money.exact(price)) : price.toPlainString())
                .orElse("");
    }

    /**
     * the ranked balance board: {@code baltop_player_<n>}, {@code baltop_player_stripped_<n>},
     * {@code baltop_balance_<n>} and {@code baltop_balance_<suffix>_<n>}, served from the
     * economy read model. {@code null} for malformed keys, blank for ranks off the board.
     */
    String baltop(String key) {
        // Example: "baltop_balance_commas_3" splits to [baltop, balance, commas, 3], rank 3 with
        // modifier "commas". Keys with underscores beyond four parts are rejected.
        String[] parts = key.split("_");
        if (parts.length < 3) {
            return null;
        }
        int rank;
        try {
            rank = Integer.parseInt(parts[parts.length - 1]);
        } catch (NumberFormatException notARank) {
            return null;
        }
        String kind = parts[1];
        // the optional middle part: "stripped" for players, a format suffix for balances.
        String modifier = parts.length == 4 ? parts[2] : "";
        // An unknown balance modifier passes here and format() returns null for it, so the key is
        // treated as undefined.
        if (parts.length > 4 || (!kind.equals("player") && !kind.equals("balance"))
                || (kind.equals("player") && !modifier.isEmpty() && !modifier.equals("stripped"))) {
            return null;
        }
        EconomyRuntime economy = economy();
        List<EconomyRuntime.TopEntry> top = economy == null ? List.of() : economy.placeholders().top();
        // Ranks outside the board, including 0 and negatives, give blank rather than null: the key
        // is valid, the slot is just empty.
        if (rank < 1 || rank > top.size()) {
            return "";
        }
        EconomyRuntime.TopEntry entry = top.get(rank - 1);
        // "stripped" flattens the stored name markup to plain text.
        if (kind.equals("player")) {
            return modifier.isEmpty() ? entry.name() : TextFormatter.parse(entry.name()).toPlainText();
        }
        // The modifier gets its underscore back to match the balance suffixes, e.g. "fixed" →
        // "_fixed".
        return format(economy, entry.balance(), modifier.isEmpty() ? "" : "_" + modifier);
    }

    /** a balance in the form named by its suffix; {@code null} for unknown suffixes. */
    private static @Nullable String format(EconomyRuntime economy, BigDecimal amount, String suffix) {
        return switch (suffix) {
            case "" -> PlaceholderFormats.plain(amount);
            case "_fixed" -> PlaceholderFormats.fixed(amount);
            case "_commas" -> PlaceholderFormats.commas(amount);
            case "_formatted" -> PlaceholderFormats.shortened(amount);
            case "_display" -> economy.formatAmount(amount);
            default -> null;
        };
    }

    /** one-based board rank; 0 when the board does not list the player. */
    private int rank(Player p) {
        EconomyRuntime economy = economy();
        if (economy == null) {
            return 0;
        }
        List<EconomyRuntime.TopEntry> top = economy.placeholders().top();
        // Linear scan over the board; a player not on it ranks 0, which the formatted key shows as
        // "Unranked".
        for (int rank = 0; rank < top.size(); rank++) {
            if (top.get(rank).id().equals(p.getUniqueId())) {
                return rank + 1;
            }
        }
        return 0;
    }

    private String nickname(Player p, boolean gradient) {
        if (plugin.getModuleManager().getModule("chat") instanceof ChatModule chat
                && chat.isEnabled() && chat.chat() != null) {
            return chat.chat().placeholder(p, gradient);
        }
        return p.getName();
    }

    private String reply(Player p) {
        if (!(plugin.getModuleManager().getModule("messaging") instanceof MessagingModule messaging)
                || !messaging.isEnabled() || messaging.messaging() == null) {
            return "";
        }
        return messaging.messaging().replyTarget(p).map(id -> {
            // CONSOLE is a sentinel id, checked before the player lookups, which would not find
            // it.
            if (id.equals(ReplyTargets.CONSOLE)) {
                return "Console";
            }
            Player online = plugin.getServer().getPlayer(id);
            if (online != null) {
                return online.getName();
            }
            // an offline target falls back to its last known name.
            String name = plugin.getServer().getOfflinePlayer(id).getName();
            return name == null ? "" : name;
        }).orElse("");
    }

    private String mail(Player p, boolean unread) {
        if (!(plugin.getModuleManager().getModule("mail") instanceof MailModule mail)
                || !mail.isEnabled() || mail.mail() == null) {
            // A disabled mail module reports "0" rather than blank so counters still read as
            // numbers.
            return "0";
        }
        MailService.Counts counts = mail.mail().counts(p.getUniqueId());
        return Integer.toString(unread ? counts.unread() : counts.gifts());
    }

    private static String world(Player p, Function<World, String> format) {
        return p.getWorld() == null ? "" : format.apply(p.getWorld());
    }

    private static String yesNo(boolean value) {
        return value ? "yes" : "no";
    }

    private @Nullable EconomyRuntime economy() {
        return plugin.getModuleManager().getModule("economy") instanceof EconomyModule economy
                && economy.isEnabled() ? economy.runtime() : null;
    }

    private @Nullable ModerationModule moderation() {
        return plugin.getModuleManager().getModule("moderation") instanceof ModerationModule moderation
                && moderation.isEnabled() ? moderation : null;
    }

    private @Nullable TeleportModule teleports() {
        return plugin.getModuleManager().getModule("teleport") instanceof TeleportModule teleport
                && teleport.isEnabled() && teleport.teleports() != null ? teleport : null;
    }

    private @Nullable TravelModule travel() {
        return plugin.getModuleManager().getModule("travel") instanceof TravelModule travel
                && travel.isEnabled() && travel.travel() != null ? travel : null;
    }

    private Optional<PreferencesModule> preferences() {
        return plugin.getModuleManager().getModule("preferences") instanceof PreferencesModule prefs
                && prefs.isEnabled() ? Optional.of(prefs) : Optional.empty();
    }

    /** one placeholder's value, or empty when its provider fails or is absent from the build. */
    private static @Nullable String safe(Supplier<String> value) {
        try {
            return value.get();
        } catch (RuntimeException | LinkageError failed) {
            return "";
        }
    }
}
