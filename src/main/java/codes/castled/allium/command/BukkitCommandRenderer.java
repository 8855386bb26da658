/*
 * Connects one spec-driven command handler to Bukkit's command execution and Tab completion. On
 * execution it checks the family policy and the base permission first. It then rewrites fixed-mode
 * alias labels (gamemode, speed, the two pay toggles, weather) by prepending a mode token to the
 * arguments, and hands the result to the handler inside a BukkitCommandContext. Tab completion
 * walks an ordered chain of special cases and returns the first one that applies. These cover
 * handler-specific completers, item names, selectors, coordinates, allium subcommands, channel and
 * nick, and enchantments. Anything left falls through to the spec's own completer, backed by a
 * context that pulls names from the enabled modules. The only shared state is the three fields set
 * at construction.
 */
package codes.castled.allium.command;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.creative.CreativeManageCommand;
import codes.castled.allium.command.essentials.ClearInventoryCommand;
import codes.castled.allium.command.essentials.RecipeCommand;
import codes.castled.allium.command.essentials.UnlimitedCommand;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.command.spec.CommandCompletionContext;
import codes.castled.allium.command.spec.CommandFamilyPolicy;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CommandUsage;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.command.teleport.RtpCommand;
import codes.castled.allium.module.ChatModule;
import codes.castled.allium.module.CreativeModule;
import codes.castled.allium.module.HideModule;
import codes.castled.allium.module.ItemsModule;
import codes.castled.allium.module.KitsModule;
import codes.castled.allium.module.MailModule;
import codes.castled.allium.module.ModerationModule;
import codes.castled.allium.module.TravelModule;
import codes.castled.allium.naming.PlayerNameService;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.teleport.CoordinateArgs;
import codes.castled.allium.teleport.TeleportTargets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Stream;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One renderer wraps exactly one handler; the spec is always read from that handler, so the
 * renderer has no spec of its own to keep in sync.
 */
public final class BukkitCommandRenderer implements CommandExecutor, TabCompleter {

    /**
     * Source of the message manager, module manager, player-name service and server used by both
     * execution and completion.
     */
    private final PluginStart plugin;
    /**
     * Queried with both the canonical command name and the typed label, so a command can be
     * switched off as a whole or through one alias only.
     */
    private final CommandFamilyPolicy policy;
    private final SpecCommandHandler handler;

    public BukkitCommandRenderer(
            final PluginStart plugin,
            final CommandFamilyPolicy policy,
            final SpecCommandHandler handler
    ) {
        // Rejecting nulls here makes a misconfigured registration fail when it is built rather
        // than on the first command or Tab press.
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.policy = Objects.requireNonNull(policy, "policy");
        this.handler = Objects.requireNonNull(handler, "handler");
    }

    public CommandSpec spec() {
        return this.handler.spec();
    }

    public SpecCommandHandler handler() {
        return this.handler;
    }

