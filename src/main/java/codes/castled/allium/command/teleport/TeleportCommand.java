/*
 * Routes each teleport-family command, chosen by the spec's canonical name, to one of four paths:
 * coordinate teleports for the sender (position), coordinate teleports for a named or selected
 * target (positionForTarget), selector and companion handling (extended), or the plain name-based
 * branches in execute. The checks in execute run in a fixed order, so an earlier match wins; for
 * example "/tp 10 64 -3" reaches position before the "@" selector test is tried. Player names are
 * looked up through target, which sends the not-found message itself. Most paths end in a
 * TeleportService call, while extended moves non-player entities directly.
 */
package codes.castled.allium.command.teleport;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.MessagingService;
import codes.castled.allium.module.TeleportModule;
import codes.castled.allium.teleport.CompanionTeleports;
import codes.castled.allium.teleport.CoordinateArgs;
import codes.castled.allium.teleport.DestinationSafety;
import codes.castled.allium.teleport.RequestTracker;
import codes.castled.allium.teleport.TeleportService;
import codes.castled.allium.teleport.TeleportSettings;
import codes.castled.allium.teleport.TeleportTargets;
import codes.castled.allium.teleport.VerticalTeleports;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;

/** Handles the teleport command family. */
public final class TeleportCommand implements SpecCommandHandler {
    /**
     * Used for messages, the module manager, world lookup by name and the config fallback for
     * teleport settings.
     */
    private final PluginStart plugin;
    /**
     * Performs the actual moves, requests, toggles and lookups; this handler only parses arguments
     * and checks permissions.
     */
    private final TeleportService service;
    /**
     * Its canonical name selects the branch, so one handler instance serves whichever alias the
     * spec represents.
     */
    private final CommandSpec spec;

    /**
     * Stores the collaborators as given; nothing is validated here.
     */
    public TeleportCommand(PluginStart plugin, TeleportService service, CommandSpec spec) {
        this.plugin = plugin;
        this.service = service;
        this.spec = spec;
    }

    @Override public CommandSpec spec() { return spec; }

