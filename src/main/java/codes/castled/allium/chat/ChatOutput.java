/*
 * Turns a chat template and its placeholder values into two serialized component messages, one for
 * ordinary viewers and one for staff, and also sends, replays and builds blank lines. prepare
 * resolves token aliases, hides placeholders behind private-use code points, parses the styled
 * text and rebuilds each glyph as components. Identity placeholders such as name, prefix and
 * suffix get hover and click decorations read from the chat-hover config, and the staff copy can
 * instead carry a delete hover and a /delmsg click. The decoration, configuredClick, substitute
 * and glyphs helpers build those events, and Hooks lets callers plug in expansion, glyph
 * components and hover frames.
 */
package codes.castled.allium.chat;

import codes.castled.allium.text.FormattedText;
import codes.castled.allium.text.FormattedText.StyledGlyph;
import codes.castled.allium.text.SpigotComponents;
import codes.castled.allium.text.TextFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** Builds chat components for ordinary and staff audiences. */
public final class ChatOutput {
    private ChatOutput() {
    }

    /**
     * Legacy and third-party placeholder spellings mapped onto the brace tokens this class works
     * with; for example both <display_name> and %allium_nickname% become {name}.
     */
    private static final Map<String, String> TOKENS = Map.ofEntries(
            Map.entry("<message>", "{message}"), Map.entry("<prefix>", "{prefix}"),
            Map.entry("<suffix>", "{suffix}"), Map.entry("<display_name>", "{name}"),
            Map.entry("<name>", "{name}"), Map.entry("<player>", "{player}"),
            Map.entry("%allium_nickname%", "{name}"), Map.entry("%allium_gradientdisplayname%", "{gradient_name}"),
            Map.entry("%gradient_displayname%", "{gradient_name}"), Map.entry("%luckperms_prefix%", "{prefix}"),
            Map.entry("%luckperms_suffix%", "{suffix}"));
    /**
     * Placeholder keys that identify the sender; only these get hover and click decorations in
     * prepare, and substitute fills only these from values.
     */
    private static final Set<String> IDENTITY = Set.of("name", "gradient_name", "player", "discord_username", "prefix", "suffix");
    /**
     * Matches a whole hover line of [frame] or [frame:name], case-insensitively; group 1 is the
     * optional name, which decoration still validates.
     */
    private static final Pattern FRAME = Pattern.compile("\\[frame(?::([^\\]]*))?\\]",
            Pattern.CASE_INSENSITIVE);
    /**
     * Matches <glyph:id> tags inside hover lines; the captured id is what Hooks.glyph receives.
     */
    private static final Pattern GLYPH = Pattern.compile("<glyph:([a-zA-Z0-9_./-]+)>");

    /**
     * Caller extension points: expand rewrites a string before parsing, glyph maps an id to a
     * component or null to drop the tag, and frame wraps hover lines under a frame name or returns
     * null to fall back to plain newline joining.
     */
    record Hooks(UnaryOperator<String> expand,
                 Function<String, BaseComponent> glyph,
                 BiFunction<String, List<BaseComponent[]>, BaseComponent[]> frame) {
        /**
         * No-op hooks: text is left as is, every glyph tag is removed, and hovers are always plain
         * joined lines.
         */
        static final Hooks PLAIN = new Hooks(
                UnaryOperator.identity(), id -> null, (name, lines) -> null);
    }

    /**
     * The two serialized JSON messages produced for one chat line; forViewer picks one per
     * recipient.
     */
    record Audience(String ordinary, String staff) {
        String forViewer(Player viewer) {
            // Only staff receive the delete affordance.
            return viewer.hasPermission("allium.delmsg") || viewer.hasPermission("allium.deletemsg")
                    || viewer.hasPermission("allium.staff") ? staff : ordinary;
        }
    }

    /**
     * A hover and click pair applied by reference to every component of one role, so those
     * components share the same event objects; either event may be null.
     */
    private record Decoration(HoverEvent hover, ClickEvent click) {
        void apply(BaseComponent component) {
            component.setHoverEvent(hover);
            component.setClickEvent(click);
        }
    }

    /** Renders a template for a single viewer without extra hooks. */
    static String render(String template, Map<String, FormattedText> values, Player viewer, String id,
                         String realName, String group, ConfigurationSection config) {
        return prepare(template, values, id, realName, group, config, Hooks.PLAIN).forViewer(viewer);
    }

