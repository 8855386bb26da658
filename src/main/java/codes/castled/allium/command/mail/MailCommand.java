/*
 * Routes /mail subcommands to MailService, with no arguments meaning read. First every action must
 * pass the aggregate permission. Then each branch checks, in order, its own permission if it has
 * one, that the sender is a player, and the argument shape, so the error a user sees follows that
 * order. The helpers player and allowed send the refusal themselves and return null or false, so a
 * branch only has to return. The gift branch works out an optional amount, capped by the held
 * stack, and a free-text note.
 */
package codes.castled.allium.command.mail;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.mail.MailService;
import codes.castled.allium.message.Messages;

import java.util.Arrays;
import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * {@code /mail} — the inbox. Subcommands gate by the aggregate
 * {@code allium.mail} node, and {@code send} and {@code gift} also by their own.
 * {@code send} accepts console; every other action is player-only.
 */
public final class MailCommand implements SpecCommandHandler {

    /**
     * Used here only to reach the message manager for refusals.
     */
    private final PluginStart plugin;
    private final MailService mail;

    public MailCommand(PluginStart plugin, MailService mail) {
        this.plugin = plugin;
        this.mail = mail;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.MAIL;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();

        // Checked before the action is read, so even an unknown action needs the aggregate node.
        if (!allowed(sender, "allium.mail", "mail")) {
            return;
        }

        // Lower-casing with Locale.ROOT makes "READ" match whatever the server's default locale
        // is.
        String action = args.length == 0 ? "read" : args[0].toLowerCase(Locale.ROOT);
        switch (action) {
            case "read" -> {
                Player player = player(context);
                if (player == null) {
                    return;
                }
                // Read accepts only "/mail" or "/mail read"; anything after read is refused.
                if (args.length > 1) {
                    context.sendInvalidArgs("/mail read");
                    return;
                }
                mail.read(player);
            }
            case "send" -> {
                // Send checks its permission but never calls player, so the console may send.
                if (!allowed(sender, "allium.mail.send", "mail send")) {
                    return;
                }
                // The message is every token after the recipient joined by single spaces. Example:
                // "/mail send Alex hi there" gives recipient "Alex" and message "hi there"; a
                // blank result is refused.
                if (args.length < 3 || args[1].isBlank() || String.join(" ", Arrays.copyOfRange(args, 2, args.length)).isBlank()) {
                    context.sendInvalidArgs("/mail send <player> <message>");
                    return;
                }
                mail.sendText(sender, args[1], String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
            }
            case "gift" -> {
                if (!allowed(sender, "allium.mail.gift", "mail gift")) {
                    return;
                }
                // The permission is checked before the player check, so a console without the node
                // gets the no-permission reply.
                Player player = player(context);
                if (player == null) {
                    return;
                }
                if (args.length < 2 || args[1].isBlank()) {
                    context.sendInvalidArgs("/mail gift <player> [amount] [note]");
                    return;
                }
                // args: gift, recipient, [amount], [note…]
                int amount = 0;
                int noteFrom = 2;
                // The third token counts as an amount only if it looks numeric; otherwise it
                // starts the note. "/mail gift Alex 5 thanks" gives amount 5 and note "thanks",
                // while "/mail gift Alex thanks" gives amount 0 and note "thanks".
                if (args.length > 2 && looksLikeAmount(args[2])) {
                    try {
                        amount = Integer.parseInt(args[2]);
                    } catch (NumberFormatException ex) {
                        // A token like "5x" looks like an amount but fails to parse, so it gets
                        // the usage and is not taken as a note.
                        context.sendInvalidArgs("/mail gift <player> [amount] [note]");
                        return;
                    }
                    if (amount < 1) {
                        context.sendInvalidArgs("/mail gift <player> [amount] [note]");
                        return;
                    }
                    // The amount may not exceed the held stack.
                    ItemStack held = player.getInventory().getItem(player.getInventory().getHeldItemSlot());
                    // An empty held slot can come back null, which skips the cap.
                    if (held != null && amount > held.getAmount()) {
                        context.sendInvalidArgs("/mail gift <player> [amount] [note]");
                        return;
                    }
                    // The note then starts after the amount token.
                    noteFrom = 3;
                }
                // The note is null when nothing follows the recipient or the amount.
                String note = args.length > noteFrom ? String.join(" ", Arrays.copyOfRange(args, noteFrom, args.length)) : null;
                mail.sendGift(player, args[1], amount, note);
            }
            case "claim" -> {
                Player player = player(context);
                if (player == null) {
                    return;
                }
                // Claim takes exactly one token; MailService interprets it as an id or "all".
                if (args.length != 2 || args[1].isBlank()) {
                    context.sendInvalidArgs("/mail claim <id|all>");
                    return;
                }
                mail.claim(player, args[1]);
            }
            case "delete" -> {
                Player player = player(context);
                if (player == null) {
                    return;
                }
                if (args.length != 2 || args[1].isBlank()) {
                    context.sendInvalidArgs("/mail delete <id>");
                    return;
                }
                mail.delete(player, args[1]);
            }
            case "clear" -> {
                Player player = player(context);
                if (player == null) {
                    return;
                }
                if (args.length != 1) {
                    context.sendInvalidArgs("/mail clear");
                    return;
                }
                mail.clear(player);
            }
            default -> context.sendInvalidArgs(spec().selfUsage());
        }
    }

    /** Whether {@code token} is meant as a gift amount — optional sign, then a digit or a dot and a digit. */
    private static boolean looksLikeAmount(String token) {
        // The whole token must match, but anything may follow the first digit. "12", "+3", "-1",
        // ".5" and "3abc" match; "abc" and "+" do not.
        return token.matches("[+-]?(?:[0-9].*|\\.[0-9].*)");
    }

    private Player player(BukkitCommandContext context) {
        if (context.sender() instanceof Player player) {
            return player;
        }
        plugin.getMessageManager().send(context.sender(), Messages.PLAYER_ONLY);
        return null;
    }

    private boolean allowed(CommandSender sender, String node, String label) {
        if (sender.hasPermission(node)) {
            return true;
        }
        // The label fills the {cmd} placeholder of the no-permission message.
        plugin.getMessageManager().send(sender, Messages.NO_PERMISSION, "{cmd}", label);
        return false;
    }
}
