/*
 * Declares the fixed catalogue of command specifications. Each public constant or list describes
 * one or more commands with these parts: a name, the shared "allium" namespace, a category string,
 * aliases, a description, two usage strings, permission strings, typed arguments with suggestion
 * sources, nested child nodes, and an outcome-to-message-key map. Families of similar commands
 * come from private factories that branch on the command name with switch expressions. Many of
 * those descriptions come from one shared lookup table with a per-family fallback. The static
 * alias helpers turn a typed label into the mode it implies, and everything is built once during
 * class initialisation, so field declaration order matters.
 */
package codes.castled.allium.command.spec;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Holds only static state and factories. Every spec and list is created once, when the class is
 * first initialised, and the same instances are then handed to every reader.
 */
public final class CoreCommandSpecs {
    /**
     * Description table for the generated families: moderation, chat, economy, travel and
     * teleport. Hand-written specs further down pass their description inline and never consult
     * it. It must stay declared above every static field whose initializer calls describe, because
     * static fields initialise top to bottom and a lookup through a still-null map would throw a
     * NullPointerException during class loading. Map.ofEntries rejects duplicate keys, so listing
     * a command twice fails at class load instead of overwriting. Names missing here, such as
     * tempbanip, tpauto or payconfirmtoggle, get their family's fallback text.
     */
    private static final Map<String, String> DESCRIPTIONS = Map.ofEntries(Map.entry("tpa", "Ask to teleport to a player"), Map.entry("tpahere", "Ask a player to teleport to you"), Map.entry("tpaccept", "Accept a teleport request"), Map.entry("tpdeny", "Deny a teleport request"), Map.entry("tpacancel", "Cancel your outgoing teleport request"), Map.entry("tptoggle", "Allow or block teleport requests to you"), Map.entry("back", "Return to your previous location"), Map.entry("spawn", "Teleport to spawn"), Map.entry("setspawn", "Set the spawn point here"), Map.entry("tp", "Teleport to a player or coordinates, or move a player"), Map.entry("tppos", "Teleport to coordinates"), Map.entry("tphere", "Teleport a player to you"), Map.entry("tpo", "Teleport to or move a player, bypassing /tptoggle"), Map.entry("tpohere", "Teleport a player to you, bypassing /tptoggle"), Map.entry("tpall", "Teleport all online players to your location, bypassing /tptoggle"), Map.entry("tpoffline", "Teleport to where an offline player logged out"), Map.entry("there", "Teleport to the block you are looking at, or send selected entities there"), Map.entry("top", "Teleport to the highest block above you"), Map.entry("bottom", "Teleport to the lowest block below you"), Map.entry("tppet", "Toggle selecting your own pets for /tp"), Map.entry("tpent", "Toggle selecting mobs and other entities for /tp"), Map.entry("sethome", "Set a home here"), Map.entry("home", "Teleport to one of your homes"), Map.entry("delhome", "Delete one of your homes"), Map.entry("renamehome", "Rename one of your homes"), Map.entry("homes", "List your homes"), Map.entry("setwarp", "Create or move a warp here"), Map.entry("warp", "Teleport to a warp, or send a player to a warp"), Map.entry("warpinfo", "Show a warp's location and permission"), Map.entry("delwarp", "Delete a warp"), Map.entry("warps", "List the warps you can use"), Map.entry("kick", "Kick a player with a reason"), Map.entry("ban", "Ban a player permanently"), Map.entry("tempban", "Ban a player for a set time"), Map.entry("unban", "Lift a player's ban"), Map.entry("banlist", "List active bans"), Map.entry("ipban", "Ban a player's IP address"), Map.entry("freeze", "Freeze or unfreeze a player in place"), Map.entry("setjail", "Create or move a jail here"), Map.entry("jail", "Send a player to a jail"), Map.entry("unjail", "Release a player from jail"), Map.entry("warn", "Warn a player and record it"), Map.entry("notes", "Read or add staff notes on a player"), Map.entry("balance", "Show your (or a player's) balance"), Map.entry("pay", "Pay money to a player"), Map.entry("paytoggle", "Allow or refuse incoming payments"), Map.entry("eco", "Give, take or set player balances"), Map.entry("baltop", "Show the richest accounts"), Map.entry("cheque", "Write a redeemable money cheque"), Map.entry("tax", "Inspect, impose, list or refund server taxes"), Map.entry("nick", "Set or clear your nickname (or another player's)"), Map.entry("channel", "Join, leave or write to a chat channel"), Map.entry("delmsg", "Delete a chat message for everyone"), Map.entry("action", "Describe what you are doing in chat"));

    /**
     * Returns the table entry for the exact command name, or the caller's fallback when there is
     * none. Matching is case-sensitive and uses the bare name, not an alias. For example,
     * describe("kickall", "Persisted, audited moderation: kickall") returns the fallback, because
     * only "kick" has an entry.
     */
    private static String describe(String command, String fallback) {
        return DESCRIPTIONS.getOrDefault(command, fallback);
    }

    /**
     * Private so the class serves purely as a holder of constants and static helpers and is never
     * instantiated.
     */
    private CoreCommandSpecs() {
    }