    @Override
    public void execute(final BukkitCommandContext context) {
        String[] args = context.args();
        String command = spec.canonicalName();
        CommandSender sender = context.sender();
        // tppos always takes the coordinate path; tp and tpo take it only when
        // CoordinateArgs.startsWithPosition accepts the full argument list, as in "/tp 10 64 -3".
        if (command.equals("tppos") || ((command.equals("tp") || command.equals("tpo")) && CoordinateArgs.startsWithPosition(Arrays.asList(args)))) {
            position(context);
            return;
        }
        // At least four arguments, with the position starting at the second one, means a target
        // followed by x y z, as in "/tp Steve 10 64 -3".
        if ((command.equals("tp") || command.equals("tpo")) && args.length >= 4 && CoordinateArgs.startsWithPosition(Arrays.asList(args).subList(1, args.length))) {
            positionForTarget(context);
            return;
        }
        // tphere, there, tppet and tpent always go to extended; tp goes there only when some
        // argument starts with "@", and tpo never does.
        if (Set.of("tp", "tphere", "there", "tppet", "tpent").contains(command) && (!command.equals("tp") || Arrays.stream(args).anyMatch(arg -> arg.startsWith("@")))) {
            extended(context);
            return;
        }
        if (command.equals("tptoggle") || command.equals("tpauto")) {
            // Accepts no arguments, "on" or "off", or "on|off <player>"; a lone player name
            // without a state is rejected.
            if (args.length > 2 || (args.length > 0 && !args[0].equalsIgnoreCase("on") && !args[0].equalsIgnoreCase("off"))) {
                context.sendInvalidArgs(spec.selfUsage());
                return;
            }
            // With two arguments the second names the target; otherwise the sender must be a
            // player.
            Player target = args.length == 2 ? target(sender, args[1]) : sender instanceof Player player ? player : null;
            if (target == null) {
                // A failed name lookup has already produced a not-found message from target, so
                // usage is only sent when a console sender gave no target.
                if (args.length < 2) context.sendInvalidArgs(spec.selfUsage());
                return;
            }
            // Null when no state was given, which leaves the choice to the service.
            Boolean enabled = args.length == 0 ? null : args[0].equalsIgnoreCase("on");
            if (command.equals("tpauto")) service.toggleAuto(sender, target, enabled);
            else service.toggle(sender, target, enabled);
            return;
        }
        if (command.equals("tpall") || command.equals("tpaall")) {
            // A console sender must name the destination, because there is no sender location to
            // gather players to.
            if (args.length > 1 || (args.length == 0 && !(sender instanceof Player))) {
                context.sendInvalidArgs(spec.selfUsage());
                return;
            }
            // The cast cannot fail, since zero arguments with a non-player sender was rejected
            // above.
            Player destination = args.length == 0 ? (Player) sender : target(sender, args[0]);
            if (destination != null) {
                if (command.equals("tpaall")) service.requestAll(sender, destination);
                else service.forceAll(sender, destination);
            }
            return;
        }
        if (command.equals("tp") || command.equals("tpo")) {
            // One argument moves the sender to the named player; two move the first named player
            // to the second.
            if (args.length < 1 || args.length > 2 || (args.length == 1 && !(sender instanceof Player))) {
                context.sendInvalidArgs(spec.selfUsage());
                return;
            }
            // Both lookups run even if the first fails, so two not-found messages can be sent.
            Player source = args.length == 1 ? (Player) sender : target(sender, args[0]);
            Player destination = target(sender, args[args.length - 1]);
            if (source != null && destination != null) {
                // Only tp checks allium.tp.others here; tpo passes straight to the service. The
                // comparison is by reference against the sender.
                if (command.equals("tp") && source != sender && !sender.hasPermission("allium.tp.others")) {
                    plugin.getMessageManager().send(sender, Messages.NO_PERMISSION);
                    return;
                }
                service.force(sender, source, destination, command);
            }
            return;
        }
        // Every command below acts on the sender, so a console sender is rejected once here.
        if (!(sender instanceof Player player)) {
            plugin.getMessageManager().send(sender, Messages.PLAYER_ONLY);
            return;
        }
        switch (command) {
            case "setspawn" -> {
                if (args.length > 1) {
                    context.sendInvalidArgs(spec.selfUsage());
                    return;
                }
                // With no argument setSpawn uses the player alone; one argument is passed through
                // as a name.
                if (args.length == 0) service.setSpawn(player);
                else service.setSpawn(player, args[0]);
            }
            case "tpoffline" -> {
                if (args.length != 1) { context.sendInvalidArgs(spec.selfUsage()); return; }
                service.offline(player, args[0]);
            }
            // tpa and tpahere send requests, tpa asking to go to the target and tpahere asking the
            // target to come here; tphere and tpohere force the target to the sender.
            case "tpa", "tpahere", "tphere", "tpohere" -> {
                if (args.length != 1) { context.sendInvalidArgs(spec.selfUsage()); return; }
                Player target = target(sender, args[0]);
                if (target == null) return;
                if (command.equals("tphere") || command.equals("tpohere")) {
                    service.force(sender, target, player, command);
                } else {
                    service.request(player, target, command.equals("tpa") ? RequestTracker.Kind.TO_TARGET : RequestTracker.Kind.HERE);
                }
            }
            case "tpaccept", "tpdeny" -> {
                if (args.length > 1) { context.sendInvalidArgs(spec.selfUsage()); return; }
                // Null means no specific requester was named, and the service picks which pending
                // request to act on.
                Player against = args.length == 0 ? null : target(sender, args[0]);
                // Stops when a given name was not found, so a failed lookup is never treated as
                // "no name".
                if (args.length > 0 && against == null) return;
                if (command.equals("tpaccept")) service.accept(player, against);
                else service.deny(player, against);
            }
            default -> {
                // Every remaining command takes no arguments.
                if (args.length != 0) { context.sendInvalidArgs(spec.selfUsage()); return; }
                switch (command) {
                    case "tpacancel" -> service.cancel(player);
                    case "back" -> service.back(player);
                    case "spawn" -> service.spawn(player);
                    case "jump" -> service.jump(player);
                    case "top", "bottom" -> {
                        // Empty means no suitable spot above or below was found, which gets its
                        // own message instead of a teleport.
                        Optional<Location> destination = command.equals("top") ? VerticalTeleports.top(player) : VerticalTeleports.bottom(player);
                        if (destination.isEmpty()) {
                            plugin.getMessageManager().send(player, command.equals("top") ? Messages.TELEPORT_TOP_NONE : Messages.TELEPORT_BOTTOM_NONE);
                            return;
                        }
                        service.teleport(player, destination.get(), command);
                    }
                    // Reached only for a canonical name that no branch above handles.
                    default -> throw new IllegalStateException(command);
                }
            }
        }
    }

