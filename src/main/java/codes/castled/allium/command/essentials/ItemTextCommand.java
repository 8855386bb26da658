/*
 * Edits the name and lore of the held item, picking the subcommand from the spec's canonical name.
 * Input text is parsed as untrusted text, and color is allowed only with a permission. The length
 * limits are checked on the plain text, and each change is written back to the hand by saving the
 * meta. Lore copy and paste go through a clipboard keyed by player UUID.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.UntrustedText;
import codes.castled.allium.text.FormattedText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.Nullable;

/** /rename and /lore for the item in the player's main hand. */
public final class ItemTextCommand implements SpecCommandHandler {
    /**
     * The limits are counted in code points of the plain text, so color codes do not count toward
     * them.
     */
    public static final int MAX_NAME_LENGTH = 64; // visible characters
    public static final int MAX_LORE_LENGTH = 100; // visible characters
    public static final int MAX_LORE_LINES = 32;
    private final PluginStart plugin;
    private final CommandSpec spec;
    /**
     * The two-argument constructor gives this handler a clipboard of its own. The three-argument
     * one lets the caller pass one in.
     */
    private final LoreClipboard clipboard;

    public ItemTextCommand(final PluginStart plugin, final CommandSpec spec) {
        this(plugin, spec, new LoreClipboard());
    }

    public ItemTextCommand(final PluginStart plugin, final CommandSpec spec, final LoreClipboard clipboard) {
        this.plugin = plugin;
        this.spec = spec;
        this.clipboard = clipboard;
    }

    @Override
    public CommandSpec spec() { return spec; }

    @Override
    public void execute(final BukkitCommandContext context) {
        if (!(context.sender() instanceof Player player)) {
            UtilitySupport.send(plugin, context.sender(), Messages.PLAYER_ONLY);
            return;
        }
        final String[] args = context.args();
        if (args.length == 0) {
            context.sendInvalidArgs(spec.selfUsage());
            return;
        }
        if (!UtilitySupport.guardInventoryNotBusy(plugin, player, player)) return;
        final ItemStack held = player.getInventory().getItemInMainHand();
        // Air and items without meta are both refused, so the branches below can assume a non-null
        // meta.
        final ItemMeta meta = UtilitySupport.isAir(held) ? null : held.getItemMeta();
        if (meta == null) {
            UtilitySupport.send(plugin, player, Messages.UTILITY_HOLD_ITEM);
            return;
        }
        // Only the exact canonical name "rename" renames. Any other spec is treated as lore.
        if (spec.canonicalName().equals("rename")) {
            rename(context, player, held, meta, args);
        } else {
            lore(context, player, held, meta, args);
        }
    }

    private void rename(
        final BukkitCommandContext context,
        final Player player,
        final ItemStack held,
        final ItemMeta meta,
        final String[] args
    ) {
        // "clear" acts only as the single argument. "/rename clear sword" sets the name "clear
        // sword".
        if (args.length == 1 && args[0].equalsIgnoreCase("clear")) {
            if (!meta.hasDisplayName()) {
                UtilitySupport.send(plugin, player, Messages.UTILITY_RENAME_NOTHING,
                    "{item}", UtilitySupport.itemName(held));
                return;
            }
            meta.setDisplayName(null);
            save(player, held, meta);
            UtilitySupport.send(plugin, player, Messages.UTILITY_RENAME_CLEARED,
                "{item}", UtilitySupport.itemName(held));
            return;
        }
        // A null result means the text has no visible characters, which is reported as bad usage.
        final FormattedText name = format(player, String.join(" ", args), "allium.rename.color");
        if (name == null) { context.sendInvalidArgs(spec.selfUsage()); return; }
        if (visibleLength(name) > MAX_NAME_LENGTH) {
            UtilitySupport.send(plugin, player, Messages.UTILITY_RENAME_TOO_LONG, "{max}", Integer.toString(MAX_NAME_LENGTH));
            return;
        }
        // The old name is read before the meta changes, so the message can show both the old and
        // the new name.
        final String before = UtilitySupport.itemName(held);
        // The name is stored as a legacy-coded string, but the player is shown the plain text.
        meta.setDisplayName(name.toLegacy());
        save(player, held, meta);
        UtilitySupport.send(plugin, player, Messages.UTILITY_RENAME_SET, "{item}", before, "{name}", name.toPlainText());
    }

