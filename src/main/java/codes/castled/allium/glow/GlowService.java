package codes.castled.allium.glow;

import codes.castled.allium.PluginStart;
import codes.castled.allium.module.CreativeModule;
import codes.castled.allium.scheduler.TaskHandle;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.PluginManager;
import org.jetbrains.annotations.Nullable;

/**
 * Coloured glowing.
 *
 * <p>The vanilla glowing outline takes its colour from a scoreboard team. When PacketEvents runs, that
 * colour is drawn by sending one team per glowing player through the packet layer
 * ({@link PacketGlowTeams}), and {@value #RAINBOW} steps that colour through {@link #RAINBOW_COLORS}.
 * Without PacketEvents a glowing outline is white ({@link #coloured} is false) and the colour choice is
 * still remembered.
 */
public final class GlowService implements Listener, AutoCloseable {

    public static final String PERMISSION_OWN_GLOW = "allium.gamemode.creative.own-glow";
    /** Lets a spectator glow; a value node such as {@code .green} (or {@code .rainbow}) picks the colour. */
    public static final String PERMISSION_SPECTATOR = "allium.gamemode.spectator.glow";
    /** The colour that undulates through the hues. */
    public static final String RAINBOW = "rainbow";

    /** The shared cadence for both the rainbow sweep and the recheck. */
    static final long TICK_MILLIS = 200L;

    /** Bukkit's chat colours, by name, mapped to the legacy code used to display one. */
    public static final Map<String, Character> COLORS = colors();

    /** The colours the rainbow steps through. */
    static final List<String> RAINBOW_COLORS = List.of(
            "red", "gold", "yellow", "green", "aqua", "blue", "light_purple");

    /**
     * Owns the listener registration and the repeating task; close() undoes both.
     */
    private final PluginStart plugin;
    private final NamespacedKey spectatorOnlyKey;

    /** Draws glow colour by sending packets; null when the packet layer is unavailable and glow is plain white. */
    @Nullable
    private final Teams teams;

    /** Builds the packet layer when PacketEvents runs, and yields nothing rather than failing when it can't. */
    @Nullable
    static Teams loadTeams(PluginStart plugin) {
        PluginManager manager = plugin.getServer().getPluginManager();
        // Both plugin names are checked because either spelling may be registered; with neither
        // enabled, PacketEvents classes are never touched.
        if (!manager.isPluginEnabled("packetevents") && !manager.isPluginEnabled("PacketEvents")) return null;
        try {
            return PacketGlowTeams.create(plugin);
        } catch (LinkageError | RuntimeException unavailable) {
            plugin.logger().warning("Glow colours are unavailable (PacketEvents could not be used); glow is white.");
            return null;
        }
    }

    /** The colour packets drawing the glow, delivered by the packet layer. */
    interface Teams {
        /** Sends the target's glow team in the given colour to the viewers. */
        void show(Player target, String color, Iterable<? extends Player> viewers);

        /** Sends the target's glow team to a viewer whose client has not seen it yet. */
        void introduce(Player target, String color, Player viewer);

        /**
         * Removes the target's glow team from the viewers' clients.
         */
        void hide(Player target, Iterable<? extends Player> viewers);
    }

    /** Whether restricted creative forces a glow, and the colour it forces. */
    record Settings(boolean restrictedEnabled, String restrictedColor) {
        static Settings read(@Nullable ConfigurationSection c) {
            if (c == null) return new Settings(false, "light_purple");
            // Spaces become underscores and case is dropped, so "Light Purple" matches the
            // "light_purple" key; an unknown name falls back to light_purple.
            String color = c.getString("color", "light_purple").toLowerCase(Locale.ROOT).replace(' ', '_');
            return new Settings(c.getBoolean("enabled", false),
                    COLORS.containsKey(color) || RAINBOW.equals(color) ? color : "light_purple");
        }
    }

    /** Each player's chosen colour. */
    private final Map<UUID, String> choices = new HashMap<>();
    /**
     * The colour currently applied per player, which may be the rainbow name; a key here means the
     * player is glowing because of this service, and evaluate compares against it to avoid
     * resending.
     */
    private final Map<UUID, String> shown = new HashMap<>();
    private volatile Settings settings;
    private TaskHandle tick = TaskHandle.NONE;
    /**
     * Counts ticks; rainbow colour is step modulo 7, so at 200 ms per tick one full sweep takes
     * 1.4 seconds.
     */
    private int step;

    public GlowService(PluginStart plugin) { this(plugin, loadTeams(plugin)); }