    /**
     * Handles selector tp, tphere, there, tppet and tpent. Errors are raised as exceptions and
     * turned into messages by the catch blocks at the end.
     */
    private void extended(final BukkitCommandContext context) {
            final CommandSender actor = context.sender();
            final String command = spec.canonicalName();
            final String[] args = context.args();
            // Built fresh on each call from the plugin; it resolves names and "@" selectors into
            // entities.
            final TeleportTargets targets = new TeleportTargets(plugin);
            try {
                // The module manager may be null, and companions exist only when the "teleport"
                // module is a TeleportModule.
                final AbstractModule companionModule = plugin.getModuleManager() == null ? null : plugin.getModuleManager().getModule("teleport");
                final CompanionTeleports companions = companionModule instanceof TeleportModule module ? module.companions() : null;
                // tppet and tpent toggle the same companion setting, with the boolean telling pets
                // apart from other entities.
                if (command.equals("tppet") || command.equals("tpent")) {
                    if (args.length > 1) {
                        context.sendInvalidArgs(spec.selfUsage());
                        return;
                    }
                    if (companions == null) {
                        plugin.getMessageManager().send(actor, Messages.MODULE_DISABLED);
                        return;
                    }
                    final Player owner = args.length == 0
                            ? (actor instanceof Player player ? player : null)
                            : target(actor, args[0]);
                    // Null covers both a console sender with no argument and a failed lookup; in
                    // the second case target has already sent a not-found message as well.
                    if (owner == null) {
                        plugin.getMessageManager().send(actor, Messages.PLAYER_ONLY);
                        return;
                    }
                    companions.toggle(actor, owner, command.equals("tppet"));
                    return;
                }
                if (command.equals("tp")) {
                    if (args.length < 1 || args.length > 2 || (args.length == 1 && !(actor instanceof Player))) {
                        context.sendInvalidArgs(spec.selfUsage());
                        return;
                    }
                    // The last argument is the destination and must resolve to exactly one player,
                    // e.g. "@p", whereas "@a" on a full server fails.
                    final List<Entity> destinations = targets.resolve(actor, args[args.length - 1]);
                    if (destinations.size() != 1 || !(destinations.get(0) instanceof Player destination)) {
                        throw new IllegalArgumentException("The destination must resolve to one visible player.");
                    }
                    final List<Entity> moving = args.length == 1
                            ? List.of((Player) actor)
                            : targets.resolve(actor, args[0]);
                    // Sources must all be players, because each one is passed to service.force as
                    // a Player.
                    if (moving.stream().anyMatch(entity -> !(entity instanceof Player))) {
                        throw new IllegalArgumentException("/tp source selector must resolve to players.");
                    }
                    // The permission check runs after resolution; the SecurityException is caught
                    // below and shown as NO_PERMISSION.
                    if (moving.stream().anyMatch(entity -> entity != actor) && !actor.hasPermission("allium.tp.others")) {
                        throw new SecurityException("allium.tp.others");
                    }
                    for (final Entity entity : moving) {
                        service.force(actor, (Player) entity, destination, "tp");
                    }
                    return;
                }
                if (!(actor instanceof Player player)) {
                    plugin.getMessageManager().send(actor, Messages.PLAYER_ONLY);
                    return;
                }
                // For tphere the destination stays at the player's own location; there replaces it
                // with the sighted spot.
                Location destination = player.getLocation();
                if (command.equals("there")) {
                    // Traces up to 128 blocks, with fluids ignored, so the player can aim through
                    // water at the floor beneath.
                    final RayTraceResult hit = player.rayTraceBlocks(128, FluidCollisionMode.NEVER);
                    if (hit == null || hit.getHitBlock() == null) throw new IllegalArgumentException("No block in sight.");
                    // Takes the block next to the face that was hit (UP if no face is reported)
                    // and centres it; hitting the top of the block at (10, 63, -4) gives (10.5,
                    // 64, -3.5).
                    destination = hit.getHitBlock().getRelative(hit.getHitBlockFace() == null ? BlockFace.UP : hit.getHitBlockFace())
                            .getLocation().add(0.5, 0, 0.5);
                    // Keeps the player's facing, since the block location carries none.
                    destination.setYaw(player.getLocation().getYaw());
                    destination.setPitch(player.getLocation().getPitch());
                }
                if (args.length == 0) {
                    // With no arguments the player alone moves; when companions.move returns true,
                    // forceLocation is skipped.
                    if (companions != null && companions.move(player, destination)) return;
                    service.forceLocation(actor, player, destination, command);
                    return;
                }
                // Falls back to reading settings from the config when the service has none loaded.
                final TeleportSettings rules = service.settings() != null ? service.settings() : TeleportSettings.read(plugin.getConfig());
                final int limit = rules.tphereMaxEntities();
                final LinkedHashMap<UUID, Entity> selected = new LinkedHashMap<>();
                boolean destructiveSelector = false;
                for (final String argument : args) {
                    // Each argument is checked against the limit on its own, so a single oversized
                    // selector aborts before anything moves.
                    final TeleportTargets.Resolution resolution = targets.resolveDetailed(actor, argument, limit, player);
                    if (resolution.matchedCount() > limit) {
                        plugin.getMessageManager().send(actor, Messages.TELEPORT_ENTITY_LIMIT_EXCEEDED,
                                "{count}", Integer.toString(resolution.matchedCount()), "{limit}", Integer.toString(limit));
                        return;
                    }
                    // The entitySelector flag, or any non-player entity matched by a selector,
                    // marks the command as needing confirmation.
                    destructiveSelector = destructiveSelector || resolution.entitySelector();
                    for (final Entity entity : resolution.targets()) {
                        // The invoking player is never moved onto itself.
                        if (entity == player) continue;
                        // Keyed by UUID, so an entity matched by several arguments counts once and
                        // keeps its first position; "/tphere Alex @a", where @a includes Alex,
                        // yields one entry for Alex.
                        selected.put(entity.getUniqueId(), entity);
                        if (resolution.selector() && !(entity instanceof Player)) destructiveSelector = true;
                    }
                }
                // The combined limit catches arguments that passed one by one: with a limit of 10,
                // two arguments matching 6 distinct entities each give 12 and abort.
                if (selected.size() > limit) {
                    plugin.getMessageManager().send(actor, Messages.TELEPORT_ENTITY_LIMIT_EXCEEDED,
                            "{count}", Integer.toString(selected.size()), "{limit}", Integer.toString(limit));
                    return;
                }
                // Reported through the IllegalArgumentException handler as a selection message.
                if (selected.isEmpty()) throw new IllegalArgumentException("No visible targets found.");
                if (destructiveSelector && rules.selectorConfirmMillis() > 0) {
                    // Lowercased joined arguments form the signature, so a repeat that differs
                    // only in case matches the same confirmation.
                    final String signature = String.join(" ", args).toLowerCase(Locale.ROOT);
                    // When the service does not accept a confirmation for this player, command and
                    // signature, the prompt is sent and nothing moves.
                    if (!service.consumeSelectorConfirmation(player.getUniqueId(), command, signature)) {
                        final int count = selected.size();
                        final String label = count == 1 ? "entity" : "entities";
                        final String invoked = "/" + context.label() + " " + String.join(" ", args);
                        // Rounds milliseconds up to whole seconds with a minimum of 1: 2500 ms
                        // gives (2500 + 999) / 1000 = 3, and 1 ms gives 1.
                        final long seconds = Math.max(1, (rules.selectorConfirmMillis() + 999) / 1000);
                        plugin.getMessageManager().send(actor, Messages.TELEPORT_SELECTOR_CONFIRM,
                                "{count}", Integer.toString(count), "{label}", label,
                                "{command}", invoked, "{seconds}", Long.toString(seconds));
                        return;
                    }
                }
                // Resolved lazily once, at the first non-player entity, and then shared by all of
                // them. Players earlier in the loop have already been sent when resolution fails.
                Location guaranteedEntityDestination = null;
                int movedEntities = 0;
                for (final Entity entity : selected.values()) {
                    if (entity instanceof Player selectedPlayer) {
                        // tphere forces each player to the invoker through the service; there
                        // sends them to the sighted location.
                        if (command.equals("tphere")) service.force(actor, selectedPlayer, player, command);
                        else service.forceLocation(actor, selectedPlayer, destination, command);
                    } else {
                        if (guaranteedEntityDestination == null) {
                            final Optional<Location> resolvedEntityDestination = new DestinationSafety().resolve(destination, rules);
                            if (resolvedEntityDestination.isEmpty()) throw new IllegalArgumentException("No safe destination.");
                            guaranteedEntityDestination = resolvedEntityDestination.get();
                        }
                        // Counts only teleports that report success; players are not counted here.
                        if (entity.teleport(guaranteedEntityDestination)) movedEntities++;
                    }
                }
                // The summary is sent only when at least one non-player entity actually moved.
                if (movedEntities > 0) {
                    plugin.getMessageManager().send(actor, Messages.TELEPORT_ENTITIES_MOVED,
                            "{count}", Integer.toString(movedEntities), "{label}", movedEntities == 1 ? "entity" : "entities");
                }
            } catch (SecurityException denied) {
                // Raised by the tp permission check and possibly by target resolution.
                plugin.getMessageManager().send(actor, Messages.NO_PERMISSION);
            } catch (IllegalArgumentException invalid) {
                // The exception's text is shown to the sender, so the messages thrown above are
                // what users see.
                plugin.getMessageManager().send(actor, Messages.TELEPORT_SELECTION, "{message}", invalid.getMessage());
            }
    }

