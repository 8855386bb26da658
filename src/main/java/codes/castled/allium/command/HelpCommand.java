/*
 * Serves the help command: execute splits the arguments into an optional page number and a query,
 * gathers the entries the sender may see through entries, and then picks one view. The views are
 * the main menu, a plugin's command list, a single command card, ranked search results, or an
 * unknown-query page with typo suggestions. complete uses the same entry list to offer page
 * numbers, command paths and owning plugin names for tab completion. Every paged view splits its
 * rows by PAGE_SIZE, clamps the requested page, and uses the shared border, footer and row
 * helpers. Players get clickable, hoverable components and other senders get plain text.
 */
package codes.castled.allium.command;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CommandUsages;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.hide.HideService;
import codes.castled.allium.message.MessageManager;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.HideModule;
import codes.castled.allium.text.SpigotComponents;
import codes.castled.allium.text.TextFormatter;
import codes.castled.allium.text.TextSender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /help with paged plugin and command entries, interactive footer, and suggestion matching.
 */
public final class HelpCommand implements SpecCommandHandler {
    /**
     * Base permission. Without it, complete returns no candidates and execute sends only the
     * no-permission message.
     */
    public static final String PERM_HELP = "allium.help";
    /**
     * Access to help's plugin-grouped listings and plugin filters. Independent of any
     * module support state.
     */
    public static final String PERM_PLUGINS = "allium.help.plugins";
    /**
     * Adds the owning plugin and permission lines to a command card, and also suppresses that
     * card's related-commands list.
     */
    public static final String PERM_INFO = "allium.help.info";

    /**
     * Rows per page in every paged view. The page count is a ceiling division, so 17 rows give (17
     * + 7) / 8 = 3 pages.
     */
    private static final int PAGE_SIZE = 8;
    /**
     * Upper bound on the related commands listed under an exact command card.
     */
    private static final int MAX_RELATED = 6;
    /**
     * Upper bound on the did-you-mean suggestions shown on the unknown-query page.
     */
    private static final int MAX_SUGGESTIONS = 5;

    private final PluginStart plugin;

