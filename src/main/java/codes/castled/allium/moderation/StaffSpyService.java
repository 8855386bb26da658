/*
 * Tracks which staff observers spy on local chat, private messages and commands, either for
 * everyone in a category or for chosen target players, and renders clickable panels for toggling
 * these. Command spying is driven by the command-preprocess listener, which filters out credential
 * commands and configured labels, then sends each allowed observer the command as literal text.
 * Global social spy lives in the preferences module and is read and written through it, while all
 * other spy state is held in in-memory sets keyed by UUID. The quit listener and disable() drop
 * that state, so every setting here lasts one session. spectate() runs configurable templates as
 * console or player commands to move staff onto a target.
 */
package codes.castled.allium.moderation;

import codes.castled.allium.PluginStart;
import codes.castled.allium.message.MessageManager;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.UntrustedText;
import codes.castled.allium.module.PreferencesModule;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.preference.EffectivePreferences;
import codes.castled.allium.preference.PreferenceChange;
import codes.castled.allium.preference.PreferenceKey;
import codes.castled.allium.text.FormattedText;
import codes.castled.allium.text.SpigotComponents;
import codes.castled.allium.text.TextFormatter;
import codes.castled.allium.text.TextSender;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Per-target staff spy state for local chat, messages, and commands. Preferences own global
 * social-spy; this service owns the target/category overlay and session cleanup.
 */
public final class StaffSpyService implements Listener {

    /**
     * Permission nodes checked by this service; an actor holding the command-spy exempt node never
     * has commands relayed, whatever observers have chosen.
     */
    public static final String PERM_COMMANDSPY = "allium.commandspy";
    public static final String PERM_COMMANDSPY_EXEMPT = "allium.commandspy.exempt";
    public static final String PERM_CHAT_SPY = "allium.chat.spy";
    public static final String PERM_CHAT_SPY_EXEMPT = "allium.chat.spy.exempt";
    public static final String PERM_SOCIALSPY = "allium.socialspy";
    public static final String PERM_SPY = "allium.spy";
    public static final String PERM_SPECTATE = "allium.spectate";

    /** Commands whose arguments must never be broadcast raw (credentials). */
    private static final Set<String> SENSITIVE_COMMANDS = Set.of(
            "login", "l", "register", "reg", "changepassword", "changepass",
            "cp", "email", "2fa", "auth");

    /** Self-targeting gamemode shorthand that needs an explicit player name when run from console. */
    private static final Set<String> SELF_GAMEMODE_COMMANDS = Set.of(
            "gmsp", "gmc", "gms", "gma", "spectator", "creative", "survival", "adventure",
            "spectatormode", "creativemode", "survivalmode", "adventuremode");

    private final PluginStart plugin;
    /**
     * Opt-in set: an observer here sees every player's commands. It is empty at start, so command
     * spying is off until toggled.
     */
    private final Set<UUID> globalCommandSpy = ConcurrentHashMap.newKeySet();
    /**
     * Opt-out set with inverted meaning: an observer absent from it spies on all local chat, and
     * one present spies only on the senders in localTargets.
     */
    private final Set<UUID> localSpyOff = ConcurrentHashMap.newKeySet();
    /**
     * Each map links an observer to the target players they spy on in one category. Emptied sets
     * are not pruned; they are dropped on quit or disable.
     */
    private final Map<UUID, Set<UUID>> messageTargets = new ConcurrentHashMap<>();
    private final Map<UUID, Set<UUID>> localTargets = new ConcurrentHashMap<>();
    private final Map<UUID, Set<UUID>> commandTargets = new ConcurrentHashMap<>();