    @Override
    public boolean onCommand(
            @NotNull final CommandSender sender,
            @NotNull final Command command,
            @NotNull final String label,
            @NotNull String[] args
    ) {
        final CommandSpec spec = this.handler.spec();
        // Either match disables the command, so disabling an alias name blocks only that label
        // while the canonical command keeps working. Returning true stops Bukkit from printing its
        // own usage text after the disabled message.
        if (this.policy.isDisabled(spec.canonicalName()) || this.policy.isDisabled(label)) {
            this.plugin.getMessageManager().sendByKey(sender, spec.messageKeys().moduleDisabledKey());
            return true;
        }

        // A null or empty base permission means the command has no gate at all; only a non-empty
        // node is checked.
        final String basePerm = spec.basePermission();
        if (basePerm != null && !basePerm.isEmpty() && !sender.hasPermission(basePerm)) {
            this.plugin.getMessageManager().sendByKey(
                    sender,
                    spec.messageKeys().noPermissionKey(),
                    "{cmd}",
                    spec.canonicalName()
            );
            return true;
        }

        // gamemodeAlias yields the mode a label stands for, or null when the label is not a
        // fixed-mode alias. Only the gamemode spec is checked, so the same label under another
        // spec is never rewritten.
        final String fixedMode = spec.canonicalName().equals("gamemode")
                ? CoreCommandSpecs.gamemodeAlias(label)
                : null;
        // A toggle label with any argument gets the usage card with its single form. A bare toggle
        // continues below and becomes the single argument "toggle".
        if ("toggle".equals(fixedMode) && args.length != 0) {
            // The toggle alias accepts no arguments.
            CommandUsageCard.sendInvalid(this.plugin, sender, spec, label,
                    java.util.List.of(CommandUsage.of("", "Cycles your gamemode")));
            return true;
        }
        // A fixed mode alias allows zero or one argument. With mode token m, an args array of
        // ["Steve"] becomes [m, "Steve"] and an empty one becomes [m], so the handler sees the
        // same shape as the full command.
        if (fixedMode != null) {
            // A fixed mode alias takes at most a player argument.
            if (args.length > 1) {
                // The title-cased mode is only used in the usage descriptions; the token actually
                // prepended at the expansion below stays as returned by gamemodeAlias.
                final String mode = UtilitySupport.titleCase(fixedMode);
                CommandUsageCard.sendInvalid(this.plugin, sender, spec, label, java.util.List.of(
                        CommandUsage.of("", "Switches you to " + mode),
                        CommandUsage.of("<player>", "Switches another player to " + mode,
                                spec.othersPermission())
                ));
                return true;
            }
            args = withMode(fixedMode, args);
        }
        // Each remaining alias family is checked only under its own canonical name, so at most one
        // of these expansions can fire for a given spec.
        final String fixedSpeed = spec.canonicalName().equals("speed")
                ? CoreCommandSpecs.speedAlias(label)
                : null;
        if (fixedSpeed != null) {
            // Speed aliases behave like `/speed <type>`.
            args = withMode(fixedSpeed, args);
        }
        final String fixedPayToggle = spec.canonicalName().equals("paytoggle")
                ? CoreCommandSpecs.payToggleAlias(label)
                : null;
        if (fixedPayToggle != null) {
            args = withMode(fixedPayToggle, args);
        }
        final String fixedPayConfirm = spec.canonicalName().equals("payconfirmtoggle")
                ? CoreCommandSpecs.payConfirmAlias(label)
                : null;
        if (fixedPayConfirm != null) {
            args = withMode(fixedPayConfirm, args);
        }
        final String fixedWeather = spec.canonicalName().equals("weather")
                ? weatherAlias(label)
                : null;
        if (fixedWeather != null) {
            args = withMode(fixedWeather, args);
        }

        // The context carries the possibly expanded args, while the label is passed through
        // unchanged as typed.
        final BukkitCommandContext context = new BukkitCommandContext(
                this.plugin,
                spec,
                sender,
                label,
                args
        );
        // Always returns true once the handler has run, so Bukkit never shows the plugin.yml usage
        // line; the handler is responsible for reporting bad input itself.
        this.handler.execute(context);
        return true;
    }

    /** Prepends a mode token to the args - the alias expands to {@code /<cmd> <mode> ...}. */
    private static String[] withMode(final String mode, final String[] args) {
        // The new array is one longer than the input. For mode "storm" and args ["100"], the
        // result is ["storm", "100"]. A zero-length args array copies nothing and yields
        // ["storm"].
        final String[] expanded = new String[args.length + 1];
        expanded[0] = mode;
        System.arraycopy(args, 0, expanded, 1, args.length);
        return expanded;
    }