    static Audience prepare(String raw, Map<String, FormattedText> values, String id, String realName,
                            String group, ConfigurationSection config, Hooks hooks) {
        // Aliases are resolved first so that, for example, <prefix> in the raw template is caught
        // as {prefix} by the loop below.
        String template = aliases(raw);
        LinkedHashMap<Integer, String> placeholders = new LinkedHashMap<>();
        // Placeholders are swapped for private-use code points so they survive formatting.
        int next = 0xE100;
        // Each key takes the next code point whether or not its token appears, so codes follow the
        // iteration order of values; with keys name then message, {name} becomes U+E100 and
        // {message} U+E101.
        for (String key : values.keySet()) {
            int cp = next++;
            String token = "{" + key + "}";
            if (template.contains(token)) {
                template = template.replace(token, Character.toString(cp));
                placeholders.put(cp, key);
            }
        }
        // Chooses which role carries the staff delete decoration. player counts as name, and
        // prefix or suffix fall back to name when that placeholder is missing from the template or
        // renders blank; any other value is kept, and one matching no role leaves staff copies
        // decorated like the ordinary ones.
        String mode = config.getString("chat-hover.delete-hover-mode", "prefix").toLowerCase(Locale.ROOT);
        if (mode.equals("player") || ((mode.equals("prefix") || mode.equals("suffix"))
                && (!placeholders.containsValue(mode) || values.get(mode).toPlainText().isBlank()))) {
            mode = "name";
        }
        ArrayList<BaseComponent> ordinary = new ArrayList<>();
        ArrayList<BaseComponent> staff = new ArrayList<>();
        HashMap<String, Decoration> decorations = new HashMap<>();
        HashMap<String, Decoration> staffDecorations = new HashMap<>();
        // The expand hook runs on the template after placeholders are hidden, so it never sees or
        // changes the values themselves.
        for (StyledGlyph glyph : TextFormatter.parse(hooks.expand().apply(template)).glyphs()) {
            String key = placeholders.get(glyph.codePoint());
            // A placeholder value is restyled by inherit with the style of the code point that
            // stood for it, so an unstyled name picks up the template colour around it.
            FormattedText value = key == null ? new FormattedText(List.of(glyph)) : inherit(values.get(key), glyph);
            BaseComponent[] nodes = SpigotComponents.of(value);
            // Literal glyphs and non-identity values go undecorated into both audiences, as the
            // same component objects in each list.
            if (key == null || !IDENTITY.contains(key)) {
                ordinary.addAll(Arrays.asList(nodes));
                staff.addAll(Arrays.asList(nodes));
                continue;
            }
            // discord_username, name, gradient_name and player all fall under the name role.
            String role = key.equals("prefix") || key.equals("suffix") ? key : "name";
            boolean visibleToStaff = !key.equals("discord_username");
            // A Discord username is decorated only when name is the delete mode; it then gets no
            // configured hover or click, only the staff delete decoration.
            if (!visibleToStaff && !role.equals(mode)) {
                ordinary.addAll(Arrays.asList(nodes));
                staff.addAll(Arrays.asList(nodes));
                continue;
            }
            ConfigurationSection roleConfig = visibleToStaff ? section(config, group, role) : null;
            // Decorations are built once per role per message, with Discord usernames cached apart,
            // and shared by every node of that role.
            String cacheKey = visibleToStaff ? role : key;
            Decoration normal = decorations.computeIfAbsent(cacheKey, unused ->
                    decoration(roleConfig, values, realName, group, id, false, hooks));
            // Only the delete-mode role gets a staff-specific decoration; other roles show staff
            // the same hover and click as ordinary viewers.
            Decoration enhanced = role.equals(mode)
                    ? staffDecorations.computeIfAbsent(cacheKey, unused -> decoration(roleConfig, values, realName, group, id, true, hooks))
                    : normal;
            for (BaseComponent node : nodes) {
                // The copy is taken before decorating, so the ordinary node and the staff node end
                // up with different events.
                BaseComponent privilegedCopy = node.duplicate();
                normal.apply(node);
                enhanced.apply(privilegedCopy);
                ordinary.add(node);
                staff.add(privilegedCopy);
            }
        }
        return new Audience(tag(ordinary, id), tag(staff, id));
    }

    /**
     * Serializes the components as one JSON array and tags it with the same id marker form
     * ChatPacketMirror uses for untagged messages.
     */
    private static String tag(List<BaseComponent> components, String id) {
        return ChatIdentity.tag(ComponentSerializer.toString(components.toArray(BaseComponent[]::new)),
                "allium:chat:id:" + id);
    }

    /**
     * Looks up chat-hover.groups.<group>.<role>, falling back to the default group's section; null
     * when neither exists, which leaves the role without configured hover or click.
     */
    private static ConfigurationSection section(
            ConfigurationSection config, String group, String role) {
        ConfigurationSection chosen =
                config.getConfigurationSection("chat-hover.groups." + group + "." + role);
        return chosen == null ? config.getConfigurationSection("chat-hover.groups.default." + role) : chosen;
    }