    public StaffSpyService(PluginStart plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * Registers onCommand and onQuit so command relay and session cleanup start working.
     */
    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Unregisters the listeners before clearing state, so no event refills the sets after they are
     * wiped.
     */
    public void disable() {
        HandlerList.unregisterAll(this);
        globalCommandSpy.clear();
        localSpyOff.clear();
        messageTargets.clear();
        localTargets.clear();
        commandTargets.clear();
    }

    public boolean isGlobalCommandSpy(UUID observer) {
        return globalCommandSpy.contains(observer);
    }

    /**
     * A null desired flips the current state, for example off becomes on. The observer is told the
     * outcome, and the new state is returned.
     */
    public boolean setGlobalCommandSpy(Player observer, Boolean desired) {
        UUID id = observer.getUniqueId();
        boolean next = desired == null ? !globalCommandSpy.contains(id) : desired;
        if (next) globalCommandSpy.add(id); else globalCommandSpy.remove(id);
        plugin.getMessageManager().send(observer, next ? Messages.COMMANDSPY_ON : Messages.COMMANDSPY_OFF);
        return next;
    }

    /**
     * Checks only the per-target set; global social spy from preferences is not consulted here.
     */
    public boolean isSpyingMessagesTarget(UUID observer, UUID participant) {
        Set<UUID> targets = messageTargets.get(observer);
        return targets != null && targets.contains(participant);
    }

    /**
     * Defaults to true because local spying is opt-out; only observers who switched global local
     * spy off are limited to their targets.
     */
    public boolean isSpyingLocal(UUID observer, UUID sender) {
        if (!localSpyOff.contains(observer)) return true;
        Set<UUID> targets = localTargets.get(observer);
        return targets != null && targets.contains(sender);
    }

    /**
     * Global command spy wins; otherwise the actor must be among the observer's chosen targets.
     */
    public boolean isSpyingCommands(UUID observer, UUID actor) {
        if (globalCommandSpy.contains(observer)) return true;
        Set<UUID> targets = commandTargets.get(observer);
        return targets != null && targets.contains(actor);
    }

    /**
     * Category aliases are matched case-insensitively, and an unknown category returns without a
     * reply or panel. In each category, if global spying is on, the toggle first turns global off
     * and leaves the target set unchanged; a second toggle then adds or removes the target. The
     * panel is reopened so the viewer sees the new state.
     */
    public void toggleTarget(Player viewer, Player target, String category) {
        UUID viewerId = viewer.getUniqueId();
        UUID targetId = target.getUniqueId();
        switch (category.toLowerCase(Locale.ROOT)) {
            case "messages", "msg", "socialspy" -> {
                if (!viewer.hasPermission(PERM_SOCIALSPY)) { plugin.getMessageManager().send(viewer, Messages.NO_PERMISSION); return; }
                if (isGlobalSocialSpy(viewerId)) toggleGlobalSocialSpy(viewer, false);
                else toggleSet(messageTargets, viewerId, targetId);
            }
            case "local", "chat", "localchat" -> {
                if (!viewer.hasPermission(PERM_CHAT_SPY)) { plugin.getMessageManager().send(viewer, Messages.NO_PERMISSION); return; }
                // Not being in localSpyOff means global local spy is on, so adding the viewer
                // switches it off.
                if (!localSpyOff.contains(viewerId)) localSpyOff.add(viewerId);
                else toggleSet(localTargets, viewerId, targetId);
            }
            case "commands", "cmd", "commandspy" -> {
                if (!viewer.hasPermission(PERM_COMMANDSPY)) { plugin.getMessageManager().send(viewer, Messages.NO_PERMISSION); return; }
                if (globalCommandSpy.contains(viewerId)) globalCommandSpy.remove(viewerId);
                else toggleSet(commandTargets, viewerId, targetId);
            }
            default -> { return; }
        }
        openPanel(viewer, target);
    }

    /**
     * Builds a per-target panel with three rows, and each row shows whether the viewer spies on
     * this target in that category.
     */
    public void openPanel(Player viewer, Player target) {
        MessageManager messages = plugin.getMessageManager();
        UUID viewerId = viewer.getUniqueId();
        UUID targetId = target.getUniqueId();
        messages.send(viewer, Messages.HELP_BORDER);
        messages.send(viewer, Messages.SPY_HEADER, "{player}", target.getName());
        viewer.sendMessage("");
        sendSpyRow(viewer, target, Messages.SPY_ROW_MESSAGES, "messages", viewer.hasPermission(PERM_SOCIALSPY), isGlobalSocialSpy(viewerId), isSpyingMessagesTarget(viewerId, targetId));
        sendSpyRow(viewer, target, Messages.SPY_ROW_LOCAL, "local", viewer.hasPermission(PERM_CHAT_SPY), !localSpyOff.contains(viewerId), containsTarget(localTargets, viewerId, targetId));
        sendSpyRow(viewer, target, Messages.SPY_ROW_COMMANDS, "commands", viewer.hasPermission(PERM_COMMANDSPY), globalCommandSpy.contains(viewerId), containsTarget(commandTargets, viewerId, targetId));
        messages.send(viewer, Messages.HELP_BORDER);
    }

    /**
     * Adds a click command of the form /spy <target> toggle <category>, so clicking a row runs the
     * same path as toggleTarget.
     */
    private void sendSpyRow(Player viewer, Player target, Messages rowKey, String category,
                            boolean permitted, boolean globalOn, boolean targetOn) {
        sendSpyRow(viewer, "/spy " + target.getName() + " toggle " + category, "&e" + target.getName(),
                rowKey, category, permitted, globalOn, targetOn);
    }

    private void sendSpyRow(Player viewer, String command, String subject, Messages rowKey, String category,
                            boolean permitted, boolean globalOn, boolean targetOn) {
        MessageManager messages = plugin.getMessageManager();
        // Precedence is denied, then global, then per-target, then off. For example, permitted
        // with both globalOn and targetOn true shows the global state.
        Messages stateKey = !permitted ? Messages.SPY_STATE_DENIED
                : globalOn ? Messages.SPY_STATE_ON_GLOBAL
                : targetOn ? Messages.SPY_STATE_ON : Messages.SPY_STATE_OFF;
        // When the message manager resolves nothing, the enum default is used instead, with
        // {state} substituted by hand for the row text.
        String state = Objects.toString(messages.resolve(stateKey), stateKey.getDefault());
        String line = Objects.toString(messages.resolve(rowKey, "{state}", state),
                rowKey.getDefault().replace("{state}", state));
        // Rows the viewer lacks permission for are sent as plain text with no click or hover
        // action.
        if (!permitted) {
            TextSender.send(viewer, line);
            return;
        }
        // The hover wording follows the displayed state: "spy on" only when neither global nor
        // target spying is active.
        String hoverText = (!globalOn && !targetOn)
                ? "&7Click to spy on " + subject + "&7 (" + category + ")"
                : "&7Click to stop spying on " + subject + "&7 (" + category + ")";
        BaseComponent[] parts = SpigotComponents.of(TextFormatter.parse(line));
        ClickEvent click = new ClickEvent(ClickEvent.Action.RUN_COMMAND, command);
        HoverEvent hover = new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                SpigotComponents.of(TextFormatter.parse(hoverText)));
        // The same click and hover are set on every component, so the whole line responds rather
        // than only its first fragment.
        for (BaseComponent part : parts) {
            part.setClickEvent(click);
            part.setHoverEvent(hover);
        }
        viewer.spigot().sendMessage(parts);
    }