    GlowService(PluginStart plugin, @Nullable Teams teams) {
        this.plugin = plugin;
        this.teams = teams;
        this.spectatorOnlyKey = new NamespacedKey(plugin, "glow_spectator_only");
        // Settings must exist before desired() runs, so they are read here rather than in
        // enable().
        reload();
    }

    public void reload() {
        settings = Settings.read(plugin.getConfig().getConfigurationSection("creative-manager.glow"));
    }

    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // Returning true keeps the task repeating; the first run comes one tick after enabling.
        tick = plugin.getScheduler().repeatOnServer(() -> { tick(); return true; }, TICK_MILLIS, TICK_MILLIS);
        // Players already online before enabling get no join event, so they are evaluated here.
        for (Player player : plugin.getServer().getOnlinePlayers()) evaluate(player);
    }

    @Override
    public void close() {
        tick.cancel();
        HandlerList.unregisterAll(this);
        // Only players this service made glow are touched, leaving glow set by anything else
        // alone.
        for (Player player : plugin.getServer().getOnlinePlayers()) if (shown.containsKey(player.getUniqueId())) hide(player);
        shown.clear();
        choices.clear();
    }

    /** Whether glow can carry a colour at all; false means plain white everywhere. */
    public boolean coloured() { return teams != null; }

    /** Records which colour the player wants (or removes their preference). */
    public void choose(Player player, @Nullable String choice) {
        if (choice == null) choices.remove(player.getUniqueId());
        else choices.put(player.getUniqueId(), choice);
        evaluate(player);
    }

    /** The player's chosen colour, or {@code null} when they never picked. */
    @Nullable
    public String choice(Player player) { return choices.get(player.getUniqueId()); }

    /** When on, the player's chosen colour only applies while they are in spectator mode. */
    public boolean spectatorOnly(Player player) {
        // Stored on the player rather than in choices, so this setting is kept after quitting
        // while the colour choice is not.
        return player.getPersistentDataContainer()
                .getOrDefault(spectatorOnlyKey, PersistentDataType.BYTE, (byte) 0) == 1;
    }

    /** Toggles {@link #spectatorOnly} for the player. */
    public boolean toggleSpectatorOnly(Player player) {
        boolean on = !spectatorOnly(player);
        if (on) player.getPersistentDataContainer().set(spectatorOnlyKey, PersistentDataType.BYTE, (byte) 1);
        else player.getPersistentDataContainer().remove(spectatorOnlyKey);
        evaluate(player);
        return on;
    }

    /** True when the player is in creative under an enabled creative module and holds no bypass. */
    public boolean restrictedCreative(Player player) {
        return player.getGameMode() == GameMode.CREATIVE
                && !player.hasPermission("allium.gamemode.creative.bypass")
                && plugin.getModuleManager() != null
                && plugin.getModuleManager().getModule("creative") instanceof CreativeModule creative
                && creative.isEnabled();
    }

    /** True when restricted creative currently owns the glow outright. */
    public boolean overridden(Player player) {
        return settings.restrictedEnabled() && restrictedCreative(player)
                && !player.hasPermission(PERMISSION_OWN_GLOW);
    }

    /** The colour the player should currently wear, or null for none. */
    @Nullable
    String desired(Player player) {
        // Restricted creative outranks the player's own choice and spectator permissions.
        if (overridden(player)) return settings.restrictedColor();
        String choice = choices.get(player.getUniqueId());
        // With spectator-only on, a choice outside spectator falls through to the spectator
        // permission check, which then also fails, so no glow.
        if (choice != null && (!spectatorOnly(player) || player.getGameMode() == GameMode.SPECTATOR)) return choice;
        if (player.getGameMode() == GameMode.SPECTATOR && player.hasPermission(PERMISSION_SPECTATOR)) {
            return spectatorColor(
                    node -> player.isPermissionSet(node) && player.hasPermission(node));
        }
        return null;
    }

    /**
     * The colour a spectator's glow takes. Only colour nodes the player holds explicitly count, so a colour
     * merely implied (for instance by being an operator) never colours them. White wins, then the first
     * colour in {@link #COLORS} order, then {@value #RAINBOW}; with no colour node the glow is white.
     */
    static String spectatorColor(Predicate<String> granted) {
        if (granted.test(PERMISSION_SPECTATOR + ".white")) return "white";
        // COLORS keeps insertion order, so black is tried first and white is never reached here
        // because it was tested above.
        for (String name : COLORS.keySet()) {
            if (granted.test(PERMISSION_SPECTATOR + "." + name)) return name;
        }
        return granted.test(PERMISSION_SPECTATOR + ".rainbow") ? RAINBOW : "white";
    }

    /** Reconciles one player's glow with what they should wear right now. */
    public void evaluate(Player player) {
        // Deferred game-mode evaluations can run after the player has left; this keeps such a late
        // call from recording a glow for them.
        if (!player.isOnline()) return;
        String want = desired(player);
        String now = shown.get(player.getUniqueId());
        if (want == null) {
            if (now != null) hide(player);
            return;
        }
        // isGlowing is checked too, because something else may have cleared the flag while shown
        // still records the colour.
        if (want.equals(now) && player.isGlowing()) return;
        shown.put(player.getUniqueId(), want);
        player.setGlowing(true);
        // A rainbow starts on the current sweep colour so it lines up with players already
        // cycling.
        if (teams != null) teams.show(player,
                RAINBOW.equals(want) ? RAINBOW_COLORS.get(step % RAINBOW_COLORS.size()) : want,
                plugin.getServer().getOnlinePlayers());
    }

    private void hide(Player player) {
        shown.remove(player.getUniqueId());
        player.setGlowing(false);
        if (teams != null) teams.hide(player, plugin.getServer().getOnlinePlayers());
    }

    /** Advances the rainbow and periodically rechecks everyone's glow. */
    void tick() {
        // An int step would overflow only after years of 200 ms ticks; modulo on a negative value
        // would then throw from get.
        step++;
        if (teams != null) {
            String color = RAINBOW_COLORS.get(step % RAINBOW_COLORS.size());
            for (Map.Entry<UUID, String> e : shown.entrySet()) {
                if (!RAINBOW.equals(e.getValue())) continue;
                Player player = plugin.getServer().getPlayer(e.getKey());
                // Players in shown who are no longer resolvable are skipped; onQuit removes their
                // entries.
                if (player != null) teams.show(player, color, plugin.getServer().getOnlinePlayers());
            }
        }
        // Catches glow changes that fire no event of their own, such as a permission granted from outside.
        if (step % 10 == 0) {
            for (Player player : plugin.getServer().getOnlinePlayers()) evaluate(player);
        }
    }

    /**
     * Sends every existing glow's team to the newcomer. Without this the newcomer sees someone glowing
     * with no colour to go with it.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player joined = event.getPlayer();
        if (teams != null) {
            for (Map.Entry<UUID, String> e : shown.entrySet()) {
                Player target = plugin.getServer().getPlayer(e.getKey());
                if (target == null || target == joined) continue;
                String color = RAINBOW.equals(e.getValue())
                        ? RAINBOW_COLORS.get(step % RAINBOW_COLORS.size()) : e.getValue();
                // introduce always sends CREATE, since the newcomer's client has no team to update
                // yet.
                teams.introduce(target, color, joined);
            }
        }
        // The player may still carry the glowing flag from before; start clean.
        joined.setGlowing(false);
        evaluate(joined);
    }

    /** Removes the leaver's glow and their team from everyone still online. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        if (shown.containsKey(player.getUniqueId())) {
            shown.remove(player.getUniqueId());
            player.setGlowing(false);
            // The leaver is excluded because their connection is closing; hide runs before the
            // created entry is forgotten, so a rejoin sends CREATE again.
            if (teams != null) teams.hide(player, plugin.getServer().getOnlinePlayers().stream()
                    .filter(p -> p != player).map(p -> (Player) p).toList());
        }
        // The colour choice lasts only for the session; spectator-only survives in persistent
        // data.
        choices.remove(player.getUniqueId());
    }

    /** Re-evaluates the player's glow after a gamemode change. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameMode(PlayerGameModeChangeEvent event) {
        Player player = event.getPlayer();
        // Deferred so the new gamemode is in effect when the glow is evaluated.
        plugin.getScheduler().runOnServer(() -> evaluate(player));
    }

    /** Bukkit's colours, in listing order, each with the code a client writes for one. */
    private static Map<String, Character> colors() {
        Map<String, Character> map = new LinkedHashMap<>();
        String[] names = {
                "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple",
                "gold", "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple",
                "yellow", "white"
        };
        String codes = "0123456789abcdef";
        // Index i pairs names[i] with the i-th hex digit, e.g. gold is 6 and white is f.
        for (int i = 0; i < names.length; i++) map.put(names[i], codes.charAt(i));
        return Collections.unmodifiableMap(map);
    }

    /** A colour choice as it should appear to the player, in legacy colour codes. */
    public static String display(String choice) {
        if (RAINBOW.equals(choice)) return "&cr&6a&ei&an&bb&9o&dw";
        Character code = COLORS.get(choice);
        // A name outside COLORS is shown in white code &f, with underscores turned into spaces.
        return (code == null ? "&f" : "&" + code) + choice.replace('_', ' ');
    }
}