    private static Decoration decoration(ConfigurationSection section,
                                         Map<String, FormattedText> values, String realName, String group,
                                         String id, boolean staff, Hooks hooks) {
        // hover may be a single string or a list of strings; a missing section gives no configured
        // lines.
        List<String> rawLines = section == null ? List.of()
                : section.isString("hover") ? List.of(section.getString("hover")) : section.getStringList("hover");
        List<BaseComponent[]> lines = new ArrayList<>();
        String frame = null;
        for (String raw : rawLines) {
            // Substitution uses styled legacy text so identity values keep their formatting inside
            // the hover.
            String substituted = hooks.expand().apply(substitute(raw, values, realName, group, true));
            Matcher matcher = FRAME.matcher(substituted.strip());
            // Only the first frame line is consumed; later ones fall through as ordinary text. No
            // name, or one that is not 1 to 48 letters, digits or underscores, requests auto.
            if (frame == null && matcher.matches()) {
                String requested = matcher.group(1);
                frame = requested != null && requested.matches("[a-zA-Z0-9_]{1,48}") ? requested : "auto";
                continue;
            }
            // A limit of -1 keeps trailing empty pieces, so "a\n" yields two lines, the second one
            // blank.
            for (String split : substituted.split("\\n", -1)) {
                lines.add(glyphs(split, hooks));
            }
        }
        if (staff) {
            // A blank separator goes before the delete lines unless the hover is empty or already
            // ends in an empty line.
            if (!lines.isEmpty() && lines.get(lines.size() - 1).length > 0) {
                lines.add(new BaseComponent[0]);
            }
            lines.add(SpigotComponents.of(TextFormatter.parse("&cClick to delete this message")));
            lines.add(SpigotComponents.of(TextFormatter.parse("&8[&f" + id + "&8]")));
        }
        // The frame hook gets an immutable copy; if it returns null the lines are joined with
        // newlines instead.
        BaseComponent[] hover = frame == null ? null : hooks.frame().apply(frame, List.copyOf(lines));
        if (hover == null) {
            hover = join(lines);
        }
        // With no lines there is no hover at all, so a frame-only section shows nothing to
        // ordinary viewers; staff always have at least the two delete lines.
        HoverEvent hoverEvent = lines.isEmpty() ? null : new HoverEvent(HoverEvent.Action.SHOW_TEXT, hover);
        // The staff decoration replaces any configured click with a suggested /delmsg command for
        // this message id.
        ClickEvent click = staff ? new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/delmsg " + id)
                : configuredClick(section, values, realName, group, hooks);
        return new Decoration(hoverEvent, click);
    }

    private static ClickEvent configuredClick(ConfigurationSection section,
                                              Map<String, FormattedText> values, String realName,
                                              String group, Hooks hooks) {
        if (section == null) {
            return null;
        }
        // A missing action means suggest-command; an unrecognised one disables the click.
        ClickEvent.Action action = switch (section.getString("action", "suggest-command")
                .toLowerCase(Locale.ROOT)) {
            case "run-command" -> ClickEvent.Action.RUN_COMMAND;
            case "open-url" -> ClickEvent.Action.OPEN_URL;
            case "copy-to-clipboard" -> ClickEvent.Action.COPY_TO_CLIPBOARD;
            case "suggest-command" -> ClickEvent.Action.SUGGEST_COMMAND;
            default -> null;
        };
        if (action == null) {
            return null;
        }
        // copy-to-clipboard reads content first and falls back to click.
        String value = section.getString("click", "");
        if (action == ClickEvent.Action.COPY_TO_CLIPBOARD) {
            value = section.getString("content", value);
        }
        // Values go in as plain text, since a click payload carries no formatting; an empty result
        // yields no click.
        value = hooks.expand().apply(substitute(value, values, realName, group, false));
        return value.isEmpty() ? null : new ClickEvent(action, value);
    }

    private static String aliases(String text) {
        for (var e : TOKENS.entrySet()) {
            text = text.replace(e.getKey(), e.getValue());
        }
        return text;
    }

    /**
     * {player} and {group} are replaced before the identity values, so {player} always takes the
     * real name, never a player entry from values; real and group must not be null, since
     * String.replace rejects a null replacement.
     */
    private static String substitute(String text, Map<String, FormattedText> values,
                                     String real, String group, boolean styled) {
        text = aliases(text).replace("{player}", real).replace("{group}", group);
        for (String key : IDENTITY) {
            FormattedText value = values.get(key);
            if (value != null) {
                text = text.replace("{" + key + "}", styled ? value.toLegacy() : value.toPlainText());
            }
        }
        return text;
    }