    public HelpCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.HELP;
    }

    /**
     * Live list used for both /help display and tab completion.
     *
     * <p>Delegates to {@link HideService#helpEntries} when the hide module is enabled;
     * otherwise it builds a minimal entry list straight from the command map, skipping
     * namespaced labels and filtered to commands the sender can see.
     */
    public List<HideService.HelpEntry> entries(CommandSender sender) {
        // Falls through to the command-map fallback when there is no module manager, when the
        // "hide" module is not a HideModule, or when it is disabled.
        if (plugin.getModuleManager() != null
                && plugin.getModuleManager().getModule("hide") instanceof HideModule hide
                && hide.isEnabled()) {
            return hide.hide().helpEntries(sender);
        }

        // The consumer passed here does nothing with what it receives, so only the returned report
        // is used.
        CommandMapBridge.AccessReport access =
                CommandMapBridge.inspectPlatformAccess(plugin.getServer(), ignored -> {
                });
        // Without a report or a command map the list is empty, so the menu shows its empty message
        // and every query ends on the unknown page.
        if (access == null || access.knownCommands() == null) {
            return List.of();
        }

        // Labels containing a colon are dropped, so the fallback list holds only plain labels.
        // testPermissionSilent filters by permission without messaging the sender. The
        // case-insensitive sort by path sets the order that command rows follow in the main menu.
        return access.knownCommands().entrySet().stream()
                .filter(e -> !e.getKey().contains(":") && e.getValue().testPermissionSilent(sender))
                .map(e -> HideService.HelpEntry.of(plugin, e.getKey(), e.getValue(), null))
                .sorted(Comparator.comparing(HideService.HelpEntry::path, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Offers no candidates without the base permission or past the second token. With two tokens,
     * only the fixed page numbers are filtered by the second token. At most 64 values are
     * returned, in case-insensitive sorted order.
     */
    public List<String> complete(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM_HELP) || args.length > 2) {
            return List.of();
        }

        // The case-insensitive set removes values that differ only in case, so a plugin name that
        // matches a command path in another casing appears once.
        TreeSet<String> values = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // These page numbers are offered as they are, whatever the real page count is.
        values.addAll(List.of("1", "2", "3"));

        boolean canSeePlugins = sender.hasPermission(PERM_PLUGINS);

        // Command paths and plugin names are only offered for the first token.
        if (args.length <= 1) {
            for (HideService.HelpEntry e : entries(sender)) {
                values.add(e.path());
                if (canSeePlugins && e.owner() != null && !e.owner().isBlank()) {
                    values.add(e.owner());
                }
            }
        }

        // The prefix comes from the last token, so for "/help 2 ba" only "ba" is matched. An empty
        // args array matches every value.
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(v -> v.toLowerCase(Locale.ROOT).startsWith(prefix))
                .limit(64)
                .toList();
    }

    @Override
    public void execute(BukkitCommandContext context) {
        // Validates the permission, parses page and query, then checks in order: blank query,
        // plugin: filter, bare plugin name, exact command, search, unknown.
        CommandSender sender = context.sender();
        MessageManager messages = plugin.getMessageManager();

        if (!sender.hasPermission(PERM_HELP)) {
            messages.send(sender, Messages.HIDE_NO_PERMISSION, "{cmd}", "help");
            return;
        }

        // Parsing examples: ["2"] gives page 2 and no query. ["ban","2"] and ["2","ban"] both give
        // page 2 and query "ban". ["give","diamond"] gives query "give diamond" on page 1.
        // ["3","4"] gives page 3 and query "4".
        String[] args = context.args();
        int page = 1;
        boolean explicitPage = false;
        String query = "";

        try {
            if (args.length == 1) {
                if (isPageToken(args[0])) {
                    page = parsePage(args[0]);
                    explicitPage = true;
                } else {
                    query = args[0];
                }
            } else if (args.length >= 2) {
                if (args.length == 2 && isPageToken(args[0])) {
                    page = parsePage(args[0]);
                    explicitPage = true;
                    query = args[1];
                } else if (isPageToken(args[args.length - 1])) {
                    page = parsePage(args[args.length - 1]);
                    explicitPage = true;
                    query = String.join(" ", Arrays.copyOf(args, args.length - 1));
                } else {
                    query = String.join(" ", args);
                }
            }
        } catch (NumberFormatException invalid) {
            // Defensive: a malformed page token is reported as invalid usage.
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }

        boolean canSeePlugins = sender.hasPermission(PERM_PLUGINS);
        boolean canSeeInfo = sender.hasPermission(PERM_INFO);
        // One entry list is built per call and shared by every later branch.
        List<HideService.HelpEntry> allEntries = entries(sender);

        // Main menu: plugins first (when permitted), then standalone commands.
        if (query.isBlank()) {
            // A blank query shows the main menu, using any page number that was given.
            renderMainMenu(sender, allEntries, page, canSeePlugins);
            return;
        }

        // Surrounding spaces are removed here, but spaces inside a multi-word query stay as they
        // were.
        String trimmed = query.trim();

        // Explicit plugin filter: /help plugin:Essentials. Honored whenever the plugin
        // exists and the sender can see plugin listings, even if it has one command.
        if (trimmed.regionMatches(true, 0, "plugin:", 0, 7)) {
            // Offset 7 is the length of "plugin:". regionMatches ignores case, so
            // "Plugin:Essentials" also takes this branch.
            String pluginQuery = trimmed.substring(7).trim();
            if (canSeePlugins && !pluginQuery.isEmpty()) {
                List<HideService.HelpEntry> pluginCommands = commandsForPlugin(allEntries, pluginQuery);
                if (!pluginCommands.isEmpty()) {
                    // The canonical name comes from the first matching entry's owner, so the
                    // header and footer link use the owner's own casing, not the typed one.
                    String canonicalPlugin = pluginCommands.get(0).owner();
                    renderPluginMenu(sender, canonicalPlugin, pluginCommands, page);
                    return;
                }
            }
            // Lacking the permission, naming no plugin, or naming a plugin with no visible
            // commands all land here. "plugin:" with nothing after it echoes the whole trimmed
            // query.
            renderUnknown(sender, pluginQuery.isEmpty() ? trimmed : pluginQuery, allEntries, canSeePlugins);
            return;
        }

        // "/help /ban" forces the query to be treated as a command, bypassing the
        // bare-token plugin precedence. Used by the clickable command rows.
        boolean forcedCommand = trimmed.startsWith("/");
        String cleanQuery = forcedCommand ? trimmed.substring(1).trim() : trimmed;
        // "/help /" behaves the same as a bare "/help".
        if (cleanQuery.isEmpty()) {
            renderMainMenu(sender, allEntries, page, canSeePlugins);
            return;
        }

        // Matches the whole path ignoring case; the first matching entry wins.
        HideService.HelpEntry exact = findExactCommand(allEntries, cleanQuery);

        // A bare token naming a plugin opens its command list, unless it is also an exact
        // command, no page was given and the plugin has only that one command.
        if (canSeePlugins && !forcedCommand) {
            List<HideService.HelpEntry> pluginCommands = commandsForPlugin(allEntries, cleanQuery);
            if (!pluginCommands.isEmpty()
                    && (exact == null || explicitPage || pluginCommands.size() > 1)) {
                String canonicalPlugin = pluginCommands.get(0).owner();
                renderPluginMenu(sender, canonicalPlugin, pluginCommands, page);
                return;
            }
        }

        // Exact command page (no explicit page, exact match). Forced commands and senders
        // with info access skip the related-commands list.
        if (exact != null && !explicitPage) {
            // The related list is the search result minus the exact entry itself, capped at
            // MAX_RELATED.
            List<HideService.HelpEntry> related = (forcedCommand || canSeeInfo)
                    ? List.of()
                    : searchCommands(allEntries, cleanQuery).stream()
                    .filter(e -> !e.path().equalsIgnoreCase(exact.path()))
                    .limit(MAX_RELATED)
                    .toList();
            renderCommandInfo(sender, exact, canSeeInfo, cleanQuery, related);
            return;
        }

        // Search results: substring / prefix, ordered by relevance.
        List<HideService.HelpEntry> matches = searchCommands(allEntries, cleanQuery);
        if (!matches.isEmpty()) {
            renderSearchResults(sender, cleanQuery, matches, page);
            return;
        }

        // Nothing matched by path or description, so the unknown page offers typo suggestions
        // instead.
        renderUnknown(sender, cleanQuery, allEntries, canSeePlugins);
    }

    /**
     * Builds one row list, plugin rows first and then command rows, and pages over both together.
     * So with permission, page 1 may show only plugins.
     */
    private void renderMainMenu(CommandSender sender, List<HideService.HelpEntry> entries,
                                int requestedPage, boolean canSeePlugins) {
        // Build the row list once. Plugins are alphabetized; commands follow in
        // entry order.
        List<Row> rows = new ArrayList<>();
        if (canSeePlugins) {
            // The case-insensitive keys with putIfAbsent keep the first spelling seen for owners
            // that differ only in case. The values then come out in alphabetical order.
            TreeMap<String, String> plugins = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (HideService.HelpEntry e : entries) {
                if (e.owner() != null && !e.owner().isBlank()) {
                    plugins.putIfAbsent(e.owner(), e.owner());
                }
            }
            for (String pluginName : plugins.values()) {
                rows.add(Row.plugin(pluginName));
            }
        }
        for (HideService.HelpEntry e : entries) {
            rows.add(Row.command(e));
        }

        int pages = Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // A page past the end shows the last page. For example, 10 rows with page 99 requested
        // gives pages = 2 and page = 2. The outer max keeps the page at least 1.
        int page = Math.max(1, Math.min(requestedPage, pages));
        MessageManager messages = plugin.getMessageManager();

        sendBorder(sender);
        messages.send(sender, Messages.HELP_HEADER,
                "{page}", Integer.toString(page), "{pages}", Integer.toString(pages));
        messages.send(sender, Messages.HELP_SUBTITLE);
        blankLine(sender);

        if (rows.isEmpty()) {
            messages.send(sender, Messages.HELP_EMPTY);
        } else {
            // Both bounds are clamped to the list size, so subList, which is end-exclusive, never
            // goes out of range on the last, partial page.
            int from = Math.min((page - 1) * PAGE_SIZE, rows.size());
            int to = Math.min(page * PAGE_SIZE, rows.size());
            for (Row row : rows.subList(from, to)) {
                if (row.pluginName != null) {
                    sendPluginRow(sender, row.pluginName);
                } else {
                    sendCommandRow(sender, row.entry);
                }
            }
        }

        blankLine(sender);
        // The footer links run "/help <n>", which goes back through the page-only argument path.
        sendFooter(sender, page, pages, "/help ");
        sendBorder(sender);
    }

    private void renderPluginMenu(CommandSender sender, String pluginName,
                                  List<HideService.HelpEntry> entries, int requestedPage) {
        // Same paging arithmetic as the main menu, applied to this plugin's commands only.
        int pages = Math.max(1, (entries.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = Math.max(1, Math.min(requestedPage, pages));
        MessageManager messages = plugin.getMessageManager();

        sendBorder(sender);
        messages.send(sender, Messages.HELP_PLUGIN_HEADER, "{plugin}", pluginName);
        messages.send(sender, Messages.HELP_PLUGIN_SUBTITLE, "{plugin}", pluginName);
        blankLine(sender);

        int from = Math.min((page - 1) * PAGE_SIZE, entries.size());
        int to = Math.min(page * PAGE_SIZE, entries.size());
        for (HideService.HelpEntry entry : entries.subList(from, to)) {
            sendCommandRow(sender, entry);
        }

        blankLine(sender);
        // A link such as "/help plugin:Essentials 2" parses back as the query "plugin:Essentials"
        // on page 2, because a trailing page token is split off.
        sendFooter(sender, page, pages, "/help plugin:" + pluginName + " ");
        sendBorder(sender);
    }

    private void renderCommandInfo(CommandSender sender, HideService.HelpEntry entry, boolean canSeeInfo,
                                   String query, List<HideService.HelpEntry> related) {
        MessageManager messages = plugin.getMessageManager();
        String description = displayDescription(entry);
        // With no declared usage, the card shows "/" followed by the path.
        String usage = entry.usage() != null && !entry.usage().isBlank()
                ? entry.usage()
                : "/" + entry.path();
        // With no permission node, the card shows the resolved "none" message. That message
        // becomes "" if it does not resolve.
        String permission = entry.permission() != null && !entry.permission().isBlank()
                ? entry.permission()
                : safeResolve(Messages.HELP_NONE);

        sendBorder(sender);
        messages.send(sender, Messages.HELP_COMMAND_HEADER, "{command}", entry.path());
        blankLine(sender);
        if (canSeeInfo) {
            // The owning plugin line is shown only to holders of the info permission.
            messages.send(sender, Messages.HELP_COMMAND_PLUGIN, "{plugin}", entry.owner());
        }
        messages.send(sender, Messages.HELP_COMMAND_DESCRIPTION, "{description}", description);

        // For Allium's own subcommands the live CommandSpec is the source of truth, so render
        // the detailed per-usage card; everything else keeps the flat metadata line.
        CommandSpec spec = alliumSpec(entry);
        if (spec != null) {
            // The root is the first word of the path. For a multi-word path, "/" plus the full
            // path is passed to select, and for a single-word path null is passed.
            String root = entry.path().split(" ", 2)[0];
            CommandUsageCard.sendUsages(plugin, sender, root,
                    CommandUsages.select(spec, entry.path().contains(" ") ? "/" + entry.path() : null));
        } else {
            String usageLine = safeResolve(Messages.HELP_COMMAND_USAGE, "{usage}", usage);
            // run is false, so clicking fills the chat box with "/path " to finish typing rather
            // than running it.
            interactive(sender, usageLine, "/" + entry.path() + " ", false,
                    "&7Click to insert &e/" + entry.path());
        }

        if (canSeeInfo) {
            // The permission line is likewise shown only with the info permission.
            messages.send(sender, Messages.HELP_COMMAND_PERMISSION, "{permission}", permission);
        }

        // Empty whenever the query started with "/" or the sender has the info permission, so the
        // section is skipped then.
        if (!related.isEmpty()) {
            blankLine(sender);
            messages.send(sender, Messages.HELP_RELATED_HEADER, "{query}", query);
            for (HideService.HelpEntry item : related) {
                sendCommandRow(sender, item);
            }
        }
        sendBorder(sender);
    }

    /**
     * Returns the live {@link CommandSpec} family for {@code entry} when it is one of Allium's
     * own commands, or {@code null} when its usages should come from the flat label. Entries
     * owned by any other plugin are excluded by the owner check, so Allium usages are never
     * rendered over a foreign command.
     */
    private CommandSpec alliumSpec(HideService.HelpEntry entry) {
        // Returns null unless the entry's owner equals this plugin's name, ignoring case, and a
        // command manager exists.
        if (plugin.getCommandManager() == null || entry.owner() == null
                || plugin.getName() == null || !entry.owner().equalsIgnoreCase(plugin.getName())) {
            return null;
        }
        // The spec is looked up by the root label only, so every subcommand path shares its root's
        // spec.
        return plugin.getCommandManager().getFamilyPolicy()
                .findSpec(entry.path().split(" ", 2)[0]).orElse(null);
    }

    private void renderSearchResults(CommandSender sender, String query,
                                     List<HideService.HelpEntry> matches, int requestedPage) {
        // Same paging arithmetic as the other views, over the ranked matches.
        int pages = Math.max(1, (matches.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = Math.max(1, Math.min(requestedPage, pages));
        MessageManager messages = plugin.getMessageManager();

        sendBorder(sender);
        messages.send(sender, Messages.HELP_SEARCH_HEADER, "{query}", query);
        blankLine(sender);

        int from = Math.min((page - 1) * PAGE_SIZE, matches.size());
        int to = Math.min(page * PAGE_SIZE, matches.size());
        for (HideService.HelpEntry entry : matches.subList(from, to)) {
            sendCommandRow(sender, entry);
        }

        blankLine(sender);
        // A link such as "/help ban 2" re-enters execute with query "ban" on page 2. An exact
        // match with an explicit page lands back on this search view.
        sendFooter(sender, page, pages, "/help " + query + " ");
        sendBorder(sender);
    }

    private void renderUnknown(CommandSender sender, String query,
                               List<HideService.HelpEntry> entries, boolean canSeePlugins) {
        // Unknown-query page: a header, a variant message, then up to MAX_SUGGESTIONS clickable
        // near-miss command paths.
        MessageManager messages = plugin.getMessageManager();

        sendBorder(sender);
        messages.send(sender, Messages.HELP_UNKNOWN_HEADER, "{query}", query);
        blankLine(sender);
        // Senders who can see plugins get the variant message that covers plugin names as well.
        messages.send(sender, canSeePlugins ? Messages.HELP_UNKNOWN_PLUGIN : Messages.HELP_UNKNOWN,
                "{query}", query);

        // Candidates are every visible path; multi-word paths are skipped inside suggestCommands.
        List<String> closest = suggestCommands(query,
                entries.stream().map(HideService.HelpEntry::path).toList(), MAX_SUGGESTIONS);
        if (!closest.isEmpty()) {
            messages.send(sender, Messages.HELP_DID_YOU_MEAN);
            for (String candidate : closest) {
                String line = safeResolve(Messages.HELP_SUGGESTION, "{command}", candidate);
                // Each suggestion runs "/help /<candidate>", the forced-command form, so it opens
                // that command's card.
                interactive(sender, line, "/help /" + candidate, true,
                        "&7Click to view help for &e/" + candidate);
            }
        }
        sendBorder(sender);
    }

    private void sendPluginRow(CommandSender sender, String pluginName) {
        // A plugin row in the main menu.
        String line = safeResolve(Messages.HELP_PLUGIN_ENTRY, "{plugin}", pluginName);
        // Clicking runs the plugin: filter for this plugin.
        interactive(sender, line, "/help plugin:" + pluginName, true,
                "&7Click to view commands for &e" + pluginName);
    }

    private void sendCommandRow(CommandSender sender, HideService.HelpEntry entry) {
        // The row text, the hover usage and the hover description all use the same fallbacks as
        // the command card.
        String description = displayDescription(entry);
        String line = safeResolve(Messages.HELP_ENTRY,
                "{command}", entry.path(),
                "{description}", description);
        String usage = entry.usage() != null && !entry.usage().isBlank()
                ? entry.usage() : "/" + entry.path();
        String hover = "&6Usage: &f" + usage
                + "\n&6Description: &f" + description
                + "\n&7Click for command help";
        // The "/" prefix makes a click open this command's own card, even when a plugin with the
        // same name exists.
        interactive(sender, line, "/help /" + entry.path(), true, hover);
    }

    private void sendFooter(CommandSender sender, int page, int pages, String commandPrefix) {
        // Delegates to the shared static renderer, passing this instance's plugin.
        sendFooter(plugin, sender, page, pages, commandPrefix);
    }

    /**
     * Shared prev/indicator/next footer renderer.
     *
     * <p>Players get an interactive component line (clickable previous/next); the console gets
     * a plain joined fallback. {@code commandPrefix} is the full command text up to but not
     * including the target page, e.g. {@code "/help "}.
     */
    public static void sendFooter(PluginStart plugin, CommandSender sender, int page, int pages,
                                  String commandPrefix) {
        // resolve may return null, and Objects.toString turns that into "". On page 1 the disabled
        // variant of "previous" is used, and on the last page the disabled variant of "next".
        MessageManager messages = plugin.getMessageManager();
        String prevText = Objects.toString(messages.resolve(page > 1
                ? Messages.HELP_PREVIOUS
                : Messages.HELP_PREVIOUS_DISABLED), "");
        String pageText = Objects.toString(messages.resolve(Messages.HELP_PAGE,
                "{page}", Integer.toString(page),
                "{pages}", Integer.toString(pages)), "");
        String nextText = Objects.toString(messages.resolve(page < pages
                ? Messages.HELP_NEXT
                : Messages.HELP_NEXT_DISABLED), "");

        // For players, only a part that has a neighbouring page gets a click and hover. The
        // disabled text is sent inert.
        if (sender instanceof Player player) {
            List<BaseComponent> all = new ArrayList<>();

            BaseComponent[] prevParts = SpigotComponents.of(TextFormatter.parse(prevText));
            if (page > 1) {
                // Runs the prefix plus the page number, so "/help " on page 3 gives "/help 2".
                ClickEvent click = new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                        commandPrefix + (page - 1));
                HoverEvent hover = new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        SpigotComponents.of(TextFormatter.parse(
                                "&7Go to page &e" + (page - 1))));
                for (BaseComponent part : prevParts) {
                    part.setClickEvent(click);
                    part.setHoverEvent(hover);
                }
            }
            all.addAll(Arrays.asList(prevParts));

            // Single spaces separate the three parts, matching the console's joined layout.
            all.add(new TextComponent(" "));
            all.addAll(Arrays.asList(SpigotComponents.of(TextFormatter.parse(pageText))));
            all.add(new TextComponent(" "));

            BaseComponent[] nextParts = SpigotComponents.of(TextFormatter.parse(nextText));
            if (page < pages) {
                // Same as previous, one page forward: "/help plugin:X " on page 1 of 3 gives
                // "/help plugin:X 2".
                ClickEvent click = new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                        commandPrefix + (page + 1));
                HoverEvent hover = new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        SpigotComponents.of(TextFormatter.parse(
                                "&7Go to page &e" + (page + 1))));
                for (BaseComponent part : nextParts) {
                    part.setClickEvent(click);
                    part.setHoverEvent(hover);
                }
            }
            all.addAll(Arrays.asList(nextParts));

            // All footer parts go out as one chat line.
            player.spigot().sendMessage(all.toArray(BaseComponent[]::new));
        } else {
            // Console and other non-player senders get the plain joined text with no click
            // targets.
            TextSender.send(sender, prevText + " " + pageText + " " + nextText);
        }
    }

    private void sendBorder(CommandSender sender) {
        // Borders bracket every view.
        plugin.getMessageManager().send(sender, Messages.HELP_BORDER);
    }

    private static void blankLine(CommandSender sender) {
        // An empty message gives a visual blank line between sections.
        sender.sendMessage("");
    }

    private String displayDescription(HideService.HelpEntry entry) {
        String desc = entry.description();
        // A null or blank description is replaced by the resolved no-description message.
        return desc == null || desc.isBlank()
                ? safeResolve(Messages.HELP_NO_DESCRIPTION)
                : desc;
    }

    private String safeResolve(Messages message, String... replacements) {
        String resolved = plugin.getMessageManager().resolve(message, replacements);
        // Null becomes "", so callers can concatenate or parse the result without null checks.
        return resolved == null ? "" : resolved;
    }

    private static HideService.HelpEntry findExactCommand(List<HideService.HelpEntry> entries, String query) {
        for (HideService.HelpEntry e : entries) {
            // Linear scan that compares the full path ignoring case.
            if (e.path().equalsIgnoreCase(query)) {
                return e;
            }
        }
        return null;
    }

    private static List<HideService.HelpEntry> commandsForPlugin(List<HideService.HelpEntry> entries,
                                                                 String pluginName) {
        // Keeps entry order, so element 0 supplies the canonical owner name. An unknown plugin
        // yields an empty list.
        return entries.stream()
                .filter(e -> e.owner() != null && e.owner().equalsIgnoreCase(pluginName))
                .toList();
    }

    /** Substring + prefix search, ordered by relevance: exact, prefix, contains, description. */
    static List<HideService.HelpEntry> searchCommands(List<HideService.HelpEntry> entries, String query) {
        // Example with "ban": path "ban" ranks 0, "banlist" ranks 1, "tempban" ranks 2, and an
        // entry with "ban" only in its description ranks 3. Each entry takes only its best tier,
        // and ties sort by path ignoring case.
        String needle = query.toLowerCase(Locale.ROOT);
        record Ranked(HideService.HelpEntry entry, int rank) {}
        List<Ranked> matches = new ArrayList<>();
        for (HideService.HelpEntry e : entries) {
            String path = e.path().toLowerCase(Locale.ROOT);
            String desc = Objects.toString(e.description(), "").toLowerCase(Locale.ROOT);
            if (path.equals(needle)) matches.add(new Ranked(e, 0));
            else if (path.startsWith(needle)) matches.add(new Ranked(e, 1));
            else if (path.contains(needle)) matches.add(new Ranked(e, 2));
            else if (desc.contains(needle)) matches.add(new Ranked(e, 3));
        }
        matches.sort(Comparator.comparingInt(Ranked::rank)
                .thenComparing(r -> r.entry().path(), String.CASE_INSENSITIVE_ORDER));
        return matches.stream().map(Ranked::entry).toList();
    }

    /** Levenshtein-based typo suggestions; empty or overlong queries, multi-word candidates, and far-off matches are skipped. */
    static List<String> suggestCommands(String input, Collection<String> candidates, int limit) {
        String needle = input.toLowerCase(Locale.ROOT);
        // Empty or overlong input returns nothing. The 64-character cap bounds the quadratic
        // distance computation.
        if (needle.isEmpty() || needle.length() > 64) {
            return List.of();
        }
        // Longer words tolerate more typos. "tleport" (7 characters) against "teleport" has
        // distance 1 within the limit of 3, and "bna" against "ban" has distance 2 within the
        // limit of 2.
        int maxDistance = needle.length() >= 6 ? 3 : 2;
        record Scored(String candidate, int score) {}

        List<Scored> scored = new ArrayList<>();
        for (String candidate : candidates) {
            if (candidate == null || candidate.isBlank() || candidate.contains(" ")) {
                continue;
            }
            String lower = candidate.toLowerCase(Locale.ROOT);
            // Identical names are skipped, since that command exists. The length check is a cheap
            // filter, because the edit distance is always at least the length difference.
            if (!lower.equals(needle) && Math.abs(lower.length() - needle.length()) <= maxDistance) {
                int dist = levenshtein(needle, lower);
                if (dist <= maxDistance) {
                    scored.add(new Scored(candidate, dist));
                }
            }
        }
        // Closest first, ties sorted alphabetically ignoring case, then cut to limit.
        scored.sort(Comparator.comparingInt(Scored::score)
                .thenComparing(Scored::candidate, String.CASE_INSENSITIVE_ORDER));
        return scored.stream().limit(limit).map(Scored::candidate).toList();
    }

    private static int levenshtein(String a, String b) {
        // Two-row Levenshtein. prev holds distances from a's previous prefix to each prefix of b,
        // and row 0 is 0..b.length().
        int[] prev = new int[b.length() + 1];
        for (int j = 0; j < prev.length; j++) {
            prev[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            int[] next = new int[prev.length];
            next[0] = i;
            for (int j = 1; j < next.length; j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                // The minimum of insertion, deletion, and substitution or match. For example,
                // "kit" against "kits" ends at 1.
                next[j] = Math.min(Math.min(next[j - 1] + 1, prev[j] + 1), prev[j - 1] + cost);
            }
            prev = next;
        }
        return prev[b.length()];
    }

    private static boolean isPageToken(String token) {
        // Only unsigned digit strings count, so "-1" or "+2" is treated as a query.
        return token != null && token.matches("[0-9]+");
    }

    private static int parsePage(String token) {
        try {
            int value = Integer.parseInt(token);
            // "0" becomes page 1, and a value past int range becomes Integer.MAX_VALUE, which the
            // renderers clamp to the last page.
            return Math.max(1, value);
        } catch (NumberFormatException overflow) {
            // Callers parse only digit-only tokens, so the sole failure mode is a value too large
            // for int. Collapsing it to Integer.MAX_VALUE keeps page parsing total; the renderers
            // clamp the result into range.
            return Integer.MAX_VALUE;
        }
    }

    /** Sends a component line for players (clickable); plain text for the console. */
    static void interactive(CommandSender sender, String text, String command, boolean run,
                            String hoverText) {
        // When spigot() returns null the line falls back to plain text.
        if (sender instanceof Player player && player.spigot() != null) {
            BaseComponent[] parts = SpigotComponents.of(TextFormatter.parse(text));
            // run selects RUN_COMMAND, which executes on click. Otherwise SUGGEST_COMMAND only
            // places the command in the chat box.
            ClickEvent click = new ClickEvent(run
                    ? ClickEvent.Action.RUN_COMMAND : ClickEvent.Action.SUGGEST_COMMAND,
                    command);
            // A null or empty hover text leaves the line without a tooltip.
            HoverEvent hover = (hoverText == null || hoverText.isEmpty())
                    ? null
                    : new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    SpigotComponents.of(TextFormatter.parse(hoverText)));
            // Parsing can yield several components, so each one gets the click and hover and the
            // whole line stays clickable.
            for (BaseComponent part : parts) {
                part.setClickEvent(click);
                if (hover != null) {
                    part.setHoverEvent(hover);
                }
            }
            player.spigot().sendMessage(parts);
        } else {
            TextSender.send(sender, text);
        }
    }

    /**
     * Exactly one field is set, through the two factories. renderMainMenu treats a non-null
     * pluginName as a plugin row and anything else as a command row.
     */
    private record Row(String pluginName, HideService.HelpEntry entry) {
        static Row plugin(String name) {
            return new Row(name, null);
        }

        static Row command(HideService.HelpEntry entry) {
            return new Row(null, entry);
        }
    }
}
