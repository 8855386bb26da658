/*
 * Builds the chat card shown when a command is used wrongly: a header with the bare label, an
 * optional description, then clickable usage lines. A command name is first resolved to a spec.
 * Without a spec, only the generic invalid-arguments message goes out. A requested usage string
 * either names another command, whose derived usages are then listed under that name, or selects
 * usages from the spec. Usages are filtered by permission and rendered token by token through
 * message templates before being sent as interactive lines.
 */
package codes.castled.allium.command;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CommandUsage;
import codes.castled.allium.command.spec.CommandUsages;
import codes.castled.allium.message.MessageManager;
import codes.castled.allium.message.Messages;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;

public final class CommandUsageCard {

    private CommandUsageCard() {
    }

    public static void sendInvalid(PluginStart plugin, CommandSender sender, String command, String label, String requestedUsage) {
        // A null command manager is handled like an unknown command, falling through to the plain
        // message.
        Optional<CommandSpec> spec = plugin.getCommandManager() == null
                ? Optional.empty()
                : plugin.getCommandManager().getFamilyPolicy().findSpec(command);
        if (spec.isEmpty()) {
            plugin.getMessageManager().send(sender, Messages.INVALID_ARGS, "{usage}", requestedUsage);
            return;
        }
        sendInvalid(plugin, sender, spec.get(), label, requestedUsage);
    }

    public static void sendInvalid(PluginStart plugin, CommandSender sender, CommandSpec spec, String label, String requestedUsage) {
        String other = CommandUsages.commandOf(requestedUsage);
        // If the request names a command that is neither one of the spec's bare labels nor the
        // typed label, usages derived from the request are listed under that other name, while the
        // header still shows the spec.
        if (other != null && !spec.bareLabels().contains(other) && !other.equals(bareLabel(label, spec))) {
            send(plugin, sender, spec, label, other, CommandUsages.derive(requestedUsage));
            return;
        }
        sendInvalid(plugin, sender, spec, label, CommandUsages.select(spec, requestedUsage));
    }

    /** Report a malformed use, listing the given usages under the spec's own bare label. */
    public static void sendInvalid(PluginStart plugin, CommandSender sender, CommandSpec spec, String label, List<CommandUsage> usages) {
        send(plugin, sender, spec, label, bareLabel(label, spec), usages);
    }

    private static void send(PluginStart plugin, CommandSender sender, CommandSpec spec, String label,
            String usageLabel, List<CommandUsage> usages) {
        MessageManager messages = plugin.getMessageManager();
        // The header always uses the typed bare label, even when the usage lines are listed under
        // a different label.
        messages.send(sender, Messages.HELP_COMMAND_HEADER, "{command}", bareLabel(label, spec));
        String description = description(plugin, spec);
        if (!description.isBlank()) {
            messages.send(sender, Messages.HELP_COMMAND_DESCRIPTION, "{description}", description);
        }
        sendUsages(plugin, sender, usageLabel, usages);
        // The sound is only played when the sender is a Player.
        if (sender instanceof Player player) {
            messages.playSoundIfPresent(player, Messages.INVALID_ARGS);
        }
    }

    static void sendUsages(PluginStart plugin, CommandSender sender, String label, List<CommandUsage> usages) {
        MessageManager messages = plugin.getMessageManager();
        List<CommandUsage> visible = usages.stream()
                .filter(candidate -> candidate.permission() == null || sender.hasPermission(candidate.permission()))
                .toList();
        // If permissions hide every usage, all of them are shown rather than nothing. If there are
        // no usages at all, one empty usage still prints a bare "/label" line.
        if (visible.isEmpty()) {
            visible = usages.isEmpty() ? List.of(CommandUsage.of("", "")) : usages;
        }
        // A lone usage uses the compact usage template and skips the "usages" heading.
        if (visible.size() == 1) {
            CommandUsage only = visible.get(0);
            String line = resolve(messages, Messages.HELP_COMMAND_USAGE, "{usage}", colored(messages, label, only));
            HelpCommand.interactive(sender, line, suggestion(label, only), false, hover(label, only));
            return;
        }
        messages.send(sender, Messages.HELP_COMMAND_USAGES);
        for (CommandUsage usage : visible) {
            String rendered = colored(messages, label, usage);
            String line = usage.description().isBlank()
                    ? resolve(messages, Messages.HELP_USAGE_LINE_PLAIN, "{usage}", rendered)
                    : resolve(messages, Messages.HELP_USAGE_LINE, "{usage}", rendered, "{description}", usage.description());
            HelpCommand.interactive(sender, line, suggestion(label, usage), false, hover(label, usage));
        }
    }

    static String colored(MessageManager messages, String label, CommandUsage usage) {
        // The label is styled as a literal with its slash. Each later token is styled as an
        // argument or a literal.
        StringBuilder out = new StringBuilder(resolve(messages, Messages.HELP_USAGE_LITERAL, "{token}", "/" + label));
        for (String token : usage.tokens()) {
            out.append(' ').append(resolve(messages,
                    CommandUsage.isArgument(token) ? Messages.HELP_USAGE_ARGUMENT : Messages.HELP_USAGE_LITERAL,
                    "{token}", token));
        }
        return out.toString();
    }

    /**
     * Example: label "home" with literal prefix ["set"] gives "/home set ". The trailing space
     * leaves the cursor ready for arguments, and an empty prefix gives "/home ".
     */
    static String suggestion(String label, CommandUsage usage) {
        List<String> literals = usage.literalPrefix();
        return "/" + label + " " + (literals.isEmpty() ? "" : String.join(" ", literals) + " ");
    }

    private static String hover(String label, CommandUsage usage) {
        // The trim drops the trailing space so the hover text ends at the last word.
        return "&7Click to insert &e" + suggestion(label, usage).trim();
    }

    /** The YAML description, falling back to the spec's own description. */
    static String description(PluginStart plugin, CommandSpec spec) {
        PluginCommand command = plugin.getCommand(spec.canonicalName());
        String fromYaml = command == null || command.getDescription() == null ? "" : command.getDescription().trim();
        // A whitespace-only YAML description trims to empty and so falls back to the spec's text.
        return fromYaml.isEmpty() ? spec.description() : fromYaml;
    }

    static String bareLabel(String label, CommandSpec spec) {
        if (label == null || label.isBlank()) {
            return spec.canonicalName();
        }
        // Drops any namespace prefix, so "allium:Home" becomes "home". A label ending in ':'
        // leaves nothing and falls back to the canonical name.
        String bare = label.substring(label.lastIndexOf(':') + 1).trim();
        return bare.isEmpty() ? spec.canonicalName() : bare.toLowerCase(Locale.ROOT);
    }

    private static String resolve(MessageManager messages, Messages message, String... replacements) {
        String text = messages.resolve(message, replacements);
        // A null template result becomes "" so callers never concatenate the word "null".
        return text == null ? "" : text;
    }
}