    /** Maps a weather-alias label to its mode, or null when the label is not an alias. */
    private static String weatherAlias(final String label) {
        if (label == null) {
            return null;
        }
        // lastIndexOf returns -1 when there is no colon, so substring(0) keeps the whole label. A
        // namespaced label such as "allium:Rain" is reduced to "rain" and maps to "storm".
        final String bare = label.substring(label.lastIndexOf(':') + 1).toLowerCase(Locale.ROOT);
        return switch (bare) {
            case "sun", "sky" -> "sun";
            case "rain", "storm" -> "storm";
            default -> null;
        };
    }

    @Override
    @Nullable
    public List<String> onTabComplete(
            @NotNull final CommandSender sender,
            @NotNull final Command command,
            @NotNull final String alias,
            @NotNull final String[] args
    ) {
        final CommandSpec spec = this.handler.spec();
        // Returns an empty list rather than null, because null would let Bukkit fall back to its
        // default player-name suggestions for a disabled command.
        if (this.policy.isDisabled(spec.canonicalName()) || this.policy.isDisabled(alias)) {
            return List.of();
        }

        // Requires both the exact spec instance and the handler type before delegating, so another
        // spec served by a ClearInventoryCommand falls through.
        if (spec == CoreCommandSpecs.CLEARINVENTORY && this.handler instanceof ClearInventoryCommand clear) {
            return clear.complete(sender, args);
        }

        // Item names after the recipient slot of /give, or the first slot of /i.
        final boolean itemArg = (spec.canonicalName().equals("give") && args.length == 2)
                || (spec.canonicalName().equals("i") && args.length == 1);
        // Needs the give permission plus an enabled items module, and completes only the token
        // being typed. For /give Steve dia, args has length 2 and "dia" is the prefix.
        if (itemArg && sender.hasPermission("allium.give")
                && this.plugin.getModuleManager().getModule("items") instanceof ItemsModule items
                && items.isEnabled()) {
            return items.complete(args[args.length - 1]);
        }

        // Destination selector tokens - offered only to senders already entitled to tp.
        if (java.util.Set.of("tp", "tpo", "tphere", "there").contains(spec.canonicalName())
                && args.length > 0 && args[args.length - 1].startsWith("@")) {
            if (!sender.hasPermission(spec.basePermission())) {
                return List.of();
            }
            final String prefix = args[args.length - 1];
            // When selectors are not allowed for this sender, tp and tpo still offer "@s" if it
            // matches the prefix, for example "@" or "@s". tphere and there get nothing.
            if (!TeleportTargets.selectors(sender)) {
                return (spec.canonicalName().equals("tp") || spec.canonicalName().equals("tpo"))
                        && "@s".startsWith(prefix) ? List.of("@s") : List.of();
            }
            // The prefix filter runs first, then "@a" and "@e" are removed unless the sender holds
            // admin or the matching selector node. The stream order fixes the suggestion order.
            return java.util.stream.Stream.of("@p", "@r", "@a", "@s", "@e")
                    .filter(v -> v.startsWith(prefix))
                    .filter(v -> !v.equals("@a") || sender.hasPermission("allium.admin")
                            || sender.hasPermission("allium.command.selector.all"))
                    .filter(v -> !v.equals("@e") || sender.hasPermission("allium.admin")
                            || sender.hasPermission("allium.command.selector.entities"))
                    .toList();
        }

        // From here, the first handler type that matches takes over completion entirely. Moving a
        // check changes which completer wins for handlers that could match more than one case.
        if (spec.canonicalName().equals("help") && this.handler instanceof HelpCommand help) {
            return help.complete(sender, args);
        }
        if (this.handler instanceof codes.castled.allium.command.essentials.TextFileCommand textFile) {
            return textFile.complete(sender, args);
        }
        if (this.handler instanceof codes.castled.allium.command.essentials.InformCommand inform) {
            return inform.complete(sender, args);
        }
        if (this.handler instanceof codes.castled.allium.command.tools.UnrestrainCommand unrestrain) {
            return unrestrain.complete(sender, args);
        }
        if (this.handler instanceof codes.castled.allium.command.essentials.BroadcastCommand broadcast) {
            return broadcast.complete(sender, args);
        }
        if (this.handler instanceof codes.castled.allium.command.essentials.BlockToolCommand blockTool) {
            return blockTool.complete(sender, args);
        }
        if (this.handler instanceof codes.castled.allium.command.essentials.RemoveCommand remove) {
            return remove.complete(sender, args);
        }
        if (this.handler instanceof codes.castled.allium.command.essentials.CondenseCommand condense) {
            return condense.complete(sender, args);
        }
        // UnlimitedCommand is consulted only for the first argument; later positions fall through
        // to the generic spec completion at the end.
        if (args.length == 1 && this.handler instanceof UnlimitedCommand unlimited) {
            return unlimited.complete(sender, args);
        }
        if (this.handler instanceof codes.castled.allium.command.essentials.SpawnMobCommand spawnMob) {
            return spawnMob.complete(sender, args);
        }
        if (this.handler instanceof codes.castled.allium.command.essentials.GlowCommand glowCommand) {
            return glowCommand.complete(sender, args);
        }
        if (this.handler instanceof RtpCommand rtpCommand) {
            return rtpCommand.complete(sender, args);
        }
        if (this.handler instanceof codes.castled.allium.command.teleport.SetTprCommand setTpr) {
            return setTpr.complete(sender, args);
        }
        if (this.handler instanceof codes.castled.allium.command.worth.SellCommand sellCommand) {
            return sellCommand.complete(sender, args);
        }
        if (this.handler instanceof codes.castled.allium.command.worth.WorthCommand worthCommand) {
            return worthCommand.complete(sender, args);
        }
        if (this.handler instanceof codes.castled.allium.command.worth.SetWorthCommand setWorth) {
            return setWorth.complete(sender, args);
        }
        if (this.handler instanceof codes.castled.allium.command.tools.VoucherCommand voucher) {
            // The voucher completer also receives the alias, unlike most delegates here, so its
            // suggestions can depend on the label typed.
            return voucher.complete(sender, alias, args);
        }
        if (this.handler instanceof RecipeCommand recipe) {
            return recipe.complete(sender, args);
        }
        if (this.handler instanceof codes.castled.allium.command.essentials.PotionCommand potion) {
            return potion.complete(sender, args);
        }
        if (this.handler instanceof codes.castled.allium.command.essentials.FireworkCommand firework) {
            return firework.complete(sender, args);
        }
        if (this.handler instanceof codes.castled.allium.command.essentials.PlayerTimeCommand ptime) {
            return ptime.complete(sender, args);
        }
        if (this.handler instanceof codes.castled.allium.command.essentials.PlayerWeatherCommand pweather) {
            return pweather.complete(sender, args);
        }
        if (this.handler instanceof codes.castled.allium.command.moderation.ReportCommand report) {
            return report.complete(sender, args);
        }
        if (this.handler instanceof codes.castled.allium.command.explosion.FireballCommand fireball) {
            return fireball.complete(sender, args);
        }
        if (this.handler instanceof codes.castled.allium.command.explosion.NukeCommand nuke) {
            return nuke.complete(sender, args);
        }
        if (this.handler instanceof codes.castled.allium.command.explosion.ExplodeCommand explode) {
            return explode.complete(sender, args);
        }
        if (this.handler instanceof codes.castled.allium.command.tools.PowerToolCommand powerToolCommand) {
            // Like the voucher completer, the power tool completer is passed the alias as well as
            // the args.
            return powerToolCommand.complete(sender, alias, args);
        }
        if (this.handler instanceof CreativeManageCommand creativeManage) {
            return creativeManage.complete(sender, args);
        }

        // Coordinate completion: after `tp <x> ...` or `tppos ...` offer ~ for the coordinate
        // slots, then the loaded world names.
        final boolean tpSelfPosition = (spec.canonicalName().equals("tp")
                || spec.canonicalName().equals("tpo"))
                && args.length >= 2 && CoordinateArgs.isCoordinate(args[0]);
        // The position starts at args[0] for tp to a location, or at args[1] when args[0] names
        // the player to move. Each case needs at least one argument after the first coordinate
        // before it applies.
        final boolean tpTargetPosition = (spec.canonicalName().equals("tp")
                || spec.canonicalName().equals("tpo"))
                && args.length >= 3 && CoordinateArgs.isCoordinate(args[1]);
        // tppos always takes this path, even with no arguments. tp and tpo take it only once a
        // coordinate has been typed in one of the positions above.
        if (tpSelfPosition || tpTargetPosition || spec.canonicalName().equals("tppos")) {
            if (spec.canonicalName().equals("tp") && !sender.hasPermission("allium.tp.position")) {
                return List.of();
            }
            if (spec.canonicalName().equals("tpo") && !sender.hasPermission("allium.tpo")) {
                return List.of();
            }
            if (spec.canonicalName().equals("tppos") && !sender.hasPermission("allium.tppos")) {
                return List.of();
            }
            // The offset skips the leading target name. For /tp Steve 10 ~, args is ["Steve",
            // "10", "~"], offset is 1 and index is 1, so "~" is offered.
            final int offset = tpTargetPosition ? 1 : 0;
            final int index = args.length - 1 - offset;
            final String prefix = args.length == 0 ? "" : args[args.length - 1];
            // Indexes 0 to 4 are the five coordinate slots and offer only "~" when it matches the
            // prefix. An empty prefix matches, because every string starts with "".
            if (index < 5) {
                return "~".startsWith(prefix) ? List.of("~") : List.of();
            }
            // The sixth slot lists loaded world names, matched case-insensitively, sorted and
            // capped at 50. Example: /tppos 1 2 3 0 0 w has six args, so index is 5. Anything past
            // it gets no suggestions.
            if (index == 5) {
                return plugin.getServer().getWorlds().stream()
                        .map(org.bukkit.generator.WorldInfo::getName)
                        .filter(n -> CoordinateArgs.startsWithIgnoreCase(n, prefix))
                        .sorted()
                        .limit(50)
                        .toList();
            }
            return List.of();
        }

        // Requires at least two args, so the subcommand word itself is completed by the spec.
        // Dropping the first token turns ["creativemanager", "list"] into ["list"] for the
        // creative manager's own completer.
        if (spec.canonicalName().equals("allium")
                && args.length >= 2
                && args[0].equalsIgnoreCase("creativemanager")) {
            // Map `/allium creativemanager <args...>` to `/creativemanager <args...>` for
            // tab completion.
            if (this.plugin.getModuleManager().getModule("creative") instanceof CreativeModule creative
                    && creative.isEnabled()
                    && creative.manageCommand() != null) {
                return creative.manageCommand().complete(sender, java.util.Arrays.copyOfRange(args, 1, args.length));
            }
            return List.of();
        }

        // Both "addon" and "addons" route to the allium handler's addon completer, again without
        // the subcommand word.
        if (spec.canonicalName().equals("allium")
                && args.length >= 2
                && (args[0].equalsIgnoreCase("addon") || args[0].equalsIgnoreCase("addons"))
                && this.handler instanceof AlliumCommand alliumCommand) {
            return alliumCommand.completeAddon(sender, java.util.Arrays.copyOfRange(args, 1, args.length));
        }

        if (spec.canonicalName().equals("allium")
                && args.length >= 2
                && args[0].equalsIgnoreCase("hide")) {
            // Forwards the args after "hide" to the hide module's completer. A missing or disabled
            // module yields an empty list instead of falling through.
            if (this.plugin.getModuleManager().getModule("hide") instanceof HideModule hide
                    && hide.isEnabled()) {
                return hide.hide().complete(sender, java.util.Arrays.copyOfRange(args, 1, args.length));
            }
            return List.of();
        }

        // /channel completes join/leave, then the channel name, then read/write;
        // /nick completes player names for senders allowed to nick others.
        if ((spec.canonicalName().equals("channel") || spec.canonicalName().equals("nick"))
                && this.plugin.getModuleManager() != null) {
            // The base permission is checked before either branch, so a sender without it gets no
            // channel or nick suggestions at all.
            if (!sender.hasPermission(spec.basePermission())) {
                return List.of();
            }
            // The channel branch needs a player sender, an enabled chat module and a label that is
            // exactly "channel" after any namespace. If any of these fails, completion falls
            // through to the later generic path.
            if (spec.canonicalName().equals("channel")
                    && sender instanceof org.bukkit.entity.Player p
                    && alias.substring(alias.lastIndexOf(':') + 1).equals("channel")
                    && this.plugin.getModuleManager().getModule("chat") instanceof ChatModule module
                    && module.isEnabled()) {
                // With zero or one arg, join and leave are offered; startsWith is case-sensitive,
                // so "J" matches neither.
                if (args.length <= 1) {
                    return Stream.of("join", "leave")
                            .filter(v -> args.length == 0 || v.startsWith(args[0]))
                            .toList();
                }
                if (args.length == 2) {
                    // The second slot is the channel name, completed by the chat service for this
                    // player.
                    return module.chat().complete(p, args[1]);
                }
                // The third slot offers read or write; a fourth or later slot gets nothing.
                if (args.length == 3) {
                    return Stream.of("read", "write")
                            .filter(v -> v.startsWith(args[2]))
                            .toList();
                }
                return List.of();
            }
            // Player names are offered only for the first slot and only to senders allowed to nick
            // others, capped at 64. A missing name service yields an empty list.
            if (spec.canonicalName().equals("nick") && args.length == 1
                    && sender.hasPermission("allium.nick.others")) {
                final PlayerNameService names = this.plugin.getPlayerNames();
                return names == null ? List.of() : names.complete(sender, args[0], 64);
            }
        }

        if (spec.canonicalName().equals("enchant") && sender.hasPermission("allium.enchant")) {
            // The target defaults to the sender when the sender is a player. For the console it
            // stays null, so no held item is known.
            org.bukkit.entity.Player target = sender instanceof org.bukkit.entity.Player p ? p : null;
            final String prefix = args.length == 0 ? "" : args[args.length - 1];
            boolean nameArg = args.length <= 1;
            // With two args and the others permission, an exact, visible player name in args[0]
            // retargets completion to that player's held item, and the second token is completed
            // as an enchantment name. A name that does not resolve leaves nameArg false, so
            // completion falls through.
            if (args.length == 2 && sender.hasPermission("allium.enchant.others")) {
                final org.bukkit.entity.Player named = this.plugin.getServer().getPlayerExact(args[0]);
                if (named != null && PlayerNameVisibility.canSee(sender, named)) {
                    target = named;
                    nameArg = true;
                }
            }
            if (nameArg) {
                final org.bukkit.inventory.ItemStack item = target == null
                        ? null : target.getInventory().getItemInMainHand();
                // Books report stored enchantments and other items report applied ones. With no
                // target, no item or no meta, the existing set is empty.
                final java.util.Set<org.bukkit.enchantments.Enchantment> existing = item == null || item.getItemMeta() == null
                        ? java.util.Set.of()
                        : (item.getItemMeta() instanceof org.bukkit.inventory.meta.EnchantmentStorageMeta book
                        ? book.getStoredEnchants().keySet()
                        : item.getItemMeta().getEnchants().keySet());
                return codes.castled.allium.item.library.EnchantCompletions.names(item, prefix, existing);
            }
        }

        if (java.util.Set.of("tp", "tphere", "there").contains(spec.canonicalName())
                && sender.hasPermission(spec.basePermission()) && TeleportTargets.selectors(sender)
                && args.length > 0 && args[args.length - 1].startsWith("@")) {
            return java.util.stream.Stream.of("@p", "@r", "@s", "@a", "@e")
                    .filter(v -> v.startsWith(args[args.length - 1]))
                    .filter(v -> !v.equals("@a") || (sender.hasPermission("allium.command.selector.all")
                            || sender.hasPermission("allium.admin")))
                    .filter(v -> !v.equals("@e") || (sender.hasPermission("allium.command.selector.entities")
                            || sender.hasPermission("allium.admin")))
                    .toList();
        }

        // Built only when no earlier case returned. Each name source returns an empty list when
        // the sender is not a player where one is needed, or when the module is missing or
        // disabled.
        final CommandCompletionContext completionContext
                = new CommandCompletionContext() {
            @Override
            public List<String> travelNames(final boolean warps, final String prefix) {
                if (!(sender instanceof Player player)
                        || BukkitCommandRenderer.this.plugin.getModuleManager() == null
                        || !(BukkitCommandRenderer.this.plugin.getModuleManager().getModule("travel")
                        instanceof TravelModule module) || !module.isEnabled()) {
                    return List.of();
                }
                // Home completion also receives the canonical command name, so one home lookup can
                // serve several home-related commands.
                return warps
                        ? module.travel().completeWarps(player, prefix)
                        : module.travel().completeHomes(player, prefix, spec.canonicalName());
            }

            @Override
            public List<String> kitNames(final boolean allAdminKits, final String prefix) {
                if (BukkitCommandRenderer.this.plugin.getModuleManager() == null
                        || !(BukkitCommandRenderer.this.plugin.getModuleManager().getModule("kits")
                        instanceof KitsModule module) || !module.isEnabled()
                        || module.kits() == null) {
                    return List.of();
                }
                return module.kits().completeKits(sender, allAdminKits, prefix);
            }

            @Override
            public List<String> jailNames(final String prefix) {
                if (BukkitCommandRenderer.this.plugin.getModuleManager() == null
                        || !(BukkitCommandRenderer.this.plugin.getModuleManager().getModule("moderation")
                        instanceof ModerationModule module) || !module.isEnabled()
                        || module.discipline() == null) {
                    return List.of();
                }
                return module.discipline().completeJails(prefix);
            }

            @Override
            public boolean hasPermission(final String permissionNode) {
                // A null or empty node counts as granted, matching how onCommand treats an empty
                // base permission.
                return permissionNode == null || permissionNode.isEmpty()
                        || sender.hasPermission(permissionNode);
            }

            @Override
            public List<String> visibleOnlinePlayers() {
                return collectVisibleOnlinePlayers(BukkitCommandRenderer.this.plugin.getServer(), sender);
            }

            @Override
            public List<String> knownPlayers(final String prefix) {
                // Without a name service, fall back to the visible online players; both paths cap at 50.
                final var names = BukkitCommandRenderer.this.plugin.getPlayerNames();
                // The fallback filters visible online names by a case-insensitive prefix. "st"
                // matches "Steve", and the result is capped at 50 to match the name service call.
                return names == null
                        ? collectVisibleOnlinePlayers(BukkitCommandRenderer.this.plugin.getServer(), sender)
                                .stream()
                                .filter(name -> name.toLowerCase(java.util.Locale.ROOT)
                                        .startsWith(prefix.toLowerCase(java.util.Locale.ROOT)))
                                .limit(50)
                                .toList()
                        : names.complete(sender, prefix, 50);
            }

            @Override
            public List<String> mailIds(final boolean claimableOnly) {
                if (!(sender instanceof Player player)
                        || BukkitCommandRenderer.this.plugin.getModuleManager() == null
                        || !(BukkitCommandRenderer.this.plugin.getModuleManager().getModule("mail")
                        instanceof MailModule mail) || !mail.isEnabled()
                        || mail.mail() == null) {
                    return List.of();
                }
                return mail.mail().completeMailbox(player, claimableOnly);
            }
        };
        // These are the same alias lookups as in onCommand, but using the alias Bukkit passes for
        // completion.
        final String fixedMode = spec.canonicalName().equals("gamemode")
                ? CoreCommandSpecs.gamemodeAlias(alias)
                : null;
        final String fixedSpeed = spec.canonicalName().equals("speed")
                ? CoreCommandSpecs.speedAlias(alias)
                : null;
        final String fixedPayToggle = spec.canonicalName().equals("paytoggle")
                ? CoreCommandSpecs.payToggleAlias(alias) : null;
        final String fixedPayConfirm = spec.canonicalName().equals("payconfirmtoggle")
                ? CoreCommandSpecs.payConfirmAlias(alias) : null;
        // The toggle alias accepts no args, so it shows no suggestions.
        if ("toggle".equals(fixedMode)) {
            return java.util.List.of();
        }
        final String fixedWeather = spec.canonicalName().equals("weather")
                ? weatherAlias(alias)
                : null;
        String[] effectiveArgs = args;
        // Only the first non-null token is prepended. Because each lookup is tied to a different
        // canonical name, at most one can be non-null for a given spec.
        if (fixedMode != null) {
            effectiveArgs = withMode(fixedMode, effectiveArgs);
        } else if (fixedSpeed != null) {
            effectiveArgs = withMode(fixedSpeed, effectiveArgs);
        } else if (fixedPayToggle != null) {
            effectiveArgs = withMode(fixedPayToggle, effectiveArgs);
        } else if (fixedPayConfirm != null) {
            effectiveArgs = withMode(fixedPayConfirm, effectiveArgs);
        } else if (fixedWeather != null) {
            effectiveArgs = withMode(fixedWeather, effectiveArgs);
        }
        // The spec completes against the expanded args. A weather alias with args [""] completes
        // ["storm", ""], so the spec sees its second slot.
        List<String> out = spec.complete(completionContext, effectiveArgs);
        // The list is copied before adding "~" so the extra entry can be appended whatever list
        // the spec returned. This covers tp's first argument for senders allowed to teleport to a
        // position.
        if (spec.canonicalName().equals("tp") && args.length == 1
                && "~".startsWith(args[0])
                && sender.hasPermission("allium.tp.position")) {
            out = new java.util.ArrayList<>(out);
            out.add("~");
        }
        return out;
    }