    /**
     * Same layout as openPanel but for "everyone": targetOn is always false, and the click runs
     * /spy toggle <category>.
     */
    public void openOwnPanel(Player viewer) {
        MessageManager messages = plugin.getMessageManager();
        UUID viewerId = viewer.getUniqueId();
        messages.send(viewer, Messages.HELP_BORDER);
        messages.send(viewer, Messages.SPY_HEADER_OWN);
        viewer.sendMessage("");
        sendSpyRow(viewer, "/spy toggle messages", "&eeveryone", Messages.SPY_ROW_MESSAGES, "messages", viewer.hasPermission(PERM_SOCIALSPY), isGlobalSocialSpy(viewerId), false);
        sendSpyRow(viewer, "/spy toggle local", "&eeveryone", Messages.SPY_ROW_LOCAL, "local", viewer.hasPermission(PERM_CHAT_SPY), !localSpyOff.contains(viewerId), false);
        sendSpyRow(viewer, "/spy toggle commands", "&eeveryone", Messages.SPY_ROW_COMMANDS, "commands", viewer.hasPermission(PERM_COMMANDSPY), globalCommandSpy.contains(viewerId), false);
        messages.send(viewer, Messages.HELP_BORDER);
    }

    /**
     * Flips the category-wide setting and reopens the own panel. Unknown categories and missing
     * permissions return before the panel is shown.
     */
    public void toggleGlobal(Player viewer, String category) {
        UUID viewerId = viewer.getUniqueId();
        switch (category.toLowerCase(Locale.ROOT)) {
            case "messages", "msg", "socialspy" -> {
                if (!viewer.hasPermission(PERM_SOCIALSPY)) { plugin.getMessageManager().send(viewer, Messages.NO_PERMISSION); return; }
                toggleGlobalSocialSpy(viewer, !isGlobalSocialSpy(viewerId));
            }
            case "local", "chat", "localchat" -> {
                if (!viewer.hasPermission(PERM_CHAT_SPY)) { plugin.getMessageManager().send(viewer, Messages.NO_PERMISSION); return; }
                // A failed add means the viewer was already opted out, so removing them turns
                // global local spy back on.
                if (!localSpyOff.add(viewerId)) localSpyOff.remove(viewerId);
            }
            case "commands", "cmd", "commandspy" -> {
                if (!viewer.hasPermission(PERM_COMMANDSPY)) { plugin.getMessageManager().send(viewer, Messages.NO_PERMISSION); return; }
                // A failed add means global command spy was on, so removing it switches it off.
                if (!globalCommandSpy.add(viewerId)) globalCommandSpy.remove(viewerId);
            }
            default -> { return; }
        }
        openOwnPanel(viewer);
    }

