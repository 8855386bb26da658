/*
 * Manages creative-mode flags through a menu list and through player and group subcommands that
 * open the flag editor or check, list, add or remove flags on a holder. run picks the subcommand,
 * holderCommand checks the argument count and flag, resolve turns a name into a CreativeHolder,
 * and act carries out the action. Reads and writes go through CreativeAccess callbacks. change
 * reads the current value first so that it skips writes that would change nothing. complete
 * supplies tab completion using the same argument positions.
 */
package codes.castled.allium.command.creative;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.creative.manage.CreativeAccess;
import codes.castled.allium.creative.manage.CreativeFlag;
import codes.castled.allium.creative.manage.CreativeHolder;
import codes.castled.allium.creative.manage.CreativeManageMenus;
import codes.castled.allium.creative.manage.FlagValue;
import codes.castled.allium.creative.manage.PermissionBackend;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class CreativeManageCommand implements SpecCommandHandler {
    /**
     * These actions are accepted after a holder name and are also offered as completions in the
     * third position.
     */
    private static final List<String> ACTIONS = List.of("edit", "list", "check", "add", "remove");
    private final PluginStart plugin;
    private final CreativeAccess access;
    private final CreativeManageMenus menus;

    public CreativeManageCommand(PluginStart plugin, CreativeAccess access, CreativeManageMenus menus) {
        this.plugin = plugin;
        this.access = access;
        this.menus = menus;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.CREATIVEMANAGER;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        run(context.sender(), context.args(), "/creativemanager", context::sendInvalidArgs);
    }

    /**
     * Public and parameterised by root label and usage reporter, so it can serve any command
     * label. The permission is checked before anything else, and no arguments means "gui".
     */
    public void run(CommandSender sender, String[] args, String root, Consumer<String> usage) {
        if (!sender.hasPermission("allium.gamemode.creative.manage")) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        String sub = args.length == 0 ? "gui" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
case "gui", "active" -> {
                // gui and active take no extra arguments. "active" opens the PLAYERS filter, gui
                // opens ALL, both at page 0.
                if (args.length > 1) { usage.accept(root + " " + sub); return; }
                if (!(sender instanceof Player viewer)) { send(sender, Messages.PLAYER_ONLY); return; }
                menus.openList(viewer, sub.equals("active") ? CreativeManageMenus.Filter.PLAYERS
                        : CreativeManageMenus.Filter.ALL, 0);
            }
            // The arguments after the subcommand are passed on, so "player Steve add <flag>"
            // becomes ["Steve", "add", "<flag>"].
            case "player", "group" -> holderCommand(sender, sub.equals("group"),
                    Arrays.copyOfRange(args, 1, args.length), root, usage);
            default -> usage.accept(root);
        }
    }

    /**
     * The arguments are holder, then an optional action that defaults to edit, then an optional
     * flag. edit and list allow at most two, add and remove need exactly three, and check allows
     * one to three. For example ["Steve", "add"] fails and prints "/creativemanager player
     * <player> add <flag>".
     */
    private void holderCommand(CommandSender sender, boolean group, String[] args, String root, Consumer<String> usage) {
        String form = root + " " + (group ? "group" : "player");
        if (args.length < 1 || args.length > 3) { usage.accept(form); return; }
        String action = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "edit";
        if (!ACTIONS.contains(action)) { usage.accept(form); return; }
        boolean fits;
        switch (action) {
            case "edit" -> fits = args.length <= 2;
            case "add", "remove" -> fits = args.length == 3;
            case "check" -> fits = true;
            // Only list reaches this branch, because ACTIONS was already checked.
            default -> fits = args.length <= 2;
        }
        if (!fits) {
            String syntax = switch (action) {
                case "edit" -> "[edit]";
                case "list" -> "list";
                case "check" -> "check [flag]";
                default -> action + " <flag>";
            };
            usage.accept(form + (group ? " <group> " : " <player> ") + syntax);
            return;
        }
        CreativeFlag flag = null;
        // A third argument is read as a flag for check, add or remove. An unknown key lists every
        // valid key.
        if (args.length == 3) {
            flag = CreativeFlag.byKey(args[2]);
            if (flag == null) {
                send(sender, Messages.CREATIVE_MANAGE_UNKNOWN_FLAG,
                        "{flag}", args[2], "{flags}", String.join(", ", CreativeFlag.keys()));
                return;
            }
        }
        // This check runs before the lookup, so a console edit request never starts a name-cache
        // lookup.
        if (action.equals("edit") && !(sender instanceof Player)) { send(sender, Messages.PLAYER_ONLY); return; }
        CreativeFlag chosen = flag;
        resolve(sender, group, args[0], holder -> act(sender, holder, action, chosen));
    }

    /**
     * Group names need a writable backend even for list and check, and the backend's group method
     * returns the canonical spelling. For players, an exact online match the sender can see is
     * used first; otherwise, including when an online player is hidden from the sender, the name
     * cache is asked. Its callback runs on the server thread, and an error or empty result gives
     * PLAYER_NOT_FOUND.
     */
    private void resolve(CommandSender sender, boolean group, String name, Consumer<CreativeHolder> then) {
        if (group) {
            PermissionBackend backend = access.backend();
            if (!backend.canWrite()) { send(sender, Messages.CREATIVE_MANAGE_UNAVAILABLE); return; }
            String canonical = backend.group(name);
            if (canonical == null) { send(sender, Messages.CREATIVE_MANAGE_UNKNOWN_GROUP, "{group}", name); return; }
            then.accept(CreativeHolder.group(canonical));
            return;
        }
        Player online = plugin.getServer().getPlayerExact(name);
        if (online != null && PlayerNameVisibility.canSeeTarget(sender, online)) {
            then.accept(CreativeHolder.player(online.getUniqueId(), online.getName()));
            return;
        }
        if (plugin.getPlayerNames() == null || !name.matches("[A-Za-z0-9_]{1,16}")) {
            send(sender, Messages.PLAYER_NOT_FOUND, "{player}", name);
            return;
        }
        plugin.getPlayerNames().resolve(name).whenComplete((found, error) ->
                plugin.getScheduler().runOnServer(() -> {
                    if (error != null || found == null || found.isEmpty()) {
                        send(sender, Messages.PLAYER_NOT_FOUND, "{player}", name);
                        return;
                    }
                    then.accept(CreativeHolder.player(found.get().uuid(), found.get().name()));
                }));
    }

    private void act(CommandSender sender, CreativeHolder holder, String action, CreativeFlag flag) {
        switch (action) {
case "edit" -> {
                // The viewer is checked again because resolve may finish after a cache lookup, by
                // which time the viewer may have left.
                if (sender instanceof Player viewer && viewer.isOnline()) {
                    menus.openFlags(viewer, holder, null, 0);
                }
            }
            case "check" -> access.read(holder, (values, error) -> {
                if (error != null) { failed(sender, holder, error); return; }
                // Prints the effective state of the chosen flag, or of every flag in enum order
                // when no flag was given.
                for (CreativeFlag each : flag == null ? List.of(CreativeFlag.values()) : List.of(flag)) {
                    send(sender, Messages.CREATIVE_MANAGE_CHECK,
                            "{flag}", each.key(), "{state}", values.get(each).describeEffective());
                }
            });
            case "list" -> access.read(holder, (values, error) -> {
                if (error != null) { failed(sender, holder, error); return; }
                List<String> shown = listed(values);
                String backend = access.backend().name();
                if (shown.isEmpty()) {
                    send(sender, Messages.CREATIVE_MANAGE_LIST_EMPTY,
                            "{holder}", holder.describe(), "{backend}", backend);
                } else {
                    send(sender, Messages.CREATIVE_MANAGE_LIST,
                            "{holder}", holder.describe(), "{backend}", backend,
                            "{flags}", String.join(", ", shown));
                }
            });
            case "add", "remove" -> change(sender, holder, flag, action.equals("add"));
            default -> {
            }
        }
    }

    /**
     * Expects an entry for every flag. When the set value is known, a flag is shown only if it is
     * explicitly set, and explicit false gets a "-" prefix. When it is unknown, a flag is shown
     * only if its effective value is true. So known false gives "-key", unknown with effective
     * true gives "key", and known unset is left out.
     */
    static List<String> listed(Map<CreativeFlag, FlagValue> values) {
        List<String> out = new ArrayList<>();
        for (CreativeFlag flag : CreativeFlag.values()) {
            FlagValue value = values.get(flag);
            if (value.setKnown() ? value.set() != null : Boolean.TRUE.equals(value.effective())) {
                out.add(value.setKnown() && Boolean.FALSE.equals(value.set()) ? "-" + flag.key() : flag.key());
            }
        }
        return out;
    }

    /**
     * Reads before writing. Adding a flag that is already explicitly true gives ALREADY, and
     * removing a flag known to be unset gives NOT_SET. If the set value is unknown, the write is
     * always attempted, and removing an explicit false clears it.
     */
    private void change(CommandSender sender, CreativeHolder holder, CreativeFlag flag, boolean give) {
        PermissionBackend backend = access.backend();
        if (!backend.canWrite()) { send(sender, Messages.CREATIVE_MANAGE_UNAVAILABLE); return; }
        access.read(holder, (values, error) -> {
            if (error != null) { failed(sender, holder, error); return; }
            FlagValue current = values.get(flag);
            if (current.setKnown() && give && Boolean.TRUE.equals(current.set())) {
                send(sender, Messages.CREATIVE_MANAGE_ALREADY,
                        "{holder}", holder.describe(), "{flag}", flag.key());
                return;
            }
            if (current.setKnown() && !give && current.set() == null) {
                send(sender, Messages.CREATIVE_MANAGE_NOT_SET,
                        "{holder}", holder.describe(), "{flag}", flag.key());
                return;
            }
            access.write(sender, holder, flag, give, failure -> {
                if (failure != null) failed(sender, holder, failure);
                else send(sender, give ? Messages.CREATIVE_MANAGE_ADDED : Messages.CREATIVE_MANAGE_REMOVED,
                        "{flag}", flag.key(), "{holder}", holder.describe());
            });
        });
    }

    private void failed(CommandSender sender, CreativeHolder holder, Throwable error) {
        // IllegalArgumentException means an unknown group only for group holders; for players it
        // falls through to the generic failure. A null message shows as "null".
        if (error instanceof IllegalArgumentException && holder.isGroup()) {
            send(sender, Messages.CREATIVE_MANAGE_UNKNOWN_GROUP, "{group}", holder.name());
        } else if (error instanceof UnsupportedOperationException) {
            send(sender, Messages.CREATIVE_MANAGE_UNAVAILABLE);
        } else {
            send(sender, Messages.CREATIVE_MANAGE_FAILED,
                    "{holder}", holder.describe(), "{reason}", String.valueOf(error.getMessage()));
        }
    }

    public List<String> complete(CommandSender sender, String[] args) {
        // Completion depends on position: subcommands first, then player names or backend groups,
        // then actions, then flag keys only after add, remove or check. Results are filtered by
        // case-insensitive prefix and capped at 64.
        if (!sender.hasPermission("allium.gamemode.creative.manage") || args.length == 0) return List.of();
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> values;
        if (args.length == 1) {
            values = List.of("gui", "active", "player", "group");
        } else {
            String sub = args[0].toLowerCase(Locale.ROOT);
            boolean holder = sub.equals("player") || sub.equals("group");
            if (!holder) return List.of();
            // Player names come back from the name cache as they are, without prefix filtering.
            if (args.length == 2 && !sub.equals("group")) return plugin.getPlayerNames() == null ? List.of()
                    : plugin.getPlayerNames().complete(sender, args[1], 50);
            if (args.length == 2) values = access.backend().groups();
            else if (args.length == 3) values = ACTIONS;
            else if (args.length == 4 && List.of("add", "remove", "check").contains(args[2].toLowerCase(Locale.ROOT))) values = CreativeFlag.keys();
            else return List.of();
        }
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix)).limit(64).toList();
    }

    private void send(CommandSender sender, Messages message, String... replacements) {
        plugin.getMessageManager().send(sender, message, replacements);
    }
}