    /**
     * Returns the online player names visible to the sender for Tab completion. Vanished players
     * are filtered per-sender via {@link PlayerNameVisibility}. Sorted case-insensitively.
     */
    public static List<String> collectVisibleOnlinePlayers(
            final org.bukkit.Server server,
            final CommandSender sender
    ) {
        // A null server or null player collection yields an empty list instead of an exception.
        if (server == null || server.getOnlinePlayers() == null) {
            return List.of();
        }
        final List<String> names = new ArrayList<>();
        for (final org.bukkit.entity.Player online : server.getOnlinePlayers()) {
            // Null players, players hidden from this sender, and null or empty names are skipped
            // one by one, so a single bad entry does not drop the rest.
            if (online == null) {
                continue;
            }
            if (!PlayerNameVisibility.canSee(sender, online)) {
                continue;
            }
            final String name = online.getName();
            if (name == null || name.isEmpty()) {
                continue;
            }
            names.add(name);
        }
        // Sorting on the lower-cased name interleaves "alice" and "Bob" alphabetically rather than
        // placing all upper-case names first.
        names.sort(Comparator.comparing((String s) -> s.toLowerCase(java.util.Locale.ROOT)));
        // Returns an unmodifiable copy, so callers that need to add entries must copy it first.
        return List.copyOf(names);
    }
}