    /**
     * Staff cannot spectate themselves. Each configured template is expanded and dispatched in
     * order, then an audit line is logged and staff are notified.
     */
    public void spectate(Player staff, Player target) {
        if (staff.getUniqueId().equals(target.getUniqueId())) {
            plugin.getMessageManager().send(staff, Messages.SPECTATE_SELF);
            return;
        }
        List<String> configured = plugin.getConfig().getStringList("spectate-commands");
        // An empty config list falls back to teleport and spectator-mode templates. Both contain
        // {player}, so neither goes through shorthand expansion.
        if (configured.isEmpty()) configured = List.of("tp {player} {target}", "gmsp {player}");
        ConsoleCommandSender console = plugin.getServer().getConsoleSender();
        for (String raw : configured) {
            if (raw == null || raw.isBlank()) continue;
            // An optional, case-insensitive `player:` or `console:` prefix selects the sender.
            String template = raw.trim();
            boolean asPlayer = false;
            boolean explicitConsole = false;
            // regionMatches with ignoreCase makes "Player:" and "PLAYER:" select the player sender
            // too. The prefix length is then stripped.
            if (template.regionMatches(true, 0, "player:", 0, 7)) {
                asPlayer = true;
                template = template.substring(7).trim();
            } else if (template.regionMatches(true, 0, "console:", 0, 8)) {
                explicitConsole = true;
                template = template.substring(8).trim();
            }
            // A leading slash is dropped because dispatchCommand and performCommand take the
            // command without it.
            if (template.startsWith("/")) template = template.substring(1).trim();
            // A template that held only a prefix or a slash is skipped.
            if (template.isEmpty()) continue;
            // Unprefixed templates without a {player} token get self-targeting shorthand
            // expanded with the staff member's name before console dispatch.
            boolean hadPlayerPlaceholder = template.contains("{player}");
            String expanded = template
                    .replace("{player}", staff.getName())
                    .replace("{target}", target.getName());
            // Player-sent commands run with the staff member's own permissions; everything else
            // runs as console.
            if (asPlayer) {
                staff.performCommand(expanded);
            } else {
                // Example: unprefixed "gmsp" for staff "Alex" becomes "gmsp Alex", while
                // "console:gmsp" is dispatched unchanged.
                String consoleCommand = (explicitConsole || hadPlayerPlaceholder)
                        ? expanded
                        : expandSelfShorthandForConsole(expanded, staff.getName());
                plugin.getServer().dispatchCommand(console, consoleCommand);
            }
        }
        plugin.logger().info("Spectate audit actor=" + staff.getUniqueId() + " target=" + target.getUniqueId());
        plugin.getMessageManager().send(staff, Messages.SPECTATE_STARTED, "{player}", target.getName());
    }

    /**
     * Makes self-targeting shorthand usable from console: a bare gamemode shorthand gets the
     * actor's name appended, and a one-argument {@code tp}/{@code tpo} gets the actor inserted
     * as the teleported player.
     */
    static String expandSelfShorthandForConsole(final String command, final String actorName) {
        // Example: "minecraft:tp Steve" with actor "Alex" gives head "tp" after the namespace is
        // cut, so the result is "minecraft:tp Alex Steve". "gmc" alone becomes "gmc Alex".
        final String[] parts = command.split("\\s+");
        if (parts.length == 0) return command;
        String head = parts[0].toLowerCase(Locale.ROOT);
        final int colon = head.lastIndexOf(':');
        if (colon >= 0) head = head.substring(colon + 1);
        if (parts.length == 1 && SELF_GAMEMODE_COMMANDS.contains(head)) return command + " " + actorName;
        // Only exactly one argument is rewritten; "tp A B" already names both players and is
        // returned as is.
        if (parts.length == 2 && (head.equals("tp") || head.equals("tpo"))) return parts[0] + " " + actorName + " " + parts[1];
        return command;
    }