    /**
     * Moves the sender to explicit coordinates; used by tppos and by tp or tpo when the first
     * argument is a position.
     */
    private void position(final BukkitCommandContext context) {
            CommandSender sender = context.sender();
            final String command = spec.canonicalName();
            final String[] args = context.args();
            if (!(sender instanceof Player player)) {
                plugin.getMessageManager().send(sender, Messages.PLAYER_ONLY);
                return;
            }
            // Only tp needs allium.tp.position here; tpo and tppos are not checked in this method.
            if (command.equals("tp") && !sender.hasPermission("allium.tp.position")) {
                plugin.getMessageManager().send(sender, Messages.NO_PERMISSION);
                return;
            }
            // Takes three to six arguments: x y z, then optional yaw, pitch and world. tp and tpo
            // get a fixed usage string because the spec's usage describes their player form.
            if (args.length < 3 || args.length > 6) {
                context.sendInvalidArgs(!command.equals("tp") && !command.equals("tpo") ? spec.selfUsage() : "/" + command + " <x> <y> <z> [yaw] [pitch] [world]");
                return;
            }
            final Location current = player.getLocation();
            final CoordinateArgs.Position position;
            try {
                // The player's current coordinates and rotation are passed in, so parse has the
                // present position and facing to work from.
                position = CoordinateArgs.parse(Arrays.asList(args), current.getX(), current.getY(), current.getZ(), current.getYaw(), current.getPitch());
            } catch (IllegalArgumentException invalid) {
                plugin.getMessageManager().send(sender, Messages.TELEPORT_SELECTION, "{message}", invalid.getMessage());
                return;
            }
            // A named world must exist on the server; without one, the player's current world is
            // kept.
            World world = position.world().isPresent() ? plugin.getServer().getWorld(position.world().get()) : current.getWorld();
            if (world == null) {
                // The unknown name is passed through safeName before being echoed back.
                plugin.getMessageManager().send(sender, Messages.TELEPORT_SELECTION, "{message}", "No world is named " + MessagingService.safeName(position.world().get()) + ".");
                return;
            }
            service.forceLocation(sender, player, new Location(world, position.x(), position.y(), position.z(), position.yaw(), position.pitch()), command);
    }

