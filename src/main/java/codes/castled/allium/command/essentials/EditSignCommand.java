/*
 * Lets a player set, clear, copy or paste the lines of the sign face they are looking at. execute
 * validates the action, finds a sign within six blocks, picks the front or back with facing, and
 * checks block-break protection. It then either stores the lines in a per-player clipboard or
 * builds new lines. Writes refuse waxed signs and faces marked in the sign's persistent data. New
 * lines pass through a SignChangeEvent so listeners can cancel or rewrite the text, and the
 * event's lines are what end up on the sign.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandArgSpec;
import codes.castled.allium.command.spec.CommandMessageKeys;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.SuggestionSpec;
import codes.castled.allium.message.Messages;
import codes.castled.allium.protection.ProtectionService;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Rotatable;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.block.SignChangeEvent;

/** Explicit sign text command with physical protection, wax fail-closed, and event bridging. */
public final class EditSignCommand implements SpecCommandHandler {
    private static final String USAGE = "/editsign <set|clear|copy|paste> [line] [text]";
    public static final CommandSpec SPEC = new CommandSpec("editsign", "allium", "essentials", List.of("sign"),
            "Edit or copy text on the sign face you are looking at", USAGE, USAGE,
            "allium.editsign", null, List.of(
            CommandArgSpec.required("action", null, SuggestionSpec.literals(List.of("set", "clear", "copy", "paste"), null)),
            CommandArgSpec.optional("line", null, SuggestionSpec.literals(List.of("1", "2", "3", "4"), null))),
            List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

    private final PluginStart plugin;
    /**
     * Copied lines per player, held in memory only. Weak keys let entries go once the Player
     * object is no longer referenced elsewhere.
     */
    private final Map<Player, String[]> clipboard = new WeakHashMap<>();

    public EditSignCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return SPEC;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        if (!(context.sender() instanceof Player player)) {
            UtilitySupport.send(plugin, context.sender(), Messages.PLAYER_ONLY);
            return;
        }
        String[] args = context.args();
        String operation = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        boolean set = operation.equals("set");
        // line is true only for the clear action.
        boolean line = operation.equals("clear");
        boolean copyPaste = operation.equals("copy") || operation.equals("paste");
        // Accepted shapes: set needs a line and at least one text word, clear takes an optional
        // line, and copy and paste take nothing else.
        if (!((set && args.length >= 3) || (line && args.length <= 2) || (copyPaste && args.length == 1))) {
            context.sendInvalidArgs(USAGE);
            return;
        }
        int changedLine = -1;
        if (set || (line && args.length == 2)) {
            if (!args[1].matches("[1-4]")) {
                UtilitySupport.send(plugin, player, Messages.NUMBER_INVALID, "{input}", args[1]);
                return;
            }
            // Converted to a zero-based index that the regex keeps within 0 to 3. It stays -1 for
            // clear without a line, meaning all lines.
            changedLine = Integer.parseInt(args[1]) - 1;
        }
        Block block = player.getTargetBlockExact(6);
        if (block == null || !(block.getState() instanceof Sign sign)) {
            UtilitySupport.send(plugin, player, Messages.EDIT_SIGN_TARGET);
            return;
        }
        Side requestedSide = facing(player, sign);
        ProtectionService protection = plugin.getProtectionService();
        // Runs before copy as well, so protected signs cannot be copied through this command
        // either.
        if (protection != null && !protection.checkBlockBreak(player, block.getLocation(), "editsign", null).allowed()) {
            UtilitySupport.send(plugin, player, Messages.BLOCK_TOOL_DENIED);
            return;
        }
        String[] current = sign.getSide(requestedSide).getLines().clone();
        if (operation.equals("copy")) {
            clipboard.put(player, current);
            UtilitySupport.send(plugin, player, Messages.EDIT_SIGN_COPIED);
            return;
        }
        // A key named for the side, under this plugin's namespace, locks that face. Copy has
        // already returned above, so locked faces can still be copied.
        NamespacedKey key = new NamespacedKey(plugin, "sign_" + requestedSide.name().toLowerCase(Locale.ROOT));
        if (waxed(sign) || sign.getPersistentDataContainer().getKeys().contains(key)) {
            UtilitySupport.send(plugin, player, Messages.EDIT_SIGN_LOCKED);
            return;
        }
        String[] changed = operation.equals("paste") ? clipboard.get(player) : current;
        if (operation.equals("paste")) {
            if (changed == null) {
                UtilitySupport.send(plugin, player, Messages.EDIT_SIGN_NO_COPY);
                return;
            }
            // Cloned so that listeners changing the event's lines leave the clipboard intact for
            // later pastes.
            changed = changed.clone();
        } else if (set) {
            String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
            // Text longer than 384 characters is rejected with the usage message before any line
            // changes.
            if (text.length() > 384) {
                context.sendInvalidArgs(USAGE);
                return;
            }
            // Colour codes written with & are translated only for holders of
            // allium.editsign.color.
            changed[changedLine] = player.hasPermission("allium.editsign.color") ? ChatColor.translateAlternateColorCodes('&', text) : text;
        } else if (changedLine >= 0) {
            changed[changedLine] = "";
        } else {
            Arrays.fill(changed, "");
        }
        SignChangeEvent event = new SignChangeEvent(block, player, changed, requestedSide);
        plugin.getServer().getPluginManager().callEvent(event);
        // The block state is read again after the event, since listeners may have changed the
        // block. A cancelled event, a block that is no longer a sign, or a sign that is now waxed
        // all stop the write.
        if (event.isCancelled() || !(block.getState() instanceof Sign freshSign) || waxed(freshSign)) {
            UtilitySupport.send(plugin, player, Messages.BLOCK_TOOL_DENIED);
            return;
        }
        for (int i = 0; i < 4; i++) {
            freshSign.getSide(requestedSide).setLine(i, event.getLine(i));
        }
        // Written without force or physics; the changed message is only sent if the update reports
        // success.
        if (freshSign.update(false, false)) {
            UtilitySupport.send(plugin, player, Messages.EDIT_SIGN_CHANGED);
        }
    }

    /**
     * Calls isWaxed by reflection. If the method is missing or the call fails, the sign counts as
     * waxed, so editing is refused.
     */
    private static boolean waxed(Sign sign) {
        try {
            return Boolean.TRUE.equals(Sign.class.getMethod("isWaxed").invoke(sign));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return true;
        }
    }

    /**
     * Takes the dot product of the sign's facing with the vector from the block centre to the
     * player's eyes. For a sign facing north (0, 0, -1) with eyes 3 blocks south, the dot is -3,
     * giving BACK. A sign with neither facing nor rotation data always yields FRONT.
     */
    private static Side facing(Player player, Sign sign) {
        BlockData data = sign.getBlockData();
        BlockFace facing = data instanceof Directional directional ? directional.getFacing()
                : data instanceof Rotatable rotatable ? rotatable.getRotation() : null;
        double dot = facing == null ? 0 : facing.getDirection().dot(player.getEyeLocation().toVector().subtract(sign.getLocation().add(0.5, 0.5, 0.5).toVector()));
        return dot < 0 ? Side.BACK : Side.FRONT;
    }
}