    /**
     * Builds one hover line, turning each <glyph:id> tag into the component from Hooks.glyph;
     * lines without tags are parsed directly.
     */
    private static BaseComponent[] glyphs(String line, Hooks hooks) {
        Matcher matcher = GLYPH.matcher(line);
        if (!matcher.find()) {
            return SpigotComponents.of(TextFormatter.parse(line));
        }
        ArrayList<BaseComponent> output = new ArrayList<>();
        StringBuilder sanitized = new StringBuilder();
        ArrayList<BaseComponent> specials = new ArrayList<>();
        // Glyph tags become private-use sentinels, then are swapped back after parsing.
        do {
            BaseComponent component = hooks.glyph().apply(matcher.group(1));
            // The nth resolved glyph becomes code point 0xF0000+n, its index in specials, and tags
            // the hook rejects are simply removed; "a<glyph:x>b" with x resolved becomes a,
            // U+F0000, b.
            String sentinel = component == null ? "" : Character.toString(0xF0000 + specials.size());
            if (component != null) {
                specials.add(component);
            }
            matcher.appendReplacement(sanitized, sentinel);
        } while (matcher.find());
        matcher.appendTail(sanitized);
        ArrayList<StyledGlyph> plain = new ArrayList<>();
        for (StyledGlyph glyph : TextFormatter.parse(sanitized.toString()).glyphs()) {
            // A glyph in the sentinel range flushes the text gathered so far as its own components
            // and then inserts the special component; the copy keeps the flushed text intact when
            // plain is cleared.
            int index = glyph.codePoint() - 0xF0000;
            if (index >= 0 && index < specials.size()) {
                output.addAll(Arrays.asList(SpigotComponents.of(new FormattedText(List.copyOf(plain)))));
                plain.clear();
                output.add(specials.get(index));
            } else {
                plain.add(glyph);
            }
        }
        output.addAll(Arrays.asList(SpigotComponents.of(new FormattedText(plain))));
        return output.toArray(BaseComponent[]::new);
    }

    /**
     * Puts a newline TextComponent between each pair of lines and none after the last; an empty
     * list gives an empty array.
     */
    private static BaseComponent[] join(List<BaseComponent[]> lines) {
        ArrayList<BaseComponent> output = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                output.add(new TextComponent("\n"));
            }
            output.addAll(Arrays.asList(lines.get(i)));
        }
        return output.toArray(BaseComponent[]::new);
    }

    /** Makes unstyled identity glyphs inherit the style at their placeholder. */
    public static FormattedText inherit(FormattedText value, StyledGlyph marker) {
        ArrayList<StyledGlyph> glyphs = new ArrayList<>();
        for (StyledGlyph glyph : value.glyphs()) {
            // A glyph is unstyled when it has neither an RGB colour (-1) nor a legacy colour char,
            // and then takes the marker's colour; decorations come from the marker only when the
            // glyph has none, so a plain name placed in bold red text comes out bold red.
            boolean unstyled = glyph.rgb() == -1 && glyph.legacyColorChar() == '\0';
            glyphs.add(new StyledGlyph(glyph.codePoint(),
                    unstyled ? marker.rgb() : glyph.rgb(),
                    unstyled ? marker.legacyColorChar() : glyph.legacyColorChar(),
                    glyph.decorations() != 0 ? glyph.decorations() : marker.decorations()));
        }
        return new FormattedText(glyphs);
    }

    /** Sends a serialized component as a system message. */
    public static void send(Player player, String json) {
        // The JSON is parsed back into components and sent as a system message, the packet type
        // ChatPacketMirror intercepts.
        player.spigot().sendMessage(ChatMessageType.SYSTEM, ComponentSerializer.parse(json));
    }

    /** Resends a stored message marked as a replay. */
    public static void replay(Player player, String json) {
        // Tagged with the replay marker rather than a message id; ChatPacketMirror passes through
        // any packet whose metadata reports a replay.
        send(player, ChatIdentity.tag(json, "allium:chat:replay"));
    }

    /** Encodes an index as five space characters, so each index gives a distinct blank line. */
    public static String blank(int index) {
        char[] alphabet = {' ', '\u2000', '\u2001', '\u2002', '\u2003', '\u2004', '\u2005', '\u2006', '\u2007', '\u2008',
                '\u2009', '\u200a'};
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            out.append(alphabet[index % alphabet.length]);
            index /= alphabet.length;
        }
        return ComponentSerializer.toString(new TextComponent(out.toString()));
    }
}
