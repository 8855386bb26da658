/*
 * Lets a player edit the book in their main hand: change the author or title of a signed book,
 * sign a writable book, or turn a signed book back into a writable one. The handler checks the
 * held stack and then edits a clone. The clone replaces the held item only after the chosen
 * operation succeeds, so any failure leaves the player's book as it was. Signing and unsigning go
 * through convert, which switches the material and carries the pages across. convert uses
 * reflection when the book's meta is not a BookMeta.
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

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;

public final class BookCommand implements SpecCommandHandler {
    private static final String USAGE = "/book [author|title|sign|unsign] [value]";
    /**
     * Only the action argument has literal suggestions. The value that follows has none.
     */
    public static final CommandSpec SPEC = new CommandSpec("book", "allium", "essentials",
            List.of(), "Edit or sign the book you are holding", USAGE, USAGE, "allium.book", null,
            List.of(CommandArgSpec.optional("action", null, SuggestionSpec.literals(
                    List.of("author", "title", "sign", "unsign"), null))), List.of(),
            CommandMessageKeys.ofOutcomes(Map.of()));

    private final PluginStart plugin;

    public BookCommand(PluginStart plugin) {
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
        // The command refuses to run while UtilitySupport reports the player's inventory as busy.
        if (UtilitySupport.isInventoryBusy(plugin, player)) {
            UtilitySupport.send(plugin, player, Messages.UTILITY_INVENTORY_BUSY, "{player}", player.getName());
            return;
        }
        PlayerInventory inventory = player.getInventory();
        ItemStack held = inventory.getItemInMainHand();
        boolean signed = held.getType() == Material.WRITTEN_BOOK;
        ItemMeta rawMeta = held.getItemMeta();
        // The item must have meta and be a written or writable book. Books that the item service
        // recognises as custom items are refused too.
        if (rawMeta == null || (!signed && held.getType() != Material.WRITABLE_BOOK)
                || (plugin.getItemService() != null && plugin.getItemService().isCustomItem(held))) {
            UtilitySupport.send(plugin, player, Messages.BOOK_HOLD);
            return;
        }
        String[] args = context.args();
        // With no arguments the command toggles the book: a written book is unsigned and a
        // writable one is signed. For example, a bare "/book" on a writable book signs it with the
        // title "Untitled".
        String operation = args.length == 0 ? (signed ? "unsign" : "sign") : args[0].toLowerCase(Locale.ROOT);
        // Every argument after the first is joined with spaces and stripped, so "/book title My
        // Book" gives the value "My Book".
        String value = args.length < 2 ? "" : String.join(" ", Arrays.copyOfRange(args, 1, args.length)).strip();
        // Any operation on a signed book needs "allium.book.others" unless its author matches the
        // player's name, ignoring case. This covers unsign as well. If the meta is not a BookMeta,
        // the permission is also required.
        if (signed && (!(rawMeta instanceof BookMeta meta)
                || !player.getName().equalsIgnoreCase(meta.getAuthor()))
                && !player.hasPermission("allium.book.others")) {
            UtilitySupport.send(plugin, player, Messages.NO_PERMISSION, "{cmd}", "book");
            return;
        }
        // All edits go to this clone, so the held stack stays as it was until setItemMeta on the
        // inventory at the end.
        ItemStack copy = held.clone();
        switch (operation) {
            case "author", "title" -> {
                // Author and title changes only apply to signed books, and need a non-blank value
                // of at most 32 characters.
                if (!(rawMeta instanceof BookMeta meta) || !signed || value.isBlank()
                        || value.length() > 32) {
                    context.sendInvalidArgs(USAGE);
                    return;
                }
                // Each of these actions also needs its own node: "allium.book.author" or
                // "allium.book.title".
                if (!player.hasPermission("allium.book." + operation)) {
                    UtilitySupport.send(plugin, player, Messages.NO_PERMISSION, "{cmd}", "book " + operation);
                    return;
                }
                if (operation.equals("author")) {
                    meta.setAuthor(value);
                } else if (!meta.setTitle(value)) {
                    context.sendInvalidArgs(USAGE);
                    return;
                }
                copy.setItemMeta(meta);
            }
            case "sign" -> {
                // Signing works only on an unsigned book. The title is limited to 32 characters
                // and the author is always the player's name.
                if (signed || value.length() > 32 || !convert(copy, rawMeta, true, player.getName(), value)) {
                    context.sendInvalidArgs(USAGE);
                    return;
                }
            }
            case "unsign" -> {
                // Unsigning takes no value, so any extra text is a usage error.
                if (!signed || !value.isEmpty() || !convert(copy, rawMeta, false, player.getName(), "")) {
                    context.sendInvalidArgs(USAGE);
                    return;
                }
            }
            default -> {
                context.sendInvalidArgs(USAGE);
                return;
            }
        }
        inventory.setItemInMainHand(copy);
        UtilitySupport.send(plugin, player, Messages.BOOK_UPDATED);
    }

    /**
     * Reads the pages from the source meta, changes the item's material, fetches fresh meta for
     * the new type, and copies the pages into it. When signing, it also sets the author and title.
     * Any reflection failure, linkage error or illegal argument returns false, and the caller then
     * shows usage. Because the caller passes a clone, the held book is unaffected even if the
     * material was already changed.
     */
    private static boolean convert(ItemStack item,
                                   ItemMeta source,
                                   boolean signed,
                                   String author,
                                   String title) {
        try {
            // A writable book's meta may not be a BookMeta, so its pages are read through the
            // WritableBookMeta getPages method by reflection.
            List<?> pages = source instanceof BookMeta meta
                ? meta.getPages()
                : (List<?>) Class.forName("org.bukkit.inventory.meta.WritableBookMeta").getMethod("getPages").invoke(source);
            // The type is changed before getItemMeta so that the meta returned matches the new
            // material.
            item.setType(signed ? Material.WRITTEN_BOOK : Material.WRITABLE_BOOK);
            ItemMeta rawTarget = item.getItemMeta();
            if (rawTarget instanceof BookMeta target) {
                if (signed) {
                    target.setAuthor(author);
                    // An empty title becomes "Untitled". If the meta rejects the title, the
                    // conversion stops and reports failure.
                    if (!target.setTitle(title.isEmpty() ? "Untitled" : title)) {
                        return false;
                    }
                }
                @SuppressWarnings("unchecked")
                List<String> typedPages = (List<String>) pages;
                target.setPages(typedPages);
            } else {
                // When converting back to a writable book, the target meta is written through the
                // reflective setPages.
                Class.forName("org.bukkit.inventory.meta.WritableBookMeta")
                        .getMethod("setPages", List.class)
                        .invoke(rawTarget, pages);
            }
            return item.setItemMeta(rawTarget);
        } catch (ReflectiveOperationException | LinkageError | IllegalArgumentException unsupported) {
            return false;
        }
    }

}