    /**
     * MONITOR priority runs after other handlers, so the relay happens late and the command is
     * only observed.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player actor = event.getPlayer();
        if (actor.hasPermission(PERM_COMMANDSPY_EXEMPT)) return;
        // The raw message keeps the leading '/'; label matching and the ignore list are
        // case-insensitive so `/LOGIN` is as protected as `/login`.
        final String raw = event.getMessage();
        if (raw == null || raw.isBlank()) return;
        // Example: "/essentials:LOGIN pw" gives label "essentials:login" and base label "login",
        // which is in the sensitive set, so nothing is relayed.
        final String withoutSlash = raw.startsWith("/") ? raw.substring(1).trim() : raw.trim();
        if (withoutSlash.isEmpty()) return;
        final int space = withoutSlash.indexOf(' ');
        String label = (space >= 0 ? withoutSlash.substring(0, space) : withoutSlash).toLowerCase(Locale.ROOT);
        final int colon = label.lastIndexOf(':');
        final String baseLabel = colon >= 0 ? label.substring(colon + 1) : label;
        if (SENSITIVE_COMMANDS.contains(baseLabel)) return;
        // A null config is treated as an empty ignore list. Ignored labels are compared against
        // the base label without its namespace.
        final List<String> ignored = plugin.getConfig() == null
                ? List.of() : plugin.getConfig().getStringList("moderation.commandspy.ignored-commands");
        for (String entry : ignored) {
            if (entry != null && entry.equalsIgnoreCase(baseLabel)) return;
        }
        UUID actorId = actor.getUniqueId();
        // The player name is filled once, before the loop, and is shared by all observers.
        String template = plugin.getMessageManager().resolve(Messages.COMMANDSPY_FORMAT, "{player}", actor.getName());
        final FormattedText literalCmd = UntrustedText.parse(raw, UntrustedText.Allow.NONE);
        // Observers need the command-spy permission as well as a matching spy choice, and they
        // must be able to see the actor by name. The actor never sees their own command.
        for (Player observer : plugin.getServer().getOnlinePlayers()) {
            if (observer.getUniqueId().equals(actorId)) continue;
            if (!observer.hasPermission(PERM_COMMANDSPY) || !isSpyingCommands(observer.getUniqueId(), actorId)) continue;
            if (!PlayerNameVisibility.canSee(observer, actor)) continue;
            // The command is inserted as literal text, so it cannot inject formatting or placeholders.
            TextSender.sendLiteral(observer, UntrustedText.insert(template.replace("{command}", "{message}"), literalCmd));
        }
    }

    /**
     * Drops the leaving player's own settings and also removes them as a target from every other
     * observer's sets, so stale UUIDs do not linger.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        globalCommandSpy.remove(id);
        localSpyOff.remove(id);
        messageTargets.remove(id);
        localTargets.remove(id);
        commandTargets.remove(id);
        messageTargets.values().forEach(s -> s.remove(id));
        localTargets.values().forEach(s -> s.remove(id));
        commandTargets.values().forEach(s -> s.remove(id));
    }

    /**
     * Returns false when there is no module manager, no enabled preferences module, or no
     * effective preferences for the observer.
     */
    private boolean isGlobalSocialSpy(UUID observer) {
        if (plugin.getModuleManager() == null) return false;
        if (!(plugin.getModuleManager().getModule("preferences") instanceof PreferencesModule prefs) || !prefs.isEnabled()) return false;
        return prefs.effective(observer).map(EffectivePreferences::socialSpy).orElse(false);
    }

    /**
     * Does nothing silently when the preferences module is missing or disabled; otherwise it
     * records the change through the preferences session.
     */
    private void toggleGlobalSocialSpy(Player observer, boolean enabled) {
        if (plugin.getModuleManager() == null) return;
        if (!(plugin.getModuleManager().getModule("preferences") instanceof PreferencesModule prefs) || !prefs.isEnabled()) return;
        prefs.sessions().change(observer.getUniqueId(), PreferenceChange.set(PreferenceKey.SOCIAL_SPY, enabled));
    }

    private static boolean containsTarget(Map<UUID, Set<UUID>> map, UUID observer, UUID target) {
        Set<UUID> set = map.get(observer);
        return set != null && set.contains(target);
    }

    /**
     * computeIfAbsent creates the observer's set on first use. A failed add means the target was
     * present, so it is removed instead, which makes this a flip.
     */
    private static void toggleSet(Map<UUID, Set<UUID>> map, UUID observer, UUID target) {
        Set<UUID> set = map.computeIfAbsent(observer, ignored -> ConcurrentHashMap.newKeySet());
        if (!set.add(target)) set.remove(target);
    }
}