    /**
     * The first usage string shows the self form with an optional player, and the second shows the
     * other-player form with the player required. The optional player argument carries
     * allium.heal.others, and so do its online-player suggestions, matching the spec-level others
     * permission. The two outcome names, self and other, map to separate message keys.
     */
    public static final CommandSpec HEAL = new CommandSpec("heal", "allium", "essentials", List.of(), "Heal yourself or another player", "/heal [player]", "/heal <player>", "allium.heal", "allium.heal.others", List.of(CommandArgSpec.optional("player", "allium.heal.others", SuggestionSpec.onlinePlayers("allium.heal.others"))), List.of(), CommandMessageKeys.ofOutcomes(Map.of("self", "player.heal", "other", "player.heal-other")));
    /**
     * Mirrors HEAL field for field. It differs only in the feed name, description, usage,
     * permission strings and the two player.feed message keys.
     */
    public static final CommandSpec FEED = new CommandSpec("feed", "allium", "essentials", List.of(), "Feed yourself or another player", "/feed [player]", "/feed <player>", "allium.feed", "allium.feed.others", List.of(CommandArgSpec.optional("player", "allium.feed.others", SuggestionSpec.onlinePlayers("allium.feed.others"))), List.of(), CommandMessageKeys.ofOutcomes(Map.of("self", "player.feed", "other", "player.feed-other")));
    /**
     * The usage lists two forms joined by " | ": a plain toggle, and a timed form whose action is
     * set, add, take or reset. Arguments are declared in the order player, action, time. The
     * action and time arguments both carry allium.tfly.add and suggest literals such as add or 1h.
     * Only one outcome, toggle, is mapped to a message key.
     */
    public static final CommandSpec FLY = new CommandSpec("fly", "allium", "essentials", List.of(), "Toggle flight mode", "/fly [player] | /fly <player> <set|add|take|reset> [time]", "/fly <player> | /fly <player> <set|add|take|reset> [time]", "allium.tfly", "allium.fly.others", List.of(CommandArgSpec.optional("player", "allium.fly.others", SuggestionSpec.onlinePlayers("allium.fly.others")), CommandArgSpec.optional("action", "allium.tfly.add", SuggestionSpec.literals(List.of("add", "take", "set", "reset"), "allium.tfly.add")), CommandArgSpec.optional("time", "allium.tfly.add", SuggestionSpec.literals(List.of("10m", "30m", "1h", "1d"), "allium.tfly.add"))), List.of(), CommandMessageKeys.ofOutcomes(Map.of("toggle", "player.fly-toggle")));
    /**
     * Has a null others permission and an empty outcome map. Its single optional state argument
     * has no permission string of its own, but its on/off/status suggestions carry allium.fly, the
     * same string used as the command permission. Its three aliases are alternative spellings of
     * the name.
     */
    public static final CommandSpec TOGGLE_SLOW_FALL = new CommandSpec("toggleslowfall", "allium", "essentials", List.of("tsf", "slowfalltoggle", "toggleslowfalling"), "Toggle slow falling on flight loss", "/toggleslowfall [on|off|status]", "/toggleslowfall [on|off|status]", "allium.fly", null, List.of(CommandArgSpec.optional("state", null, SuggestionSpec.literals(List.of("on", "off", "status"), "allium.fly"))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Shaped like HEAL, but with a single toggle outcome and the aliases godmode and tgm.
     */
    public static final CommandSpec GOD = new CommandSpec("god", "allium", "essentials", List.of("godmode", "tgm"), "Toggle god mode", "/god [player]", "/god <player>", "allium.god", "allium.god.others", List.of(CommandArgSpec.optional("player", "allium.god.others", SuggestionSpec.onlinePlayers("allium.god.others"))), List.of(), CommandMessageKeys.ofOutcomes(Map.of("toggle", "player.god-toggle")));
    // Labels may carry a "namespace:" prefix; only the part after the last colon is matched.
    public static String gamemodeAlias(String label) {
        // A null label yields null, the same result as an unrecognised label, so one null check
        // covers both cases.
        if (label == null) return null;
        // lastIndexOf returns -1 when there is no colon, so substring(0) keeps the whole label.
        // Lower-casing with Locale.ROOT keeps the match independent of the server's default
        // locale: "allium:GMC" and plain "GMC" both become "gmc". A label ending in a colon leaves
        // an empty name, which falls through to the default.
        String name = label.substring(label.lastIndexOf(':') + 1).toLowerCase(Locale.ROOT);
        // Every case label is one of GAMEMODE's aliases, and every GAMEMODE alias except gm has a
        // case. So the labels gm and gamemode imply no mode and return null.
        return switch (name) {
            case "gma", "adventure", "adventuremode" -> "adventure";
            case "gms", "survival", "survivalmode" -> "survival";
            case "gmc", "creative", "creativemode" -> "creative";
            case "gmsp", "spectator", "spectatormode" -> "spectator";
            // gmt yields toggle, the only result here that is not one of the four mode names
            // returned above.
            case "gmt" -> "toggle";
            // Any other label, including the spec name gamemode itself, yields null.
            default -> null;
        };
    }
    /**
     * Uses the same colon stripping and Locale.ROOT lower-casing as gamemodeAlias. The four labels
     * it matches are exactly SPEED's aliases. For example, "WSpeed" gives walk and "x:fspeed"
     * gives fly, while the bare name speed gives null and leaves the type to the first argument.
     */
    public static String speedAlias(String label) {
        if (label == null) return null;
        String name = label.substring(label.lastIndexOf(':') + 1).toLowerCase(Locale.ROOT);
        return switch (name) {
            case "wspeed", "walkspeed" -> "walk";
            case "fspeed", "flyspeed" -> "fly";
            default -> null;
        };
    }
    /**
     * Matches the payon and payoff aliases of the paytoggle economy spec and returns on or off.
     * For example, "x:PayOn" becomes "payon" and returns on. The spec name paytoggle and any other
     * label return null.
     */
    public static String payToggleAlias(String label) {
        if (label == null) return null;
        String name = label.substring(label.lastIndexOf(':') + 1).toLowerCase(Locale.ROOT);
        return switch (name) { case "payon" -> "on"; case "payoff" -> "off"; default -> null; };
    }
    /**
     * Does the same for payconfirmtoggle: payconfirmon and payconfirmoff map to on and off. Its
     * third alias, payconfirm, returns null, as does the spec name.
     */
    public static String payConfirmAlias(String label) {
        if (label == null) return null;
        String name = label.substring(label.lastIndexOf(':') + 1).toLowerCase(Locale.ROOT);
        return switch (name) { case "payconfirmon" -> "on"; case "payconfirmoff" -> "off"; default -> null; };
    }
    /**
     * The required mode argument takes suggestions from the gamemodes source, and the optional
     * player argument carries allium.gamemode.others. The fourteen aliases are the labels
     * gamemodeAlias recognises plus gm. Renaming one here without changing that switch leaves the
     * alias and the switch out of step. Only the self and other outcomes have message keys.
     */
    public static final CommandSpec GAMEMODE = new CommandSpec("gamemode", "allium", "essentials", List.of("gm", "gmc", "gma", "gms", "gmsp", "gmt", "creative", "survival", "spectator", "adventure", "creativemode", "survivalmode", "spectatormode", "adventuremode"), "Change your gamemode", "/gamemode <mode> [player]", "/gamemode <mode> <player>", "allium.gamemode", "allium.gamemode.others", List.of(CommandArgSpec.required("mode", null, SuggestionSpec.gamemodes()), CommandArgSpec.optional("player", "allium.gamemode.others", SuggestionSpec.onlinePlayers("allium.gamemode.others"))), List.of(), CommandMessageKeys.ofOutcomes(Map.of("self", "player.gamemode-self", "other", "player.gamemode-other")));

    /**
     * Only the player and item arguments are declared, and the item argument uses
     * SuggestionSpec.none(). The outcome map has sixteen entries, more than the ten pairs the
     * Map.of overloads accept, so Map.ofEntries is used. Each outcome name maps to a matching
     * item.give key, for example refused-unresolved to item.give.refused-unresolved.
     */
    public static final CommandSpec GIVE = new CommandSpec("give", "allium", "items", List.of(), "Give items (M1 item-library harness)", "/give <player> <item[,item...]> [amount] [key:value...] [-e] [--overflow=drop|refuse|partial]", "/give <player> <item[,item...]> [amount] [key:value...] [-e] [--overflow=drop|refuse|partial]", "allium.give", null, List.of(CommandArgSpec.required("player", null, SuggestionSpec.onlinePlayers(null)), CommandArgSpec.required("item", null, SuggestionSpec.none())), List.of(), CommandMessageKeys.ofOutcomes(Map.ofEntries(Map.entry("delivered", "item.give.delivered"), Map.entry("dropped", "item.give.dropped"), Map.entry("partial", "item.give.partial"), Map.entry("degraded", "item.give.degraded"), Map.entry("refused-unresolved", "item.give.refused-unresolved"), Map.entry("refused", "item.give.refused"), Map.entry("offline", "item.give.offline"), Map.entry("cancelled", "item.give.cancelled"), Map.entry("failed", "item.give.failed"), Map.entry("invalid", "item.give.invalid"), Map.entry("no-target", "item.give.no-target"), Map.entry("unresolved", "item.give.unresolved"), Map.entry("privileged", "item.give.privileged"), Map.entry("pending", "item.give.pending"), Map.entry("warning", "item.give.warning"), Map.entry("received", "item.give.received"))));
    /**
     * Reuses GIVE's message keys through GIVE.messageKeys(), so GIVE must stay declared above it;
     * referring to it before its declaration would not compile. It shares the allium.give
     * permission and declares no player argument. Its second usage string shows the /give form.
     */
    public static final CommandSpec ITEM = new CommandSpec("i", "allium", "items", List.of("item"), "Give items to yourself", "/i <item[,item...]> [amount] [key:value...] [-e] [--overflow=drop|refuse|partial]", "/give <player> <item[,item...]> [amount] [key:value...] [-e] [--overflow=drop|refuse|partial]", "allium.give", null, List.of(CommandArgSpec.required("item", null, SuggestionSpec.none())), List.of(), GIVE.messageKeys());
    /**
     * Lists GIVE first and ITEM second. Both fields above are already initialised when this list
     * is built.
     */
    public static final List<CommandSpec> ITEM_SPECS = List.of(GIVE, ITEM);

    /**
     * Root administration command with no argument specs of its own and null for both permission
     * strings. Its behaviour is split into child nodes. Each node passes a name, aliases, a
     * permission string, a usage, arguments and its own children. addon, modguard and import have
     * child nodes, and the rest are leaves. Permissions are set per node: reload uses
     * allium.reload, version has none, and modguard alerts uses modguard.notify. Only three
     * outcomes have message keys: reloaded, reload-failed and version.
     */
    public static final CommandSpec ALLIUM = new CommandSpec("allium", "allium", "core", List.of("core"), "Allium administration", "/allium <reload|version|addon|sethomes|import <lang|vouchers|legacy|essentials>|escalate|adopt-window [<duration>|off]|hide|creativemanager|modguard>", "/allium <reload|version|addon|sethomes|import <lang|vouchers|legacy|essentials>|escalate|adopt-window [<duration>|off]|hide|creativemanager|modguard>", null, null, List.of(), List.of(
            new CommandNodeSpec("addon", List.of("addons"), "allium.addon", "/allium addon <list|download|enable|disable> [addon]", List.of(), List.of(new CommandNodeSpec("list", List.of(), "allium.addon", "/allium addon list", List.of(), List.of()), new CommandNodeSpec("download", List.of("install"), "allium.addon", "/allium addon download <addon>", List.of(CommandArgSpec.required("addon", "allium.addon", SuggestionSpec.none())), List.of()), new CommandNodeSpec("enable", List.of(), "allium.addon", "/allium addon enable <addon>", List.of(CommandArgSpec.required("addon", "allium.addon", SuggestionSpec.none())), List.of()), new CommandNodeSpec("disable", List.of(), "allium.addon", "/allium addon disable <addon>", List.of(CommandArgSpec.required("addon", "allium.addon", SuggestionSpec.none())), List.of()))),
            new CommandNodeSpec("hide", List.of(), "allium.hide.admin", "/allium hide <status|reload|enabled|group|resolve|fix|unfix>", List.of(), List.of()),
            new CommandNodeSpec("modguard", List.of(), null, "/allium modguard <reload|alerts [on|off]>", List.of(), List.of(new CommandNodeSpec("reload", List.of(), "allium.reload", "/allium modguard reload", List.of(), List.of()), new CommandNodeSpec("alerts", List.of(), "modguard.notify", "/allium modguard alerts [on|off]", List.of(CommandArgSpec.optional("state", "modguard.notify", SuggestionSpec.literals(List.of("on", "off"), null))), List.of()))),
            new CommandNodeSpec("creativemanager", List.of(), "allium.gamemode.creative.manage", "/allium creativemanager [gui|active|player <player> [action]|group <group> [action]]", List.of(), List.of()),
            new CommandNodeSpec("sethomes", List.of(), "allium.sethomes", "/allium sethomes <player> [number|+N|-N|-1]", List.of(CommandArgSpec.required("player", "allium.sethomes", SuggestionSpec.knownPlayers("allium.sethomes")), CommandArgSpec.optional("limit", "allium.sethomes", SuggestionSpec.literals(List.of("-1", "+1", "+5", "3", "5", "10"), "allium.sethomes"))), List.of()),
            new CommandNodeSpec("reload", List.of(), "allium.reload", "/allium reload", List.of(), List.of()),
            new CommandNodeSpec("version", List.of(), null, "/allium version", List.of(), List.of()),
            new CommandNodeSpec("import", List.of(), "allium.import", "/allium import <tidy [apply]|config [apply]|lang [apply]|vouchers [apply]|legacy [apply <run>]|essentials [apply <run>]>", List.of(), List.of(new CommandNodeSpec("tidy", List.of(), "allium.import", "/allium import tidy [apply]", List.of(CommandArgSpec.optional("mode", "allium.import", SuggestionSpec.literals(List.of("apply"), null))), List.of()), new CommandNodeSpec("config", List.of(), "allium.import", "/allium import config [apply]", List.of(CommandArgSpec.optional("mode", "allium.import", SuggestionSpec.literals(List.of("apply"), null))), List.of()), new CommandNodeSpec("lang", List.of(), "allium.import", "/allium import lang [apply]", List.of(CommandArgSpec.optional("mode", "allium.import", SuggestionSpec.literals(List.of("apply"), null))), List.of()), new CommandNodeSpec("vouchers", List.of(), "allium.import", "/allium import vouchers [apply]", List.of(CommandArgSpec.optional("mode", "allium.import", SuggestionSpec.literals(List.of("apply"), null))), List.of()), new CommandNodeSpec("legacy", List.of(), "allium.import", "/allium import legacy [apply <run>]", List.of(CommandArgSpec.optional("mode", "allium.import", SuggestionSpec.literals(List.of("apply"), null)), CommandArgSpec.optional("run", "allium.import", SuggestionSpec.none())), List.of()), new CommandNodeSpec("essentials", List.of(), "allium.import", "/allium import essentials [apply <run>]", List.of(CommandArgSpec.optional("mode", "allium.import", SuggestionSpec.literals(List.of("apply"), null)), CommandArgSpec.optional("run", "allium.import", SuggestionSpec.none())), List.of()))),
            new CommandNodeSpec("escalate", List.of(), "allium.escalate", "/allium escalate <staffmember> <target> <reason>", List.of(), List.of()),
            new CommandNodeSpec("adopt-window", List.of(), "allium.adoptwindow", "/allium adopt-window [<duration>|off]", List.of(CommandArgSpec.optional("duration", "allium.adoptwindow", SuggestionSpec.literals(List.of("10m", "off"), null))), List.of())
    ), CommandMessageKeys.ofOutcomes(Map.of("reloaded", "core.reload-success", "reload-failed", "core.reload-failed", "version", "core.version")));
    /**
     * Declares no argument specs and no outcome keys. Paging and command or plugin lookups appear
     * only in the usage text.
     */
    public static final CommandSpec HELP = new CommandSpec("help", "allium", "core", List.of(), "Browse commands available to you", "/help [page|command|plugin] [page]", "/help [page|command|plugin] [page]", "allium.help", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Groups the administration root with help.
     */
    public static final List<CommandSpec> CORE_SPECS = List.of(ALLIUM, HELP);

    /**
     * Both arguments are required, and the message argument has no suggestions. Six aliases,
     * including the single letters w, m and t, resolve to this spec.
     */
    public static final CommandSpec MSG = new CommandSpec("msg", "allium", "messaging", List.of("tell", "w", "whisper", "m", "t", "pm"), "Send a private message", "/msg <player> <message>", "/msg <player> <message>", "allium.msg", null, List.of(CommandArgSpec.required("player", null, SuggestionSpec.onlinePlayers(null)), CommandArgSpec.required("message", null, SuggestionSpec.none())), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Takes no arguments and has no outcome keys; replytoggle is its only alias.
     */
    public static final CommandSpec REPLY_TOGGLE = new CommandSpec("rtoggle", "allium", "messaging", List.of("replytoggle"), "Choose whether reply uses your last sender or last recipient", "/rtoggle", "/rtoggle", "allium.rtoggle", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Filed under the chat category and included in PARITY_UTILITY_SPECS rather than
     * MESSAGING_SPECS.
     */
    public static final CommandSpec REALNAME = new CommandSpec("realname", "allium", "chat", List.of(), "Find a visible online player's account name from their nickname", "/realname <nickname>", "/realname <nickname>", "allium.realname", null, List.of(CommandArgSpec.required("nickname", null, SuggestionSpec.none())), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * A single required message argument; r is the short alias.
     */
    public static final CommandSpec REPLY = new CommandSpec("reply", "allium", "messaging", List.of("r"), "Reply to your last private message", "/reply <message>", "/reply <message>", "allium.reply", null, List.of(CommandArgSpec.required("message", null, SuggestionSpec.none())), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * The player argument is optional, so a bare /ignore is the listing form. Its suggestions come
     * from online players with no permission string.
     */
    public static final CommandSpec IGNORE = new CommandSpec("ignore", "allium", "messaging", List.of(), "Ignore a player's private messages, or list who you ignore", "/ignore [player]", "/ignore [player]", "allium.ignore", null, List.of(CommandArgSpec.optional("player", null, SuggestionSpec.onlinePlayers(null))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Reuses the allium.ignore permission from IGNORE instead of having its own, and requires the
     * player.
     */
    public static final CommandSpec UNIGNORE = new CommandSpec("unignore", "allium", "messaging", List.of("delignore", "remignore", "rmignore"), "Stop ignoring a player", "/unignore <player>", "/unignore <player>", "allium.ignore", null, List.of(CommandArgSpec.required("player", null, SuggestionSpec.onlinePlayers(null))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Arguments are declared as state, then player, matching the usage. The optional player
     * argument and its suggestions both carry allium.msgtoggle.others, which is also the spec's
     * others permission.
     */
    public static final CommandSpec MSGTOGGLE = new CommandSpec("msgtoggle", "allium", "messaging", List.of(), "Turn receiving private messages on or off", "/msgtoggle [on|off] [player]", "/msgtoggle [on|off] <player>", "allium.msgtoggle", "allium.msgtoggle.others", List.of(CommandArgSpec.optional("state", null, SuggestionSpec.literals(List.of("on", "off"), null)), CommandArgSpec.optional("player", "allium.msgtoggle.others", SuggestionSpec.onlinePlayers("allium.msgtoggle.others"))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Its usage strings show the mfx alias, not the spec name. There are three child nodes, none
     * with a permission string. volume takes one required value with suggestions from 0 to 1 in
     * quarter steps, while toggle and reset take nothing.
     */
    public static final CommandSpec MESSAGESOUNDS = new CommandSpec("messagesounds", "allium", "messaging", List.of("msounds", "mfx"), "Your private-message sound volume", "/mfx [volume <0-1>|toggle|reset]", "/mfx [volume <0-1>|toggle|reset]", "allium.messagesounds", null, List.of(), List.of(new CommandNodeSpec("volume", List.of(), null, "/mfx volume <0-1>", List.of(CommandArgSpec.required("volume", null, SuggestionSpec.literals(List.of("0", "0.25", "0.5", "0.75", "1"), null))), List.of()), new CommandNodeSpec("toggle", List.of(), null, "/mfx toggle", List.of(), List.of()), new CommandNodeSpec("reset", List.of(), null, "/mfx reset", List.of(), List.of())), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Unlike the other messaging specs here, this one maps outcomes: on and off go to
     * messaging.socialspy.on and messaging.socialspy.off.
     */
    public static final CommandSpec SOCIALSPY = new CommandSpec("socialspy", "allium", "messaging", List.of(), "Observe delivered private messages between other players", "/socialspy [on|off]", "/socialspy [on|off]", "allium.socialspy", null, List.of(CommandArgSpec.optional("state", null, SuggestionSpec.literals(List.of("on", "off"), null))), List.of(), CommandMessageKeys.ofOutcomes(Map.of("on", "messaging.socialspy.on", "off", "messaging.socialspy.off")));
    /**
     * The order here differs from declaration order: REPLY comes before REPLY_TOGGLE. REALNAME,
     * declared among these fields, is not in this list.
     */
    public static final List<CommandSpec> MESSAGING_SPECS = List.of(MSG, REPLY, REPLY_TOGGLE, IGNORE, UNIGNORE, MSGTOGGLE, MESSAGESOUNDS, SOCIALSPY);

    /**
     * Has no top-level arguments; everything sits in six child nodes. send and gift carry their
     * own permissions, allium.mail.send and allium.mail.gift, and suggest known players. read,
     * claim, delete and clear use the base allium.mail. claim and delete both suggest mail ids but
     * pass true and false to mailIds. The second usage string shows only the send form.
     */
    public static final CommandSpec MAIL = new CommandSpec("mail", "allium", "mail", List.of("memo"), "Send and read mail, and gifts of items", "/mail <read|send|gift|claim|delete|clear>", "/mail send <player> <message>", "allium.mail", null, List.of(), List.of(
            new CommandNodeSpec("read", List.of(), "allium.mail", "/mail read", List.of(), List.of()),
            new CommandNodeSpec("send", List.of(), "allium.mail.send", "/mail send <player> <message>", List.of(CommandArgSpec.required("player", "allium.mail.send", SuggestionSpec.knownPlayers("allium.mail.send")), CommandArgSpec.required("message", "allium.mail.send", SuggestionSpec.none())), List.of()),
            new CommandNodeSpec("gift", List.of(), "allium.mail.gift", "/mail gift <player> [amount] [note]", List.of(CommandArgSpec.required("player", "allium.mail.gift", SuggestionSpec.knownPlayers("allium.mail.gift")), CommandArgSpec.optional("amount", "allium.mail.gift", SuggestionSpec.literals(List.of("1", "8", "16", "32", "64"), null)), CommandArgSpec.optional("note", "allium.mail.gift", SuggestionSpec.none())), List.of()),
            new CommandNodeSpec("claim", List.of(), "allium.mail", "/mail claim <id|all>", List.of(CommandArgSpec.required("id", "allium.mail", SuggestionSpec.mailIds(true))), List.of()),
            new CommandNodeSpec("delete", List.of(), "allium.mail", "/mail delete <id>", List.of(CommandArgSpec.required("id", "allium.mail", SuggestionSpec.mailIds(false))), List.of()),
            new CommandNodeSpec("clear", List.of(), "allium.mail", "/mail clear", List.of(), List.of())), CommandMessageKeys.ofOutcomes(Map.of()));
    public static final List<CommandSpec> MAIL_SPECS = List.of(MAIL);

    /**
     * Both arguments are optional, in the order name then player. KIT and SHOWKIT suggest names
     * with kitNames(false), while DELKIT and KITRESET pass true.
     */
    public static final CommandSpec KIT = new CommandSpec("kit", "allium", "kits", List.of(), "Claim a kit or list available kits", "/kit [name] [player]", "/kit <name> <player>", "allium.kit", "allium.kit.others", List.of(CommandArgSpec.optional("name", null, SuggestionSpec.kitNames(false)), CommandArgSpec.optional("player", "allium.kit.others", SuggestionSpec.onlinePlayers("allium.kit.others"))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * A separate listing command with its own allium.kits permission and no arguments.
     */
    public static final CommandSpec KITS = new CommandSpec("kits", "allium", "kits", List.of(), "List available kits", "/kits", "/kits", "allium.kits", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Cooldown suggestions are bare numbers with no unit suffix, unlike the 5m or 1h forms used by
     * MUTE and the discipline specs. The third argument's only suggestion is the literal once.
     */
    public static final CommandSpec CREATEKIT = new CommandSpec("createkit", "allium", "kits", List.of("ck", "kc", "createk", "kitcreate"), "Create a kit from your inventory", "/createkit <name> [cooldown] [once]", "/createkit <name> [cooldown] [once]", "allium.createkit", null, List.of(CommandArgSpec.required("name", null, SuggestionSpec.none()), CommandArgSpec.optional("cooldown", null, SuggestionSpec.literals(List.of("0", "60", "300", "3600", "86400"), null)), CommandArgSpec.optional("once", null, SuggestionSpec.literals(List.of("once"), null))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Requires the name. Its three aliases are the rem/rm/delete spellings also used for homes,
     * warps and jails.
     */
    public static final CommandSpec DELKIT = new CommandSpec("delkit", "allium", "kits", List.of("deletekit", "remkit", "rmkit"), "Delete a kit definition", "/delkit <name>", "/delkit <name>", "allium.delkit", null, List.of(CommandArgSpec.required("name", null, SuggestionSpec.kitNames(true))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    public static final CommandSpec SHOWKIT = new CommandSpec("showkit", "allium", "kits", List.of("kitpreview", "preview", "kitshow"), "Preview the items in a kit", "/showkit <kit>", "/showkit <kit>", "allium.showkit", null, List.of(CommandArgSpec.required("kit", null, SuggestionSpec.kitNames(false))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * The player argument suggests from the knownPlayers source, gated by allium.kitreset.others,
     * whereas KIT's player argument uses onlinePlayers.
     */
    public static final CommandSpec KITRESET = new CommandSpec("kitreset", "allium", "kits", List.of("kitr", "resetkit"), "Clear a player's cooldown for a kit", "/kitreset <kit> [player]", "/kitreset <kit> <player>", "allium.kitreset", "allium.kitreset.others", List.of(CommandArgSpec.required("kit", null, SuggestionSpec.kitNames(true)), CommandArgSpec.optional("player", "allium.kitreset.others", SuggestionSpec.knownPlayers("allium.kitreset.others"))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Collects all six kit specs in declaration order.
     */
    public static final List<CommandSpec> KIT_SPECS = List.of(KIT, KITS, CREATEKIT, DELKIT, SHOWKIT, KITRESET);

    /**
     * state comes before player. v is the only alias, and the player argument carries
     * allium.vanish.others.
     */
    public static final CommandSpec VANISH = new CommandSpec("vanish", "allium", "moderation", List.of("v"), "Toggle vanish mode for yourself or another player", "/vanish [on|off] [player]", "/vanish [on|off] <player>", "allium.vanish", "allium.vanish.others", List.of(CommandArgSpec.optional("state", null, SuggestionSpec.literals(List.of("on", "off"), null)), CommandArgSpec.optional("player", "allium.vanish.others", SuggestionSpec.onlinePlayers("allium.vanish.others"))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Three arguments in the order player, duration, reason. Duration suggestions use unit
     * suffixes from 5m to 7d, and reason has no suggestions. Shares allium.mute with MUTES.
     */
    public static final CommandSpec MUTE = new CommandSpec("mute", "allium", "moderation", List.of("silence"), "Mute or toggle mute on a player with an optional duration and reason", "/mute <player> [duration] [reason]", "/mute <player> [duration] [reason]", "allium.mute", null, List.of(CommandArgSpec.required("player", null, SuggestionSpec.onlinePlayers(null)), CommandArgSpec.optional("duration", null, SuggestionSpec.literals(List.of("5m", "15m", "1h", "1d", "7d"), null)), CommandArgSpec.optional("reason", null, SuggestionSpec.none())), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Requires the player, takes an optional unsuggested reason, and has its own allium.unmute
     * permission.
     */
    public static final CommandSpec UNMUTE = new CommandSpec("unmute", "allium", "moderation", List.of(), "Unmute a muted player", "/unmute <player> [reason]", "/unmute <player> [reason]", "allium.unmute", null, List.of(CommandArgSpec.required("player", null, SuggestionSpec.onlinePlayers(null)), CommandArgSpec.optional("reason", null, SuggestionSpec.none())), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * A listing command that reuses allium.mute instead of a separate permission.
     */
    public static final CommandSpec MUTES = new CommandSpec("mutes", "allium", "moderation", List.of("mutelist"), "List currently active mutes", "/mutes", "/mutes", "allium.mute", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

    /**
     * Built by mapping each name through disciplineSpec, in the order listed. Every name needs a
     * usage case there, or the throw in that switch aborts class initialisation. The stream runs
     * during static initialisation and calls describe, which works only because DESCRIPTIONS is
     * declared above.
     */
    public static final List<CommandSpec> DISCIPLINE_SPECS = Stream.of(
            "kick", "kickall", "ban", "tempban", "unban", "banlist", "ipban", "tempbanip", "unbanip", "freeze",
            "setjail", "deljail", "jails", "jailedplayers", "jail", "unjail", "togglejail", "warn", "notes")
            .map(CoreCommandSpecs::disciplineSpec).toList();
    /**
     * Derives one moderation spec from its name through three switch expressions: usage, arguments
     * and aliases. The permission is always "allium." plus the name, the others permission is
     * null, and one usage string fills both usage slots. For example, "unban" gets usage "/unban
     * <player>", the default single required player argument, the alias pardon, permission
     * allium.unban, and the table's description.
     */
    private static CommandSpec disciplineSpec(String name) {
        // This switch decides which names are accepted. Its default throws
        // IllegalArgumentException carrying the name, so an unlisted name fails at once rather
        // than producing a spec with no usage.
        String usage = switch (name) {
            // Four commands share this shape; for example, "ipban" yields "/ipban <player>
            // [reason]".
            case "kick", "ban", "ipban", "warn" -> "/" + name + " <player> [reason]";
            case "kickall" -> "/kickall [reason]";
            // Listing commands use the bare "/name" form, for example "/jails".
            case "banlist", "jails", "jailedplayers" -> "/" + name;
            case "tempban" -> "/tempban <player> <duration> [reason]";
            case "tempbanip" -> "/tempbanip <player|ip> <duration> [reason]";
            case "unbanip" -> "/unbanip <player|ip>";
            case "unban", "unjail" -> "/" + name + " <player>";
            case "freeze" -> "/freeze <player> [on|off] [reason]";
            case "setjail" -> "/setjail <name>";
            case "deljail" -> "/deljail <jail>";
            case "jail" -> "/jail <player> <jail> [reason]";
            case "togglejail" -> "/togglejail <player> [jail] [time]";
            case "notes" -> "/notes <player> [add <note>]";
            default -> throw new IllegalArgumentException(name);
        };
        // Chosen separately from the usage, so names that share a usage pattern can still differ.
        // kick and warn both use "<player> [reason]", but warn also gets an optional history
        // argument.
        List<CommandArgSpec> arguments = switch (name) {
            case "banlist","jails","jailedplayers","kickall" -> List.of();
            // A new jail name has no suggestions. deljail, jail and togglejail instead suggest
            // existing names from the JAIL_NAMES source, built directly with an empty literal list
            // and no permission.
            case "setjail" -> List.of(CommandArgSpec.required("name", null, SuggestionSpec.none()));
            case "deljail" -> List.of(CommandArgSpec.required("jail", null, new SuggestionSpec(SuggestionSource.JAIL_NAMES, List.of(), null)));
            case "jail" -> List.of(CommandArgSpec.required("player", null, SuggestionSpec.knownPlayers(null)),
                    CommandArgSpec.required("jail", null, new SuggestionSpec(SuggestionSource.JAIL_NAMES, List.of(), null)));
            // togglejail requires the player; the jail and the suffixed time are both optional,
            // matching its usage brackets.
            case "togglejail" -> List.of(CommandArgSpec.required("player", null, SuggestionSpec.knownPlayers(null)),
                    CommandArgSpec.optional("jail", null, new SuggestionSpec(SuggestionSource.JAIL_NAMES, List.of(), null)),
                    CommandArgSpec.optional("time", null, SuggestionSpec.literals(List.of("5m", "15m", "1h", "1d"), null)));
            // freeze declares the player and an optional on/off state.
            case "freeze" -> List.of(CommandArgSpec.required("player", null, SuggestionSpec.knownPlayers(null)),
                    CommandArgSpec.optional("state", null, SuggestionSpec.literals(List.of("on", "off"), null)));
            // The first argument is named playerOrIp for tempbanip and player for tempban. Both
            // suggest known players and a required suffixed duration.
            case "tempban", "tempbanip" -> List.of(CommandArgSpec.required(name.equals("tempbanip") ? "playerOrIp" : "player", null, SuggestionSpec.knownPlayers(null)),
                    CommandArgSpec.required("duration", null, SuggestionSpec.literals(List.of("5m", "15m", "1h", "1d", "7d"), null)));
            // warn's optional second argument suggests history or list.
            case "warn" -> List.of(CommandArgSpec.required("player", null, SuggestionSpec.knownPlayers(null)), CommandArgSpec.optional("history", null, SuggestionSpec.literals(List.of("history", "list"), null)));
            // notes declares an optional action with list or add as suggestions.
            case "notes" -> List.of(CommandArgSpec.required("player", null, SuggestionSpec.knownPlayers(null)),
                    CommandArgSpec.optional("action", null, SuggestionSpec.literals(List.of("list", "add"), null)));
            // Every name without its own case falls through to a single required known-player
            // argument: kick, ban, ipban, unban, unbanip and unjail.
            default -> List.of(CommandArgSpec.required("player", null, SuggestionSpec.knownPlayers(null)));
        };
        // Only five names get aliases; every other name gets an empty list.
        List<String> aliases = switch (name) {
            case "unban" -> List.of("pardon"); case "unbanip" -> List.of("pardonip");
            case "setjail" -> List.of("createjail"); case "deljail" -> List.of("remjail", "rmjail"); case "togglejail" -> List.of("tjail");
            default -> List.of();
        };
        // When the table lacks the name, the fallback description is used, for example "Persisted,
        // audited moderation: jails". All discipline specs share the moderation category.
        return new CommandSpec(name, "allium", "moderation", aliases,
                describe(name, "Persisted, audited moderation: " + name), usage, usage,
                "allium." + name, null, arguments, List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    }

    /**
     * knownOrOnlinePlayers receives three strings here: null first, then allium.invsee.offline and
     * allium.moderation.bypass. The others permission is null.
     */
    public static final CommandSpec INVSEE = new CommandSpec("invsee", "allium", "moderation", List.of(), "Inspect (and optionally edit) another player's inventory", "/invsee <player>", "/invsee <player>", "allium.invsee", null, List.of(CommandArgSpec.required("player", null, SuggestionSpec.knownOrOnlinePlayers(null, "allium.invsee.offline", "allium.moderation.bypass"))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Passes the same three-string shape as INVSEE, but with allium.enderchest.others first. That
     * is also the spec's others permission and the argument's own permission string.
     */
    public static final CommandSpec ENDERCHEST = new CommandSpec("enderchest", "allium", "moderation", List.of("echest", "ec"), "Open your own or inspect another player's ender chest", "/enderchest [player]", "/enderchest <player>", "allium.enderchest", "allium.enderchest.others", List.of(CommandArgSpec.optional("player", "allium.enderchest.others", SuggestionSpec.knownOrOnlinePlayers("allium.enderchest.others", "allium.enderchest.offline", "allium.moderation.bypass"))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Has an optional on/off state and three aliases.
     */
    public static final CommandSpec COMMANDSPY = new CommandSpec("commandspy", "allium", "moderation", List.of("cmdspy", "cspy"), "Opt in or out of seeing other players' commands", "/commandspy [on|off]", "/commandspy [on|off]", "allium.commandspy", null, List.of(CommandArgSpec.optional("state", null, SuggestionSpec.literals(List.of("on", "off"), null))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Its optional player argument and online-player suggestions carry no permission string, and
     * the spec's others permission is null.
     */
    public static final CommandSpec SPY = new CommandSpec("spy", "allium", "moderation", List.of(), "Inspect and toggle message, local chat, and command spying for a player", "/spy [player]", "/spy [player]", "allium.spy", null, List.of(CommandArgSpec.optional("player", null, SuggestionSpec.onlinePlayers(null))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Requires an online player; the argument carries no permission string.
     */
    public static final CommandSpec SPECTATE = new CommandSpec("spectate", "allium", "moderation", List.of(), "Spectate a player using the configured spectate commands", "/spectate <player>", "/spectate <player>", "allium.spectate", null, List.of(CommandArgSpec.required("player", null, SuggestionSpec.onlinePlayers(null))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Declares no argument specs. The two accepted forms appear only in the usage strings, joined
     * by " | ".
     */
    public static final CommandSpec REPORT = new CommandSpec("report", "allium", "moderation", List.of(), "Report a player, or anything else, to staff",
            "/report <player> <what happened> | /report <message>",
            "/report <player> <what happened> | /report <message>", "allium.report", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * A standalone counterpart of the escalate node under ALLIUM, with the same allium.escalate
     * permission. Its usage has two placeholders, where the node's has three.
     */
    public static final CommandSpec ESCALATE = new CommandSpec("escalate", "allium", "moderation", List.of(), "Hand an issue up to senior staff", "/escalate <target> <reason>",
            "/escalate <target> <reason>", "allium.escalate", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Puts the hand-written moderation specs first, followed by every generated discipline spec.
     * DISCIPLINE_SPECS and all eleven fields named here are declared above, so none is still null
     * when this runs.
     */
    public static final List<CommandSpec> MODERATION_SPECS = Stream.concat(Stream.of(VANISH, MUTE, UNMUTE, MUTES, INVSEE, ENDERCHEST, COMMANDSPY, SPY, SPECTATE, REPORT, ESCALATE), DISCIPLINE_SPECS.stream()).toList();

    /**
     * Builds four chat specs inline from their names. nick gets the alias nickname, delmsg gets
     * deletemsg, and action gets me and describe. The default alias branch, reached only by
     * channel, gets the short channel labels such as g, l and a. The permission is null for
     * delmsg, allium.me for action, and "allium." plus the name otherwise. Each spec has one
     * optional argument with a null suggestion spec: message for action, arguments otherwise.
     */
    public static final List<CommandSpec> CHAT_SPECS = Stream.of("nick", "channel", "delmsg", "action").map(name -> new CommandSpec(name, "allium", "chat", switch (name) { case "nick" -> List.of("nickname"); case "delmsg" -> List.of("deletemsg"); case "action" -> List.of("me", "describe"); default -> List.of("g", "global", "shout", "l", "local", "a", "ac", "amsg", "staffchat"); }, describe(name, "Allium chat: " + name), name.equals("action") ? "/action <message>" : "/" + name, name.equals("action") ? "/action <message>" : "/" + name, switch (name) { case "delmsg" -> null; case "action" -> "allium.me"; default -> "allium." + name; }, null, List.of(CommandArgSpec.optional(name.equals("action") ? "message" : "arguments", null, null)), List.of(), CommandMessageKeys.ofOutcomes(Map.of()))).toList();
    /**
     * The optional player argument has no permission string itself, while its online-player
     * suggestions carry allium.clearchat.others.
     */
    public static final CommandSpec CLEAR_CHAT = new CommandSpec("clearchat", "allium", "chat", List.of(), "Clear the chat window for everyone or one player", "/clearchat [player]", "/clearchat [player]", "allium.clearchat", "allium.clearchat.others", List.of(CommandArgSpec.optional("player", null, SuggestionSpec.onlinePlayers("allium.clearchat.others"))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

    /**
     * Suggestion literals shared by pay, cheque and the eco give, take and set nodes. ecoNode
     * reads this field from a method body, where the compiler's forward-reference check does not
     * apply, so it must stay declared above ECONOMY_SPECS. Otherwise it would still be null when
     * that list is built.
     */
    private static final List<String> MONEY_AMOUNTS = List.of("1", "10", "100", "1k", "100k", "1M");
    /**
     * Percent suggestions for the tax impose and refund nodes; it is read only inside the
     * ECONOMY_SPECS initializer.
     */
    private static final List<String> TAX_PERCENTS = List.of("5", "10", "25", "50", "100");

    /**
     * Fills in the fixed economy parts: the economy category, the permission "allium." plus the
     * name, the same usage in both slots, and no outcome keys. The description comes from the
     * table with the fallback "Allium economy: " plus the name. For example, economySpec("baltop",
     * ...) gets permission allium.baltop.
     */
    private static CommandSpec economySpec(String name, List<String> aliases, String usage, String othersPermission, List<CommandArgSpec> arguments, List<CommandNodeSpec> children) {
        return new CommandSpec(name, "allium", "economy", aliases, describe(name, "Allium economy: " + name), usage, usage, "allium." + name, othersPermission, arguments, children, CommandMessageKeys.ofOutcomes(Map.of()));
    }
    /**
     * Builds an /eco child node with a required known-player argument and, when amount is true, a
     * required amount suggested from MONEY_AMOUNTS. The usage is assembled to match:
     * ecoNode("give", true) gives "/eco give <player> <amount>", and ecoNode("open", false) gives
     * "/eco open <player>". Every node built here carries allium.eco.
     */
    private static CommandNodeSpec ecoNode(String name, boolean amount) {
        java.util.ArrayList<CommandArgSpec> args = new java.util.ArrayList<>(); args.add(CommandArgSpec.required("player", null, SuggestionSpec.knownPlayers(null))); if (amount) args.add(CommandArgSpec.required("amount", null, SuggestionSpec.literals(MONEY_AMOUNTS, null)));
        return new CommandNodeSpec(name, List.of(), "allium.eco", "/eco " + name + " <player>" + (amount ? " <amount>" : ""), args, List.of());
    }

    /**
     * Every entry passes through economySpec, so spec permissions follow the name. The fourth
     * parameter is the others permission: null for balance, pay, eco, baltop and tax, and set for
     * paytoggle, payconfirmtoggle and cheque. The paytoggle and payconfirmtoggle aliases are the
     * labels payToggleAlias and payConfirmAlias match. The reservations and resolve nodes are
     * built inline with allium.eco.admin.
     */
    public static final List<CommandSpec> ECONOMY_SPECS = List.of(
            economySpec("balance", List.of("bal"), "/balance [player]", null, List.of(CommandArgSpec.optional("player", "allium.balance.others", SuggestionSpec.knownPlayers("allium.balance.others"))), List.of()),
            economySpec("pay", List.of(), "/pay <player> <amount>", null, List.of(CommandArgSpec.required("player", null, SuggestionSpec.knownOrOnlinePlayers(null, "allium.pay.offline")), CommandArgSpec.required("amount", null, SuggestionSpec.literals(MONEY_AMOUNTS, null))), List.of()),
            economySpec("paytoggle", List.of("payon", "payoff"), "/paytoggle [on|off] [player]", "allium.paytoggle.others", List.of(CommandArgSpec.optional("state", null, SuggestionSpec.literals(List.of("on", "off"), null)), CommandArgSpec.optional("player", "allium.paytoggle.others", SuggestionSpec.knownPlayers("allium.paytoggle.others"))), List.of()),
            economySpec("payconfirmtoggle", List.of("payconfirm", "payconfirmon", "payconfirmoff"), "/payconfirmtoggle [on|off] [player]", "allium.payconfirmtoggle.others", List.of(CommandArgSpec.optional("state", null, SuggestionSpec.literals(List.of("on", "off"), null)), CommandArgSpec.optional("player", "allium.payconfirmtoggle.others", SuggestionSpec.knownPlayers("allium.payconfirmtoggle.others"))), List.of()),
            economySpec("eco", List.of("money"), "/eco <give|take|set|open|reservations|resolve> ...", null, List.of(), List.of(ecoNode("give", true), ecoNode("take", true), ecoNode("set", true), ecoNode("open", false), new CommandNodeSpec("reservations", List.of(), "allium.eco.admin", "/eco reservations [player]", List.of(CommandArgSpec.optional("player", null, SuggestionSpec.knownPlayers(null))), List.of()), new CommandNodeSpec("resolve", List.of(), "allium.eco.admin", "/eco resolve <KIT|MAIL|REPAIR|CHEQUE> <workflow> <capture|release> <reason>", List.of(CommandArgSpec.required("kind", null, SuggestionSpec.literals(List.of("KIT", "MAIL", "REPAIR", "CHEQUE"), null)), CommandArgSpec.required("workflow", null, SuggestionSpec.none()), CommandArgSpec.required("decision", null, SuggestionSpec.literals(List.of("capture", "release"), null)), CommandArgSpec.required("reason", null, SuggestionSpec.none())), List.of()))),
            economySpec("baltop", List.of("balancetop"), "/baltop [page]", null, List.of(CommandArgSpec.optional("page", null, SuggestionSpec.literals(List.of("1", "2", "3"), null))), List.of()),
            economySpec("cheque", List.of(), "/cheque <amount> [player]", "allium.cheque.others", List.of(CommandArgSpec.required("amount", null, SuggestionSpec.literals(MONEY_AMOUNTS, null)), CommandArgSpec.optional("player", "allium.cheque.others", SuggestionSpec.onlinePlayers("allium.cheque.others"))), List.of()),
            economySpec("tax", List.of(), "/tax [balance|impose|history|refund]", null, List.of(), List.of(new CommandNodeSpec("balance", List.of("bal"), "allium.tax.balance", "/tax balance", List.of(), List.of()), new CommandNodeSpec("impose", List.of(), "allium.tax.impose", "/tax impose <player|*|*> <percent>", List.of(CommandArgSpec.required("target", null, SuggestionSpec.knownPlayers(null)), CommandArgSpec.required("percent", null, SuggestionSpec.literals(TAX_PERCENTS, null))), List.of()), new CommandNodeSpec("history", List.of(), "allium.tax.history", "/tax history [player] [page]", List.of(CommandArgSpec.optional("player", null, SuggestionSpec.knownPlayers(null)), CommandArgSpec.optional("page", null, SuggestionSpec.literals(List.of("1", "2"), null))), List.of()), new CommandNodeSpec("refund", List.of(), "allium.tax.refund", "/tax refund <id|player> [percent] [confirm]", List.of(CommandArgSpec.required("target", null, SuggestionSpec.knownPlayers(null)), CommandArgSpec.optional("percent", null, SuggestionSpec.literals(TAX_PERCENTS, null)), CommandArgSpec.optional("confirm", null, SuggestionSpec.literals(List.of("confirm"), null))), List.of())))
    );

    /**
     * Declared before TRAVEL_SPECS, which refers to it by simple name and could not compile
     * otherwise.
     */
    public static final CommandSpec BED = new CommandSpec("bed", "allium", "travel", List.of(), "Teleport to your bed", "/bed", "/bed", "allium.home.bed", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Ten home and warp names go through travelSpec, and BED is appended last. BED is written by
     * hand, and its permission, allium.home.bed, does not follow the factory's "allium." plus name
     * rule.
     */
    public static final List<CommandSpec> TRAVEL_SPECS = Stream.concat(Stream.of("sethome", "home", "delhome", "renamehome", "homes", "setwarp", "warp", "warpinfo", "delwarp", "warps").map(CoreCommandSpecs::travelSpec), Stream.of(BED)).toList();
    /**
     * Derives a home or warp spec from three name-based flags, three switch expressions (usage,
     * others permission, aliases) and a step-by-step argument list.
     */
    private static CommandSpec travelSpec(String command) {
        // warp is true for every name containing warp: setwarp, warp, warpinfo, delwarp and warps.
        // list is true only for homes and warps, and set only for sethome and setwarp.
        boolean warp = command.contains("warp"), list = command.equals("homes") || command.equals("warps"), set = command.startsWith("set");
        // The default usage is built from the flags: warp names take a required <name>, home names
        // an optional [name], and set names append [confirm]. So sethome gives "/sethome [name]
        // [confirm]", setwarp gives "/setwarp <name> [confirm]", and delhome gives "/delhome
        // [name]".
        String usage = switch (command) { case "homes" -> "/homes [player]"; case "warps" -> "/warps"; case "warp" -> "/warp <name> [player]"; case "warpinfo" -> "/warpinfo <name>"; case "renamehome" -> "/renamehome <home> <newhome>"; default -> "/" + command + (warp ? " <name>" : " [name]") + (set ? " [confirm]" : ""); };
        // Only five commands get an others permission; sethome, setwarp, warpinfo, delwarp and
        // warps get null.
        String othersPerm = switch (command) { case "homes" -> "allium.homes.others"; case "home" -> "allium.home.others"; case "delhome" -> "allium.delhome.others"; case "renamehome" -> "allium.renamehome.others"; case "warp" -> "allium.warp.others"; default -> null; };
        // homes is the only listing command with an argument; warps ends up with none.
        java.util.ArrayList<CommandArgSpec> args = new java.util.ArrayList<>(); if (command.equals("homes")) args.add(CommandArgSpec.optional("player", "allium.homes.others", SuggestionSpec.knownPlayers("allium.homes.others")));
        // Each non-listing command gets a name argument, suggested from warp or home names by the
        // warp flag. It is required for warp names and renamehome, and optional for the other home
        // commands. set names then add an optional confirm. warp adds an optional online-player
        // target with allium.warp.others. renamehome adds a required newhome with no suggestions,
        // so its order is name, newhome.
        if (!list) { SuggestionSpec suggestion = new SuggestionSpec(warp ? SuggestionSource.WARP_NAMES : SuggestionSource.HOME_NAMES, List.of(), null); args.add(warp || command.equals("renamehome") ? CommandArgSpec.required("name", null, suggestion) : CommandArgSpec.optional("name", null, suggestion)); if (set) args.add(CommandArgSpec.optional("confirm", null, SuggestionSpec.literals(List.of("confirm"), null))); if (command.equals("warp")) args.add(CommandArgSpec.optional("player", "allium.warp.others", SuggestionSpec.onlinePlayers("allium.warp.others"))); if (command.equals("renamehome")) args.add(CommandArgSpec.required("newhome", null, SuggestionSpec.none())); }
        // Only the set and del commands get aliases: create, rem and rm spellings.
        List<String> aliases = switch (command) { case "sethome" -> List.of("createhome"); case "setwarp" -> List.of("createwarp"); case "delhome" -> List.of("remhome", "rmhome"); case "delwarp" -> List.of("remwarp", "rmwarp"); default -> List.of(); };
        // Only warp gets a distinct second usage, "/warp <name> <player>"; all the others repeat
        // the first. The permission is "allium." plus the name, for example allium.warpinfo.
        return new CommandSpec(command, "allium", "travel", aliases, describe(command, "Allium homes and warps: " + command), usage, command.equals("warp") ? "/warp <name> <player>" : usage, "allium." + command, othersPerm, args, List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    }

    /**
     * Each entry pairs a name with its argument specs, and teleportSpec derives the rest. The
     * argument lists live here while the usage text lives in the factory, so the two are kept in
     * step only by hand. For example, tppos declares x, y and z as required and yaw, pitch and
     * world as optional, and each coordinate suggests ~.
     */
    public static final List<CommandSpec> TELEPORT_SPECS = List.of(teleportSpec("tpa", List.of(CommandArgSpec.required("player", null, SuggestionSpec.onlinePlayers(null)))), teleportSpec("tpahere", List.of(CommandArgSpec.required("player", null, SuggestionSpec.onlinePlayers(null)))), teleportSpec("tpaall", List.of(CommandArgSpec.optional("player", "allium.tpaall.others", SuggestionSpec.onlinePlayers("allium.tpaall.others")))), teleportSpec("tpaccept", List.of(CommandArgSpec.optional("player", null, SuggestionSpec.onlinePlayers(null)))), teleportSpec("tpdeny", List.of(CommandArgSpec.optional("player", null, SuggestionSpec.onlinePlayers(null)))), teleportSpec("tpacancel", List.of()), teleportSpec("tptoggle", List.of(CommandArgSpec.optional("state", null, SuggestionSpec.literals(List.of("on", "off"), null)), CommandArgSpec.optional("player", "allium.tptoggle.others", SuggestionSpec.onlinePlayers("allium.tptoggle.others")))), teleportSpec("tpauto", List.of(CommandArgSpec.optional("state", null, SuggestionSpec.literals(List.of("on", "off"), null)), CommandArgSpec.optional("player", "allium.tpauto.others", SuggestionSpec.onlinePlayers("allium.tpauto.others")))), teleportSpec("back", List.of()), teleportSpec("spawn", List.of()), teleportSpec("setspawn", List.of(CommandArgSpec.optional("group", null, SuggestionSpec.literals(List.of("default"), null)))), teleportSpec("tp", List.of(CommandArgSpec.required("player", null, SuggestionSpec.onlinePlayers(null)), CommandArgSpec.optional("target", "allium.tp.others", SuggestionSpec.onlinePlayers("allium.tp.others")))), teleportSpec("tpo", List.of(CommandArgSpec.required("player", null, SuggestionSpec.onlinePlayers(null)), CommandArgSpec.optional("target", "allium.tpo", SuggestionSpec.onlinePlayers("allium.tpo")))), teleportSpec("tpohere", List.of(CommandArgSpec.required("player", null, SuggestionSpec.onlinePlayers(null)))), teleportSpec("tpall", List.of(CommandArgSpec.optional("player", null, SuggestionSpec.onlinePlayers(null)))), teleportSpec("there", List.of(CommandArgSpec.optional("targets", null, SuggestionSpec.onlinePlayers(null)))), teleportSpec("tppet", List.of(CommandArgSpec.optional("player", "allium.tppet.others", SuggestionSpec.onlinePlayers("allium.tppet.others")))), teleportSpec("tpent", List.of(CommandArgSpec.optional("player", "allium.tpmob.others", SuggestionSpec.onlinePlayers("allium.tpmob.others")))), teleportSpec("tpoffline", List.of(CommandArgSpec.required("player", null, SuggestionSpec.knownPlayers(null)))), teleportSpec("tppos", List.of(CommandArgSpec.required("x", null, SuggestionSpec.literals(List.of("~"), null)), CommandArgSpec.required("y", null, SuggestionSpec.literals(List.of("~"), null)), CommandArgSpec.required("z", null, SuggestionSpec.literals(List.of("~"), null)), CommandArgSpec.optional("yaw", null, SuggestionSpec.literals(List.of("~"), null)), CommandArgSpec.optional("pitch", null, SuggestionSpec.literals(List.of("~"), null)), CommandArgSpec.optional("world", null, SuggestionSpec.none()))), teleportSpec("tphere", List.of(CommandArgSpec.required("player", null, SuggestionSpec.onlinePlayers(null)))), teleportSpec("jump", List.of()), teleportSpec("top", List.of()), teleportSpec("bottom", List.of()));
    /**
     * Supplies the usage, aliases, permissions and description for a teleport command from its
     * name alone.
     */
    private static CommandSpec teleportSpec(String command, List<CommandArgSpec> args) {
        // The suffix is appended to "/" plus the name. Names without a case, such as back, spawn,
        // tpacancel, jump, top and bottom, get the bare form, for example "/back". The tp usage
        // carries two forms joined by " | ".
        String usage = "/" + command + switch (command) { case "tp" -> " <player> [target] | /tp <x> <y> <z> [yaw] [pitch] [world]"; case "tppos" -> " <x> <y> <z> [yaw] [pitch] [world]"; case "tpa", "tpahere", "tpohere", "tpoffline" -> " <player>"; case "tpo" -> " <player> [target]"; case "setspawn" -> " [group]"; case "tphere","there" -> " [players|selectors...]"; case "tpaall","tppet","tpent","tpall" -> " [player]"; case "tptoggle","tpauto" -> " [on|off] [player]"; case "tpaccept", "tpdeny" -> " [requester]"; default -> ""; };
        // Ten commands get aliases. tpent gets five entity-related spellings, including tpmob, and
        // tphere gets here and s.
        List<String> aliases = switch (command) { case "tp" -> List.of("tp2p", "tele"); case "tpa" -> List.of("call", "tpask"); case "back" -> List.of("return"); case "tpaccept" -> List.of("tpyes"); case "tpdeny" -> List.of("tpno"); case "jump" -> List.of("j", "jumpto"); case "tpoffline" -> List.of("otp", "offlinetp"); case "tphere" -> List.of("here", "s"); case "there" -> List.of("tpthere"); case "tpent" -> List.of("tpentity", "tpmob", "teleportmob", "tpm", "tpe"); default -> List.of(); };
        // Only tpauto, tptoggle and tpaall get an others permission. The first two are built by
        // concatenation, giving allium.tpauto.others and allium.tptoggle.others.
        String othersPerm = switch (command) { case "tpauto", "tptoggle" -> "allium." + command + ".others"; case "tpaall" -> "allium.tpaall.others"; default -> null; };
        // The permission is "allium." plus the name, except for three names: tpoffline uses
        // allium.tp.offline, there uses allium.tpthere, and tpent uses allium.tpmob. Names missing
        // from the table, such as jump, tpaall or tpauto, get "Allium safe teleport: " plus the
        // name.
        return new CommandSpec(command, "allium", "teleport", aliases, describe(command, "Allium safe teleport: " + command), usage, usage, command.equals("tpoffline") ? "allium.tp.offline" : command.equals("there") ? "allium.tpthere" : command.equals("tpent") ? "allium.tpmob" : "allium." + command, othersPerm, args, List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    }

    /**
     * The optional scope suggests hand or all, and fix is the only alias.
     */
    public static final CommandSpec REPAIR = new CommandSpec("repair", "allium", "essentials", List.of("fix"), "Repair the held item or all damaged items", "/repair [hand|all]", "/repair [hand|all]", "allium.repair", null, List.of(CommandArgSpec.optional("scope", null, SuggestionSpec.literals(List.of("hand", "all"), null))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Takes no arguments; the trash and dispose labels resolve to it.
     */
    public static final CommandSpec DISPOSAL = new CommandSpec("disposal", "allium", "essentials", List.of("trash", "dispose"), "Open a disposal inventory", "/disposal", "/disposal", "allium.disposal", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Takes no arguments and has three short aliases.
     */
    public static final CommandSpec WORKBENCH = new CommandSpec("workbench", "allium", "essentials", List.of("craft", "wb", "wbench"), "Open a virtual crafting table", "/workbench", "/workbench", "allium.workbench", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    public static final CommandSpec ANVIL = new CommandSpec("anvil", "allium", "essentials", List.of(), "Open a virtual anvil", "/anvil", "/anvil", "allium.anvil", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Four hand-written specs are followed by five from workstation. Any strings after the display
     * name become aliases, so grindstone has none and cartographytable gets carttable.
     */
    public static final List<CommandSpec> UTILITY_SPECS = List.of(REPAIR, DISPOSAL, WORKBENCH, ANVIL, workstation("grindstone", "grindstone"), workstation("cartographytable", "cartography table", "carttable"), workstation("stonecutter", "stonecutter"), workstation("loom", "loom"), workstation("smithing", "smithing table", "smithingtable"));
    /**
     * Builds a no-argument spec in the essentials category. Its description is "Open a virtual "
     * plus the display name, its usage is "/label" in both slots, and its permission is "allium."
     * plus the label. workstation("smithing", "smithing table", "smithingtable") yields "Open a
     * virtual smithing table", allium.smithing and the alias smithingtable. List.of on an empty
     * varargs array gives an empty list.
     */
    private static CommandSpec workstation(String label, String name, String... aliases) {
        return new CommandSpec(label, "allium", "essentials", List.of(aliases), "Open a virtual " + name, "/" + label, "/" + label, "allium." + label, null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    }

    /**
     * The two leading arguments are positional slots whose suggestions mix a type word with speed
     * values, matching the optional [walk|fly] before the value in the usage. The four aliases are
     * the labels speedAlias recognises. Only the set outcome has a message key.
     */
    public static final CommandSpec SPEED = new CommandSpec("speed", "allium", "essentials", List.of("wspeed", "walkspeed", "flyspeed", "fspeed"), "Change walk or fly speed (0-10 or reset)", "/speed [walk|fly] <0..10|reset> [player]", "/speed [walk|fly] <0..10|reset> <player>", "allium.speed", "allium.speed.others", List.of(CommandArgSpec.required("typeOrSpeed", null, SuggestionSpec.literals(List.of("walk", "fly", "reset", "1", "2", "5", "10"), null)), CommandArgSpec.optional("speedOrPlayer", null, SuggestionSpec.literals(List.of("reset", "1", "2", "5", "10"), null)), CommandArgSpec.optional("player", "allium.speed.others", SuggestionSpec.onlinePlayers("allium.speed.others"))), List.of(), CommandMessageKeys.ofOutcomes(Map.of("set", "player.speed-set")));
    /**
     * Scale suggestions run from 0 up to 16, the same bounds the usage shows.
     */
    public static final CommandSpec SCALE = new CommandSpec("scale", "allium", "essentials", List.of(), "Set the scale of a player or selected mobs", "/scale <0..16> [player]", "/scale <0..16> <player>", "allium.scale", "allium.scale.others", List.of(CommandArgSpec.required("scale", null, SuggestionSpec.literals(List.of("0", "0.1", "0.5", "1", "2", "4", "8", "16"), null)), CommandArgSpec.optional("player", "allium.scale.others", SuggestionSpec.onlinePlayers("allium.scale.others"))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * pong is an alias; the optional player carries allium.ping.others.
     */
    public static final CommandSpec PING = new CommandSpec("ping", "allium", "essentials", List.of("pong"), "Check your ping or another player's ping", "/ping [player]", "/ping <player>", "allium.ping", "allium.ping.others", List.of(CommandArgSpec.optional("player", "allium.ping.others", SuggestionSpec.onlinePlayers("allium.ping.others"))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Its permissions use the getpos stem, allium.getpos and allium.getpos.others, not the spec
     * name.
     */
    public static final CommandSpec COORDS = new CommandSpec("coords", "allium", "essentials", List.of("getpos", "whereami", "getloc", "getlocation", "position"), "Show your position or another player's", "/coords [player]", "/coords <player>", "allium.getpos", "allium.getpos.others", List.of(CommandArgSpec.optional("player", "allium.getpos.others", SuggestionSpec.onlinePlayers("allium.getpos.others"))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * color has no suggestions; the accepted words appear only in the usage text.
     */
    public static final CommandSpec GLOW = new CommandSpec("glow", "allium", "essentials", List.of(), "Set your glow colour, or another player's", "/glow <color|rainbow|off|spectator> [player]", "/glow <color|rainbow|off|spectator> <player>", "allium.glow", "allium.glow.others", List.of(CommandArgSpec.required("color", null, SuggestionSpec.none()), CommandArgSpec.optional("player", "allium.glow.others", SuggestionSpec.onlinePlayers("allium.glow.others"))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * No arguments; direction is its only alias.
     */
    public static final CommandSpec COMPASS = new CommandSpec("compass", "allium", "essentials", List.of("direction"), "Show the direction you are facing", "/compass", "/compass", "allium.compass", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * The optional player carries allium.ext.others, and extinguish is the alias.
     */
    public static final CommandSpec EXT = new CommandSpec("ext", "allium", "essentials", List.of("extinguish"), "Extinguish fire on yourself or another player", "/ext [player]", "/ext <player>", "allium.ext", "allium.ext.others", List.of(CommandArgSpec.optional("player", "allium.ext.others", SuggestionSpec.onlinePlayers("allium.ext.others"))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * The player is required and seconds suggests 5, 10 or 30. The others permission is null.
     */
    public static final CommandSpec BURN = new CommandSpec("burn", "allium", "essentials", List.of(), "Set a player on fire for a duration in seconds", "/burn <player> [seconds]", "/burn <player> [seconds]", "allium.burn", null, List.of(CommandArgSpec.required("player", null, SuggestionSpec.onlinePlayers(null)), CommandArgSpec.optional("seconds", null, SuggestionSpec.literals(List.of("5", "10", "30"), null))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * The optional player argument carries no permission string, and the others permission is
     * null. Four aliases name the same spec.
     */
    public static final CommandSpec SMITE = new CommandSpec("smite", "allium", "essentials", List.of("lightning", "strike", "shock", "thor"), "Strike a player or the block you are looking at with visual lightning", "/smite [player]", "/smite <player>", "allium.smite", null, List.of(CommandArgSpec.optional("player", null, SuggestionSpec.onlinePlayers(null))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * state comes before player. The player carries allium.nv.others.
     */
    public static final CommandSpec NV = new CommandSpec("nv", "allium", "essentials", List.of("nightvision"), "Toggle night vision for yourself or another player", "/nv [on|off] [player]", "/nv [on|off] <player>", "allium.nv", "allium.nv.others", List.of(CommandArgSpec.optional("state", null, SuggestionSpec.literals(List.of("on", "off"), null)), CommandArgSpec.optional("player", "allium.nv.others", SuggestionSpec.onlinePlayers("allium.nv.others"))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Only the player slot is declared as an argument, with online-player suggestions. The group
     * tokens * and ** appear only in the usage.
     */
    public static final CommandSpec CLEARINVENTORY = new CommandSpec("clearinventory", "allium", "essentials", List.of("clear", "ci", "clean", "clearinvent"), "Clear inventory items for yourself, a player, or a group", "/clearinventory [player|*|**] [item] [maxCount]", "/clearinventory <player|*|**> [item] [maxCount]", "allium.clearinventory", "allium.clearinventory.others", List.of(CommandArgSpec.optional("player", "allium.clearinventory.others", SuggestionSpec.onlinePlayers("allium.clearinventory.others"))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Takes no arguments and has four aliases, including the on and off spellings.
     */
    public static final CommandSpec CLEAR_CONFIRM_TOGGLE = new CommandSpec("clearinventoryconfirmtoggle", "allium", "essentials", List.of("clearconfirm", "clearconfirmon", "clearconfirmoff", "clearinventoryconfirmoff"), "Toggle inventory clear confirmation", "/clearinventoryconfirmtoggle", "/clearinventoryconfirmtoggle", "allium.clearinventoryconfirmtoggle", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * amount suggests 64, and the second usage shows a max keyword.
     */
    public static final CommandSpec MORE = new CommandSpec("more", "allium", "essentials", List.of(), "Refill the held item stack", "/more [amount] [player]", "/more <amount|max> <player>", "allium.more", "allium.more.others", List.of(CommandArgSpec.optional("amount", null, SuggestionSpec.literals(List.of("64"), null)), CommandArgSpec.optional("player", "allium.more.others", SuggestionSpec.onlinePlayers("allium.more.others"))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    public static final CommandSpec HAT = new CommandSpec("hat", "allium", "essentials", List.of(), "Wear the held item on your head", "/hat", "/hat", "allium.hat", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * owner suggests known players with no permission, while the recipient slot suggests online
     * players gated by allium.skull.others.
     */
    public static final CommandSpec SKULL = new CommandSpec("skull", "allium", "essentials", List.of("head", "playerhead", "playerskull"), "Give yourself or another player a player skull", "/skull [owner] [player]", "/skull <owner> <player>", "allium.skull", "allium.skull.others", List.of(CommandArgSpec.optional("owner", null, SuggestionSpec.knownPlayers(null)), CommandArgSpec.optional("player", "allium.skull.others", SuggestionSpec.onlinePlayers("allium.skull.others"))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * The optional player carries allium.itemdb.others; the spec has two aliases.
     */
    public static final CommandSpec ITEMDB = new CommandSpec("itemdb", "allium", "essentials", List.of("iteminfo", "itemno"), "Inspect the held item ID, durability, and Allium identity", "/itemdb [player]", "/itemdb <player>", "allium.itemdb", "allium.itemdb.others", List.of(CommandArgSpec.optional("player", "allium.itemdb.others", SuggestionSpec.onlinePlayers("allium.itemdb.others"))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Takes no arguments; five aliases such as tps and mem resolve to it.
     */
    public static final CommandSpec GC = new CommandSpec("gc", "allium", "essentials", List.of("uptime", "lag", "tps", "mem", "memory"), "Display runtime uptime, memory, disk, TPS, and world counts", "/gc", "/gc", "allium.gc", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * action suggests both verbs (set, add, pause) and time words (day, noon, night, midnight),
     * while value suggests named times. The set outcome maps to utility.time-set, the same key DAY
     * and NIGHT use.
     */
    public static final CommandSpec TIME = new CommandSpec("time", "allium", "essentials", List.of(), "View, set, add, or pause world time", "/time [set|add|pause] [value] [world|*]", "/time [set|add|pause] [value] <world|*>", "allium.time", null, List.of(CommandArgSpec.optional("action", null, SuggestionSpec.literals(List.of("set", "add", "pause", "day", "noon", "night", "midnight"), null)), CommandArgSpec.optional("value", null, SuggestionSpec.literals(List.of("day", "noon", "sunset", "night", "midnight", "sunrise"), null))), List.of(), CommandMessageKeys.ofOutcomes(Map.of("set", "utility.time-set")));
    /**
     * Uses allium.time.set instead of a day-specific permission and maps the same set outcome as
     * TIME.
     */
    public static final CommandSpec DAY = new CommandSpec("day", "allium", "essentials", List.of(), "Set world time to day", "/day [world|*]", "/day <world|*>", "allium.time.set", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of("set", "utility.time-set")));
    /**
     * Same shape as DAY, with the same allium.time.set permission and outcome key.
     */
    public static final CommandSpec NIGHT = new CommandSpec("night", "allium", "essentials", List.of(), "Set world time to night", "/night [world|*]", "/night <world|*>", "allium.time.set", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of("set", "utility.time-set")));
    /**
     * condition suggests clear, rain or thunder, and duration suggests 60, 300 or 600. The aliases
     * rain, storm, sun and sky are separate labels for this spec. The set outcome maps to
     * utility.weather-set.
     */
    public static final CommandSpec WEATHER = new CommandSpec("weather", "allium", "essentials", List.of("rain", "storm", "sun", "sky"), "Change world weather", "/weather <clear|sun|rain|storm|thunder> [duration] [world|*]", "/weather <clear|sun|rain|storm|thunder> [duration] <world|*>", "allium.weather", null, List.of(CommandArgSpec.required("condition", null, SuggestionSpec.literals(List.of("clear", "rain", "thunder"), null)), CommandArgSpec.optional("duration", null, SuggestionSpec.literals(List.of("60", "300", "600"), null))), List.of(), CommandMessageKeys.ofOutcomes(Map.of("set", "utility.weather-set")));
    /**
     * enchantment has no suggestions, and level suggests 0, 1, 3 or 5. The optional player carries
     * allium.enchant.others.
     */
    public static final CommandSpec ENCHANT = new CommandSpec("enchant", "allium", "essentials", List.of(), "Apply or remove an enchantment on the held item", "/enchant <enchantment> <level> [player]", "/enchant <enchantment> <level> <player>", "allium.enchant", "allium.enchant.others", List.of(CommandArgSpec.required("enchantment", null, SuggestionSpec.none()), CommandArgSpec.required("level", null, SuggestionSpec.literals(List.of("0", "1", "3", "5"), null)), CommandArgSpec.optional("player", "allium.enchant.others", SuggestionSpec.onlinePlayers("allium.enchant.others"))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * The only suggestion for the required name argument is the literal clear.
     */
    public static final CommandSpec RENAME = new CommandSpec("rename", "allium", "essentials", List.of("itemname", "iname", "itemrename", "irename"), "Rename the item in your hand", "/rename <name|clear>", "/rename <name|clear>", "allium.rename", null, List.of(CommandArgSpec.required("name", null, SuggestionSpec.literals(List.of("clear"), null))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Seven child nodes, none with a permission string. set, insert and remove take a required
     * line suggested from 1 to 3. add, clear, copy and paste declare no arguments.
     */
    public static final CommandSpec LORE = new CommandSpec("lore", "allium", "essentials", List.of("itemlore", "ilore"), "Edit the lore of the item in your hand", "/lore <add|set|insert|remove|clear|copy|paste>", "/lore <add|set|insert|remove|clear|copy|paste>", "allium.lore", null, List.of(), List.of(new CommandNodeSpec("add", List.of(), null, "/lore add <text>", List.of(), List.of()), new CommandNodeSpec("set", List.of(), null, "/lore set <line> <text>", List.of(CommandArgSpec.required("line", null, SuggestionSpec.literals(List.of("1", "2", "3"), null))), List.of()), new CommandNodeSpec("insert", List.of(), null, "/lore insert <line> <text>", List.of(CommandArgSpec.required("line", null, SuggestionSpec.literals(List.of("1", "2", "3"), null))), List.of()), new CommandNodeSpec("remove", List.of(), null, "/lore remove <line>", List.of(CommandArgSpec.required("line", null, SuggestionSpec.literals(List.of("1", "2", "3"), null))), List.of()), new CommandNodeSpec("clear", List.of(), null, "/lore clear", List.of(), List.of()), new CommandNodeSpec("copy", List.of(), null, "/lore copy", List.of(), List.of()), new CommandNodeSpec("paste", List.of(), null, "/lore paste", List.of(), List.of())), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * A shared argument list for the give, take and set nodes of XP. Its amount suggestions mix
     * plain numbers with L-suffixed ones, matching the [L] in the usage. Declared before XP, which
     * refers to it by simple name.
     */
    private static final List<CommandArgSpec> XP_CHANGE_ARGS = List.of(CommandArgSpec.required("player", null, SuggestionSpec.onlinePlayers(null)), CommandArgSpec.required("amount", null, SuggestionSpec.literals(List.of("10", "100", "1L", "5L", "30L"), null)));
    /**
     * An optional top-level player for the show form, plus four child nodes: give (alias add),
     * take (alias remove), set and reset. reset reuses allium.xp.set and declares only a required
     * player.
     */
    public static final CommandSpec XP = new CommandSpec("xp", "allium", "essentials", List.of("exp"), "Show or change experience", "/xp [player] | /xp <give|take|set> <player> <amount>[L] | /xp reset <player>", "/xp <player> | /xp <give|take|set> <player> <amount>[L] | /xp reset <player>", "allium.xp", "allium.xp.others", List.of(CommandArgSpec.optional("player", "allium.xp.others", SuggestionSpec.onlinePlayers("allium.xp.others"))), List.of(new CommandNodeSpec("give", List.of("add"), "allium.xp.give", "/xp give <player> <amount>[L]", XP_CHANGE_ARGS, List.of()), new CommandNodeSpec("take", List.of("remove"), "allium.xp.take", "/xp take <player> <amount>[L]", XP_CHANGE_ARGS, List.of()), new CommandNodeSpec("set", List.of(), "allium.xp.set", "/xp set <player> <amount>[L]", XP_CHANGE_ARGS, List.of()), new CommandNodeSpec("reset", List.of(), "allium.xp.set", "/xp reset <player>", List.of(CommandArgSpec.required("player", null, SuggestionSpec.onlinePlayers(null))), List.of())), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * CUSTOMTEXT, MOTD, RULES and INFO each declare one optional section or chapter argument with
     * no suggestions. Their page slot exists only in the usage.
     */
    public static final CommandSpec CUSTOMTEXT = new CommandSpec("customtext", "allium", "essentials", List.of(), "Show a page of the server's custom text", "/customtext [section] [page]", "/customtext [section] [page]", "allium.customtext", null, List.of(CommandArgSpec.optional("section", null, SuggestionSpec.none())), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    public static final CommandSpec MOTD = new CommandSpec("motd", "allium", "essentials", List.of(), "Show the message of the day", "/motd [section] [page]", "/motd [section] [page]", "allium.motd", null, List.of(CommandArgSpec.optional("section", null, SuggestionSpec.none())), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    public static final CommandSpec RULES = new CommandSpec("rules", "allium", "essentials", List.of(), "Show the server rules", "/rules [chapter] [page]", "/rules [chapter] [page]", "allium.rules", null, List.of(CommandArgSpec.optional("chapter", null, SuggestionSpec.none())), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Three aliases, including news, resolve to the info pages.
     */
    public static final CommandSpec INFO = new CommandSpec("info", "allium", "essentials", List.of("about", "ifo", "news"), "Show the server info pages", "/info [chapter] [page]", "/info [chapter] [page]", "allium.info", null, List.of(CommandArgSpec.optional("chapter", null, SuggestionSpec.none())), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * The optional player argument suggests online players and carries no permission string.
     */
    public static final CommandSpec INFORM = new CommandSpec("inform", "allium", "essentials", List.of(), "Show a player the info pages", "/inform [player] [chapter] [page]", "/inform <player> [chapter] [page]", "allium.inform", null, List.of(CommandArgSpec.optional("player", null, SuggestionSpec.onlinePlayers(null))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * A single required message argument with no suggestions.
     */
    public static final CommandSpec BROADCAST = new CommandSpec("broadcast", "allium", "essentials", List.of("bc", "bcast"), "Send a message to everyone online", "/broadcast <message>", "/broadcast <message>", "allium.broadcast", null, List.of(CommandArgSpec.required("message", null, SuggestionSpec.none())), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Both arguments are required, and neither has suggestions.
     */
    public static final CommandSpec BROADCASTWORLD = new CommandSpec("broadcastworld", "allium", "essentials", List.of("bcw", "bcastw", "shoutworld"), "Broadcast a message to a world", "/broadcastworld <world> <message>", "/broadcastworld <world> <message>", "allium.broadcastworld", null, List.of(CommandArgSpec.required("world", null, SuggestionSpec.none()), CommandArgSpec.required("message", null, SuggestionSpec.none())), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * The spec permission is allium.broadcasts.admin, and the send and next nodes carry no
     * permission string of their own.
     */
    public static final CommandSpec BROADCASTS = new CommandSpec("broadcasts", "allium", "essentials", List.of(), "Show the timed broadcasts, or send one now", "/broadcasts [send <name>|next]", "/broadcasts [send <name>|next]", "allium.broadcasts.admin", null, List.of(), List.of(new CommandNodeSpec("send", List.of(), null, "/broadcasts send <name>", List.of(), List.of()), new CommandNodeSpec("next", List.of(), null, "/broadcasts next", List.of(), List.of())), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * mob has no suggestions and amount suggests 1 to 10. The player slot carries
     * allium.spawnmob.others.
     */
    public static final CommandSpec SPAWNMOB = new CommandSpec("spawnmob", "allium", "essentials", List.of("mob"), "Spawn one or more mobs at your target block or a player", "/spawnmob <mob>[:data][,<mount>[:data]] [amount] [player]", "/spawnmob <mob>[:data][,<mount>[:data]] <amount> <player>", "allium.spawnmob", "allium.spawnmob.others", List.of(CommandArgSpec.required("mob", null, SuggestionSpec.none()), CommandArgSpec.optional("amount", null, SuggestionSpec.literals(List.of("1", "2", "5", "10"), null)), CommandArgSpec.optional("player", "allium.spawnmob.others", SuggestionSpec.onlinePlayers("allium.spawnmob.others"))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Declares no argument specs; item and number appear only in the usage.
     */
    public static final CommandSpec RECIPE = new CommandSpec("recipe", "allium", "essentials", List.of("formula", "method", "recipes"), "Show how an item is made", "/recipe [item] [number]", "/recipe <item> [number]", "allium.recipe", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Declares no argument specs; the key:value forms are described only in the usage.
     */
    public static final CommandSpec POTION = new CommandSpec("potion", "allium", "essentials", List.of("elixer", "elixir"), "Edit or apply custom effects on the held potion", "/potion <clear|apply|effect:<effect> power:<power> duration:<seconds> [splash:<true|false>]>", "/potion <clear|apply|effect:<effect> power:<power> duration:<seconds>>", "allium.potion", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Declares no argument specs; the second usage condenses the meta options into the word meta.
     */
    public static final CommandSpec FIREWORK = new CommandSpec("firework", "allium", "essentials", List.of(), "Edit or launch the held firework rocket", "/firework <color:<colors> [fade:<colors>] [shape:<shape>] [effect:<effects>]|power <0-4>|clear|fire [amount]>", "/firework <meta|power <0-4>|clear|fire [amount]>", "allium.firework", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Declares no argument specs but does set an others permission, allium.ptime.others.
     */
    public static final CommandSpec PTIME = new CommandSpec("ptime", "allium", "essentials", List.of("playertime"), "View, set, freeze, or reset a player's client time", "/ptime [list|reset|@<time>|<time>] [player|*]", "/ptime <list|reset|@<time>|<time>> [player|*]", "allium.ptime", "allium.ptime.others", List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Shaped like PTIME, with the pweather permissions and the weather words sun and storm.
     */
    public static final CommandSpec PWEATHER = new CommandSpec("pweather", "allium", "essentials", List.of("playerweather"), "View, set, or reset a player's client weather", "/pweather [list|reset|sun|storm] [player|*]", "/pweather <list|reset|sun|storm> [player|*]", "allium.pweather", "allium.pweather.others", List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Groups the utility specs declared above, from movement and inspection through world time,
     * item editing, info pages and broadcasts. It also includes REALNAME from the messaging
     * section.
     */
    public static final List<CommandSpec> PARITY_UTILITY_SPECS = List.of(
            SPEED, SCALE, PING, COORDS, COMPASS, GLOW, EXT, BURN, SMITE, NV,
            CLEARINVENTORY, CLEAR_CONFIRM_TOGGLE, MORE, HAT, SKULL, ITEMDB, GC,
            TIME, DAY, NIGHT, WEATHER, PTIME, PWEATHER, ENCHANT, RENAME, LORE, XP,
            INFO, INFORM, CUSTOMTEXT, MOTD, RULES, BROADCAST, BROADCASTWORLD,
            BROADCASTS, REALNAME, SPAWNMOB, RECIPE, POTION, FIREWORK);

    /**
     * Groups the six essentials-category specs declared at the top of the class; all of them are
     * initialised before this line runs.
     */
    public static final List<CommandSpec> ESSENTIALS_PROOF_SPECS =
            List.of(HEAL, FEED, FLY, TOGGLE_SLOW_FALL, GOD, GAMEMODE);

    /**
     * Takes no arguments; four aliases such as who and online resolve to it.
     */
    public static final CommandSpec LIST = new CommandSpec("list", "allium", "info", List.of("online", "who", "playerlist", "plist"), "List online players", "/list", "/list", "allium.list", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Requires a player, suggested from known players; alts is an alias.
     */
    public static final CommandSpec SEEN = new CommandSpec("seen", "allium", "info", List.of("alts"), "Show when a player was last seen and first joined", "/seen <player>", "/seen <player>", "allium.seen", null, List.of(CommandArgSpec.required("player", null, SuggestionSpec.knownPlayers(null))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Requires a known-player argument with no permission string.
     */
    public static final CommandSpec WHOIS = new CommandSpec("whois", "allium", "info", List.of(), "Inspect player UUID, name history, and staff-only location", "/whois <player>", "/whois <player>", "allium.whois", null, List.of(CommandArgSpec.required("player", null, SuggestionSpec.knownPlayers(null))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * radius suggests 50, 100, 200 or 500.
     */
    public static final CommandSpec NEAR = new CommandSpec("near", "allium", "info", List.of("nearby"), "List nearby visible players", "/near [radius]", "/near [radius]", "allium.near", null, List.of(CommandArgSpec.optional("radius", null, SuggestionSpec.literals(List.of("50", "100", "200", "500"), null))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * The optional player carries allium.playtime.others and suggests online players.
     */
    public static final CommandSpec PLAYTIME = new CommandSpec("playtime", "allium", "info", List.of(), "Show how long you (or another player) have played", "/playtime [player]", "/playtime <player>", "allium.playtime", "allium.playtime.others", List.of(CommandArgSpec.optional("player", "allium.playtime.others", SuggestionSpec.onlinePlayers("allium.playtime.others"))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * The optional message has no suggestions; away is the alias.
     */
    public static final CommandSpec AFK = new CommandSpec("afk", "allium", "info", List.of("away"), "Toggle AFK status with an optional message", "/afk [message]", "/afk [message]", "allium.afk", null, List.of(CommandArgSpec.optional("message", null, SuggestionSpec.none())), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * The order here puts AFK before PLAYTIME, unlike declaration order.
     */
    public static final List<CommandSpec> INFO_SPECS = List.of(LIST, SEEN, WHOIS, NEAR, AFK, PLAYTIME);

    /**
     * The child nodes come from mapping the three action words. add gets an extra optional reason
     * argument and the usage suffix " [reason]", while remove and check declare only a required
     * known player. All three nodes carry allium.altexempt.
     */
    public static final CommandSpec ALTEXEMPT = new CommandSpec("altexempt", "allium", "alts", List.of(), "Exempt an account from alt detection, or check its exemption", "/altexempt <add|remove|check> <player> [reason]", "/altexempt <add|remove|check> <player> [reason]", "allium.altexempt", null, List.of(), List.of("add", "remove", "check").stream().map(action -> new CommandNodeSpec(action, List.of(), "allium.altexempt", "/altexempt " + action + " <player>" + (action.equals("add") ? " [reason]" : ""), action.equals("add") ? List.of(CommandArgSpec.required("player", null, SuggestionSpec.knownPlayers(null)), CommandArgSpec.optional("reason", null, SuggestionSpec.none())) : List.of(CommandArgSpec.required("player", null, SuggestionSpec.knownPlayers(null))), List.of())).toList(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * The only spec in the alts category.
     */
    public static final List<CommandSpec> ALTS_SPECS = List.of(ALTEXEMPT);

    /**
     * The optional player suggests known players and carries allium.restore.others.
     */
    public static final CommandSpec RESTORE = new CommandSpec("restore", "allium", "restore", List.of(), "Browse inventory snapshots and restore them", "/restore [player]", "/restore <player>", "allium.restore", "allium.restore.others", List.of(CommandArgSpec.optional("player", "allium.restore.others", SuggestionSpec.knownPlayers("allium.restore.others"))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

    public static final List<CommandSpec> RESTORE_SPECS = List.of(RESTORE);

    /**
     * Declares no argument specs or child nodes. Nine aliases resolve to it, and its second usage
     * lists a subset of the actions in the first.
     */
    public static final CommandSpec POWERTOOL = new CommandSpec("powertool", "allium", "tools", List.of("pt", "tool", "tools", "powertools", "ptt", "powertooltoggle", "pttoggle", "powertoollist", "ptlist"), "Create, edit, save, bind, enable/disable and give interactive powertool items", "/pt <add|set|remove|clear|cooldown|perm|uses|cancel|sneak|hand|fish|info|save|delete|bind|enable|disable|get|give|list|toggle|reload|help> [args...]", "/pt <enable|disable|give|list|delete|reload|help> [args...]", "allium.powertool", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Uses allium.voucher.give as the spec permission and declares no argument specs.
     */
    public static final CommandSpec VOUCHER = new CommandSpec("voucher", "allium", "tools", List.of("vouchers"), "Give and list vouchers: powertools named voucher_<name>. /vouchers is /voucher list", "/voucher <give|list|reload> [player] [voucher] [amount]", "/voucher <give|list|reload> [player] [voucher] [amount]", "allium.voucher.give", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Declares no arguments; the optional player appears only in the usage.
     */
    public static final CommandSpec UNRESTRAIN = new CommandSpec("unrestrain", "allium", "tools", List.of(), "Free every restrained player, or one player", "/unrestrain [player]", "/unrestrain [player]", "allium.unrestrain", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    public static final List<CommandSpec> TOOLS_SPECS = List.of(POWERTOOL, VOUCHER, UNRESTRAIN);

    /**
     * Uses allium.gamemode.creative.manage, the same permission as the creativemanager node under
     * ALLIUM.
     */
    public static final CommandSpec CREATIVEMANAGER = new CommandSpec("creativemanager", "allium", "creative", List.of("cm"), "Manage creative-mode flags for players and permission groups", "/creativemanager [gui|active|player <player> [action]|group <group> [action]]", "/creativemanager <player|group> <name> <list|check|add|remove> [flag]", "allium.gamemode.creative.manage", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    public static final List<CommandSpec> CREATIVE_SPECS = List.of(CREATIVEMANAGER);

    /**
     * Declares no argument specs but sets allium.rtp.others as the others permission.
     */
    public static final CommandSpec RTP = new CommandSpec("rtp", "allium", "rtp", List.of("tpr", "tprandom"), "Teleport to a random safe spot", "/rtp [location] [player]", "/rtp [location] <player>", "allium.rtp", "allium.rtp.others", List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * The second usage omits center from the property list that the first one shows.
     */
    public static final CommandSpec SETTPR = new CommandSpec("settpr", "allium", "rtp", List.of("settprandom"), "Set a random teleport location's centre, range, shape and heights", "/settpr <location> <center|minrange|maxrange|shape|miny|maxy|world|remove> [value]", "/settpr <location> <minrange|maxrange|shape|miny|maxy|world|remove> [value]", "allium.settpr", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    public static final List<CommandSpec> RTP_SPECS = List.of(RTP, SETTPR);

    /**
     * Declares no argument specs; price is the alias.
     */
    public static final CommandSpec WORTH = new CommandSpec("worth", "allium", "worth", List.of("price"), "Show what items sell for", "/worth [hand|inventory|blocks|item] [amount]", "/worth <item> [amount]", "allium.worth", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Declares no argument specs; the amount syntax appears only in the usage.
     */
    public static final CommandSpec SELL = new CommandSpec("sell", "allium", "worth", List.of(), "Sell items for their worth", "/sell <hand|inventory|all|blocks|item> [-][amount][s]", "/sell <hand|inventory|all|blocks|item> [-][amount][s]", "allium.sell", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Declares no argument specs and has no aliases.
     */
    public static final CommandSpec SETWORTH = new CommandSpec("setworth", "allium", "worth", List.of(), "Set what an item sells for", "/setworth [hand|item] <price>", "/setworth <item> <price>", "allium.setworth", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    public static final List<CommandSpec> WORTH_SPECS = List.of(WORTH, SELL, SETWORTH);

    /**
     * Takes no arguments; grenade and tnt are aliases.
     */
    public static final CommandSpec ANTIOCH = new CommandSpec("antioch", "allium", "explosions", List.of("grenade", "tnt"), "Throw primed TNT where you look", "/antioch", "/antioch", "allium.antioch", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * type, speed and ride appear only in the usage; no argument specs are declared.
     */
    public static final CommandSpec FIREBALL = new CommandSpec("fireball", "allium", "explosions", List.of("fireentity", "fireskull"), "Throw a fireball or another projectile", "/fireball [type] [speed] [ride]", "/fireball [type] [speed] [ride]", "allium.fireball", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    public static final CommandSpec BEEZOOKA = new CommandSpec("beezooka", "allium", "explosions", List.of("beecannon"), "Throw an exploding bee", "/beezooka", "/beezooka", "allium.beezooka", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    public static final CommandSpec KITTYCANNON = new CommandSpec("kittycannon", "allium", "explosions", List.of(), "Throw an exploding kitten", "/kittycannon", "/kittycannon", "allium.kittycannon", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Takes any number of players in the usage, but declares no argument specs.
     */
    public static final CommandSpec NUKE = new CommandSpec("nuke", "allium", "explosions", List.of(), "Rain TNT on players; it breaks no blocks", "/nuke [player...]", "/nuke [player...]", "allium.nuke", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * The only explosions spec with an others permission, allium.explode.others.
     */
    public static final CommandSpec EXPLODE = new CommandSpec("explode", "allium", "explosions", List.of(), "Drop an exploding fireball on yourself or a player", "/explode [player] [power]", "/explode <player> [power]", "allium.explode", "allium.explode.others", List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Collects all six explosions-category specs in declaration order.
     */
    public static final List<CommandSpec> EXPLOSION_SPECS = List.of(ANTIOCH, FIREBALL, BEEZOOKA, KITTYCANNON, NUKE, EXPLODE);
}