    private void lore(
        final BukkitCommandContext context,
        final Player player,
        final ItemStack held,
        final ItemMeta meta,
        final String[] args
    ) {
        final String action = args[0].toLowerCase(Locale.ROOT);
        // The lore is copied into a mutable list so the cases below can edit it before writing it
        // back.
        final List<String> lore = meta.hasLore() && meta.getLore() != null ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        final String item = UtilitySupport.itemName(held);
        switch (action) {
            case "clear" -> {
                if (args.length != 1) { context.sendInvalidArgs("/lore clear"); return; }
                if (lore.isEmpty()) {
                    UtilitySupport.send(plugin, player, Messages.UTILITY_LORE_NONE, "{item}", item);
                    return;
                }
                meta.setLore(null);
                save(player, held, meta);
                UtilitySupport.send(plugin, player, Messages.UTILITY_LORE_CLEARED, "{item}", item);
            }
            case "copy" -> {
                if (args.length != 1) { context.sendInvalidArgs("/lore copy"); return; }
                if (lore.isEmpty()) {
                    UtilitySupport.send(plugin, player, Messages.UTILITY_LORE_NONE, "{item}", item);
                    return;
                }
                // The clipboard keeps its own copy, so later edits to this list are not seen
                // there.
                clipboard.put(player.getUniqueId(), lore);
                UtilitySupport.send(plugin, player, Messages.UTILITY_LORE_COPIED, "{count}", Integer.toString(lore.size()), "{item}", item);
            }
            case "paste" -> {
                if (args.length != 1) { context.sendInvalidArgs("/lore paste"); return; }
                final List<String> copied = clipboard.get(player.getUniqueId()).orElse(null);
                if (copied == null) {
                    UtilitySupport.send(plugin, player, Messages.UTILITY_LORE_CLIPBOARD_EMPTY);
                    return;
                }
                // Without the lore color permission, pasted lines have colors stripped. A null
                // result from stripping becomes an empty line.
                final List<String> pasted = player.hasPermission("allium.lore.color") ? copied
                    : copied.stream().map(line -> Objects.toString(ChatColor.stripColor(line), "")).toList();
                meta.setLore(new ArrayList<>(pasted));
                save(player, held, meta);
                UtilitySupport.send(plugin, player, Messages.UTILITY_LORE_PASTED, "{count}", Integer.toString(pasted.size()), "{item}", item);
            }
            case "remove" -> {
                if (args.length != 2) { context.sendInvalidArgs("/lore remove <line>"); return; }
                final Integer line = line(player, args[1], lore.size(), false);
                if (line == null) return;
                lore.remove(line - 1);
                // Removing the last line sets lore to null instead of an empty list.
                meta.setLore(lore.isEmpty() ? null : lore);
                save(player, held, meta);
                UtilitySupport.send(plugin, player, Messages.UTILITY_LORE_REMOVED, "{line}", Integer.toString(line), "{item}", item);
            }
            case "add", "set", "insert" -> {
                final boolean add = action.equals("add");
                // For example, "/lore set 2 Hello world" gives args ["set", "2", "Hello",
                // "world"]. With textStart 2, the text is "Hello world".
                final int textStart = add ? 1 : 2;
                if (args.length <= textStart) {
                    context.sendInvalidArgs("/lore " + action + (add ? " <text>" : " <line> <text>"));
                    return;
                }
                // "add" always targets the next line after the end. "insert" may also name one
                // past the last line, and "set" only an existing line.
                final Integer line = add ? lore.size() + 1 : line(player, args[1], lore.size(), action.equals("insert"));
                if (line == null) return;
                // "set" replaces a line and does not grow the lore, so it is exempt from the line
                // cap. The line number is still checked first.
                if (!action.equals("set") && lore.size() >= MAX_LORE_LINES) {
                    UtilitySupport.send(plugin, player, Messages.UTILITY_LORE_FULL, "{max}", Integer.toString(MAX_LORE_LINES));
                    return;
                }
                final FormattedText text = format(player, String.join(" ", Arrays.copyOfRange(args, textStart, args.length)), "allium.lore.color");
                if (text == null) { context.sendInvalidArgs("/lore " + action + (add ? " <text>" : " <line> <text>")); return; }
                if (visibleLength(text) > MAX_LORE_LENGTH) {
                    UtilitySupport.send(plugin, player, Messages.UTILITY_LORE_TOO_LONG, "{max}", Integer.toString(MAX_LORE_LENGTH));
                    return;
                }
                // "set" overwrites the line in place. "add" and "insert" shift later lines down.
                if (action.equals("set")) lore.set(line - 1, text.toLegacy());
                else lore.add(line - 1, text.toLegacy());
                meta.setLore(lore);
                save(player, held, meta);
                final Messages done = switch (action) {
                    case "add" -> Messages.UTILITY_LORE_ADDED;
                    case "set" -> Messages.UTILITY_LORE_SET;
                    default -> Messages.UTILITY_LORE_INSERTED;
                };
                UtilitySupport.send(plugin, player, done, "{line}", Integer.toString(line), "{item}", item);
            }
            default -> context.sendInvalidArgs(spec.selfUsage());
        }
    }

    /**
     * Turns a 1-based line argument into a number, or reports it and returns null. With 3 lines,
     * remove and set accept 1 to 3 and insert accepts 1 to 4. Non-numeric input gets the same
     * report as an out-of-range number.
     */
    private @Nullable Integer line(
        final Player player,
        final String raw,
        final int size,
        final boolean insert
    ) {
        final int max = insert ? size + 1 : size;
        try {
            final int line = Integer.parseInt(raw.trim());
            if (line >= 1 && line <= max) return line;
        } catch (final NumberFormatException ignored) {
            // reported below
        }
        UtilitySupport.send(plugin, player, Messages.UTILITY_LORE_NO_LINE, "{line}", raw, "{count}", Integer.toString(size));
        return null;
    }

    private static @Nullable FormattedText format(final Player player, final String raw, final String colorPermission) {
        final boolean color = player.hasPermission(colorPermission);
        // The one permission switches all three Allow flags together.
        final FormattedText text = UntrustedText.parse(raw, new UntrustedText.Allow(color, color, color));
        return text.toPlainText().isBlank() ? null : text;
    }

    private static int visibleLength(final FormattedText text) {
        final String plain = text.toPlainText();
        // Code points are counted, so a surrogate pair counts as one visible character.
        return plain.codePointCount(0, plain.length());
    }

    private static void save(final Player player, final ItemStack held, final ItemMeta meta) {
        // The meta is applied to the stack, and the stack is set back into the main hand so the
        // inventory holds the edited item.
        held.setItemMeta(meta);
        player.getInventory().setItemInMainHand(held);
    }
}
