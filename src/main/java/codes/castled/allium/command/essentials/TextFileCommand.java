package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.HelpCommand;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.customtext.CustomTextDocument;
import codes.castled.allium.message.Messages;
import codes.castled.allium.text.TextFile;

import java.util.List;
import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Owns the whole {@code info}/{@code customtext}/{@code motd}/{@code rules} family.
 *
 * <p>Each instance is one command bound to one {@link CommandSpec} and one text file:
 * <ul>
 *   <li>{@code info} &#8594; {@code info.txt}.</li>
 *   <li>{@code customtext} &#8594; {@code custom.txt} (with {@code customtext.txt} as a second name).</li>
 *   <li>{@code motd} &#8594; {@code motd.txt}, {@code rules} &#8594; {@code rules.txt}.</li>
 * </ul>
 *
 * <p>Arguments are {@code [<section>] [<page>]}: the first token names a section and a following
 * number selects that page.
 */
public final class TextFileCommand implements SpecCommandHandler {

    private final PluginStart plugin;
    private final CommandSpec spec;
    private final TextFile file;
    private final Messages missing;

    public TextFileCommand(PluginStart plugin, CommandSpec spec, String fileName, Messages missing) {
        // A single file name gives a TextFile with no second name, unlike customText.
        this(plugin, spec, new TextFile(plugin, fileName), missing);
    }

    private TextFileCommand(PluginStart plugin, CommandSpec spec, TextFile file, Messages missing) {
        this.plugin = plugin;
        this.spec = spec;
        this.file = file;
        this.missing = missing;
    }

    public static TextFileCommand info(PluginStart plugin) {
        return new TextFileCommand(plugin, CoreCommandSpecs.INFO, "info.txt", Messages.INFO_MISSING);
    }

    public static TextFileCommand customText(PluginStart plugin) {
        return new TextFileCommand(plugin, CoreCommandSpecs.CUSTOMTEXT,
                new TextFile(plugin, "custom.txt", "customtext.txt"), Messages.CUSTOMTEXT_MISSING);
    }

    public static TextFileCommand motd(PluginStart plugin) {
        return new TextFileCommand(plugin, CoreCommandSpecs.MOTD, "motd.txt", Messages.MOTD_MISSING);
    }

    public static TextFileCommand rules(PluginStart plugin) {
        return new TextFileCommand(plugin, CoreCommandSpecs.RULES, "rules.txt", Messages.RULES_MISSING);
    }

    @Override
    public CommandSpec spec() {
        return spec;
    }

    /** The text file this instance is bound to. */
    public String fileName() {
        return file.fileName();
    }

    /** Installs the default copy of the text file. */
    public void installDefault() {
        file.installDefault();
    }

    @Override
    public void execute(BukkitCommandContext ctx) {
        if (ctx.args().length > 2) {
            ctx.sendInvalidArgs(spec.selfUsage());
            return;
        }
        show(ctx.sender(), ctx.sender(), ctx.args(), () -> ctx.sendInvalidArgs(spec.selfUsage()));
    }