    private void positionForTarget(final BukkitCommandContext context) {
            CommandSender sender = context.sender();
            final String command = spec.canonicalName();
            final String[] args = context.args();
            // Takes four to seven arguments: a target, x y z, then optional yaw, pitch and world.
            if (args.length < 4 || args.length > 7) {
                context.sendInvalidArgs("/" + command + " <target> <x> <y> <z> [yaw] [pitch] [world]");
                return;
            }
            // Checked before any target is resolved, so a sender lacking the permission learns
            // nothing about who exists.
            if (command.equals("tp") && !sender.hasPermission("allium.tp.position")) {
                plugin.getMessageManager().send(sender, Messages.NO_PERMISSION);
                return;
            }
            final List<Player> targets;
            // "@s" is handled directly as the sender and needs no selector resolution.
            if (args[0].equalsIgnoreCase("@s")) {
                if (!(sender instanceof Player player)) {
                    plugin.getMessageManager().send(sender, Messages.PLAYER_ONLY);
                    return;
                }
                targets = List.of(player);
            } else if (args[0].startsWith("@")) {
                try {
                    final List<Entity> entities = new TeleportTargets(plugin).resolve(sender, args[0]);
                    if (entities.isEmpty()) {
                        plugin.getMessageManager().send(sender, Messages.TELEPORT_SELECTION,
                                "{message}", "No visible targets found.");
                        return;
                    }
                    // Every matched entity must be a player, because service.forceLocation takes a
                    // Player.
                    if (entities.stream().anyMatch(entity -> !(entity instanceof Player))) {
                        plugin.getMessageManager().send(sender, Messages.TELEPORT_SELECTION,
                                "{message}", "/tp source selector must resolve to players.");
                        return;
                    }
                    targets = entities.stream().map(entity -> (Player) entity).toList();
                } catch (SecurityException denied) {
                    plugin.getMessageManager().send(sender, Messages.NO_PERMISSION);
                    return;
                } catch (IllegalArgumentException invalid) {
                    plugin.getMessageManager().send(sender, Messages.TELEPORT_SELECTION,
                            "{message}", invalid.getMessage());
                    return;
                }
            } else {
                final Player named = target(sender, args[0]);
                if (named == null) {
                    return;
                }
                targets = List.of(named);
            }
            // Only tp requires allium.tp.others when any target is someone other than the sender.
            if (command.equals("tp") && targets.stream().anyMatch(target -> target != sender)
                    && !sender.hasPermission("allium.tp.others")) {
                plugin.getMessageManager().send(sender, Messages.NO_PERMISSION);
                return;
            }
            // A player sender's own location is the base for parsing; a console sender uses the
            // first target's location instead.
            final Location current = sender instanceof Player player ? player.getLocation() : targets.get(0).getLocation();
            final CoordinateArgs.Position position;
            try {
                position = CoordinateArgs.parse(Arrays.asList(args).subList(1, args.length), current.getX(), current.getY(), current.getZ(), current.getYaw(), current.getPitch());
            } catch (IllegalArgumentException invalid) {
                plugin.getMessageManager().send(sender, Messages.TELEPORT_SELECTION, "{message}", invalid.getMessage());
                return;
            }
            final World world = position.world().isPresent() ? plugin.getServer().getWorld(position.world().get()) : current.getWorld();
            if (world == null) {
                plugin.getMessageManager().send(sender, Messages.TELEPORT_SELECTION, "{message}", "No world is named " + MessagingService.safeName(position.world().get()) + ".");
                return;
            }
            final Location destination = new Location(world, position.x(), position.y(), position.z(), position.yaw(), position.pitch());
            // Every target receives the same destination, so a selector stacks all matched players
            // on one point.
            for (final Player target : targets) service.forceLocation(sender, target, destination, command);
    }

    /**
     * Looks up a player as seen by the viewer. On failure it sends PLAYER_NOT_FOUND with the
     * sanitised name and returns null, so callers only need to return.
     */
    private Player target(final CommandSender viewer, final String name) {
            Player found = service.find(viewer, name);
            if (found == null) plugin.getMessageManager().send(viewer, Messages.PLAYER_NOT_FOUND, "{player}", MessagingService.safeName(name));
            return found;
    }
}