    /** Shows section/page to {@code viewer}, reporting file errors to {@code reportTo} and malformed
     *  args through {@code usage}; true when content was displayed. */
    public boolean show(CommandSender viewer, CommandSender reportTo, String[] args, Runnable usage) {
        // The file name and document are chosen per viewer, so different viewers may read
        // different files.
        String fileName = file.fileNameFor(viewer);
        final CustomTextDocument doc = file.document(viewer);
        if (doc == null) {
            UtilitySupport.send(plugin, reportTo, Messages.CUSTOMTEXT_FAILED, "{file}", fileName);
            return false;
        }
        String section = null;
        int page = 1;
        if (args.length >= 1) {
            // A lone number is a page of the index, unless a section carries that name.
            if (args.length == 1 && isPage(args[0]) && doc.section(args[0]).isEmpty()) {
                page = parsePage(args[0]);
            } else {
                section = args[0];
                if (args.length >= 2) {
                    // A second argument that is not a number shows the usage and displays nothing.
                    if (!isPage(args[1])) { usage.run(); return false; }
                    page = parsePage(args[1]);
                }
            }
        }
        // A document with sections but no index shows clickable section links instead of an
        // empty-file error.
        if (section == null && doc.index().isEmpty() && !doc.sectionNames().isEmpty()) {
            sendSections(viewer, doc);
            return true;
        }
        // An unknown section gives null here, and that case is reported below as a missing
        // section.
        List<String> lines = section == null ? doc.index() : doc.section(section).orElse(null);
        // An empty index is a problem with the whole file, reported apart from a missing section.
        if (section == null && lines.isEmpty()) {
            UtilitySupport.send(plugin, reportTo, Messages.CUSTOMTEXT_EMPTY, "{file}", fileName);
            return false;
        }
        if (lines == null || lines.isEmpty()) {
            UtilitySupport.send(plugin, reportTo, missing, "{section}", section);
            return false;
        }
        CustomTextDocument.Page shown = CustomTextDocument.page(lines, page);
        send(viewer, shown.lines());
        if (shown.pages() > 1) {
            // The footer links to the section's primary name, so paging through an alias moves
            // onto the main name.
            String name = section == null ? "" : doc.primaryName(section).orElse(section) + " ";
            HelpCommand.sendFooter(plugin, viewer, shown.page(), shown.pages(), "/" + spec.canonicalName() + " " + name);
        }
        return true;
    }

    /** Sends just the index (first page) to a player. */
    public void sendIndex(Player player) {
        CustomTextDocument doc = file.document(player);
        // Used outside the command path, so a missing file or empty index stays silent instead of
        // sending an error.
        if (doc == null || doc.index().isEmpty()) {
            return;
        }
        CustomTextDocument.Page shown = CustomTextDocument.page(doc.index(), 1);
        send(player, shown.lines());
        if (shown.pages() > 1) {
            HelpCommand.sendFooter(plugin, player, 1, shown.pages(), "/" + spec.canonicalName() + " ");
        }
    }

    public List<String> complete(CommandSender sender, String[] args) {
        if (spec.basePermission() != null && !sender.hasPermission(spec.basePermission())) {
            return List.of();
        }
        if (args.length != 1) {
            return List.of();
        }
        CustomTextDocument doc = file.document(sender);
        String prefix = args[0].toLowerCase(Locale.ROOT);
        return doc == null ? List.of() : doc.sectionNames().stream()
                .filter(name -> name.startsWith(prefix)).limit(64).toList();
    }

    /** Shown when the document has sections but no top-level index. */
    private void sendSections(CommandSender sender, CustomTextDocument doc) {
        List<String> names = doc.sectionNames().stream()
                .filter(name -> doc.primaryName(name).map(name::equals).orElse(false)).toList();
        String command = "/" + spec.canonicalName() + " ";
        String links = String.join("&7, ", names.stream()
                .map(name -> "<click:run_command:" + command + name
                        + "><hover:show_text:'&7Click to show &e" + name + "'>&e" + name + "</hover></click>")
                .toList());
        String line = plugin.getMessageManager().resolve(Messages.CUSTOMTEXT_SECTIONS,
                "{command}", spec.canonicalName(), "{sections}", links);
        if (line != null && !line.isEmpty()) {
            // Sent without multi-line expansion so the markup for the links stays on one line.
            send(sender, List.of(line), false);
        }
    }

    private void send(CommandSender sender, List<String> lines) {
        file.send(sender, lines, true);
    }

    private void send(CommandSender sender, List<String> lines, boolean expandMulti) {
        file.send(sender, lines, expandMulti);
    }

    @Nullable CustomTextDocument document() { return file.document(); }

    List<String> sections(CommandSender viewer, String prefix) {
        CustomTextDocument doc = file.document(viewer);
        String lower = prefix.toLowerCase(Locale.ROOT);
        return doc == null ? List.of() : doc.sectionNames().stream()
                .filter(name -> name.startsWith(lower)).limit(64).toList();
    }

    /** A page selector is a number of up to six digits. */
    private static boolean isPage(String raw) {
        // The six-digit cap keeps Integer.parseInt from overflowing; a page of "0" becomes 1 in
        // parsePage.
        return raw.matches("[0-9]{1,6}");
    }

    private static int parsePage(String raw) {
        return Math.max(1, Integer.parseInt(raw));
    }
}
