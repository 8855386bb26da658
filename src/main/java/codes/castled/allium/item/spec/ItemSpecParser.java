package codes.castled.allium.item.spec;

import codes.castled.allium.item.ProviderKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses give and kit item lines:
 *
 * <pre>
 * spec  := refs [amount] {token} [-e] [--overflow=drop|refuse|partial]
 * refs  := ref{,ref}
 * ref   := key [:amount] [raw]          key as ProviderKey reads it; raw is [...] or {...}
 *        | name;modifier{;modifier}     the legacy form, see below
 * token := key:value | key              values may be "quoted" with \" and \\ escapes
 * </pre>
 *
 * <p>Words split on spaces outside quotes and brackets, so a quoted name or a raw group may hold
 * spaces. The first word is the item list; a bare number after it is the spec-wide amount
 * ({@code --amount N} is read the same way, as the kit file docs write it).
 *
 * <p>Legacy modifiers ({@code items.give.legacy-semicolon-syntax}, and always for item database
 * aliases): the first modifier is a variant when the name has variants, a potion effect
 * ({@code effect[:seconds[:level[:particles[:icon]]]]}) for potions and tipped arrows, a mob for a
 * spawner, and an enchantment otherwise; later modifiers are {@code enchantment[:level]}. Without
 * the legacy switch only the variant form {@code name;variant} is read.
 */
public final class ItemSpecParser {

    /** The most items one spec-wide amount may ask for. */
    public static final int MAX_AMOUNT = 6400;

    /** Token keys with a value of their own shape; they split at the first colon. */
    private static final Set<String> KNOWN_KEYS = Set.of(
            "variant", "name", "lore", "spawner", "legacy-effect", "potion", "effect", "color",
            "unbreakable", "owner");

    /** Namespaces a bare {@code x:5} must not be read as an amount of. */
    private static final Set<String> NAMESPACES = Set.of(
            ProviderKey.MINECRAFT, ProviderKey.ALLIUM, ProviderKey.NEXO, ProviderKey.ORAXEN,
            ProviderKey.CRAFTENGINE, "ce", "ci", "custom", "vanilla");

    /**
     * Items whose first legacy modifier is read as a potion effect.
     */
    private static final Set<String> POTION_CARRIERS = Set.of(
            "potion", "splash_potion", "lingering_potion", "tipped_arrow");

    /**
     * The greedy (.+) splits at the last colon: "minecraft:stone:5" gives "minecraft:stone" and
     * "5".
     */
    private static final Pattern TRAILING_AMOUNT = Pattern.compile("^(.+):([0-9]+)$");
    /**
     * Numeric legacy ids such as "35" or "35:14", which are never read as a name plus an amount.
     */
    private static final Pattern LEGACY_NUMERIC = Pattern.compile("^[0-9]+(?::[0-9]+)?$");

    private final boolean legacySemicolon;
    private final Predicate<String> hasVariants;

    public ItemSpecParser(boolean legacySemicolonSyntax) {
        // No name has variants here, so a ';' modifier is never read as a variant.
        this(legacySemicolonSyntax, name -> false);
    }

    /**
     * @param hasVariants whether the item service knows variants for a lower-cased name, which
     *                    makes {@code name;x} a variant
     */
    public ItemSpecParser(boolean legacySemicolonSyntax, Predicate<String> hasVariants) {
        this.legacySemicolon = legacySemicolonSyntax;
        this.hasVariants = Objects.requireNonNull(hasVariants, "hasVariants");
    }

    public GiveSpec parse(String text) {
        if (text == null || text.isBlank()) {
            throw new ItemSpecException("no item given");
        }
        String trimmed = text.trim();
        // Checked once on the whole text, because the splitting below never throws on an unclosed
        // quote or bracket.
        if (!ItemSpecLexer.balanced(trimmed)) {
            throw new ItemSpecException("unclosed quote or bracket in '" + trimmed + "'");
        }
        List<String> words = new ArrayList<>();
        for (String word : ItemSpecLexer.splitTopLevel(trimmed, ' ')) {
            // Runs of spaces leave empty parts, which are dropped.
            if (!word.isEmpty()) {
                words.add(word);
            }
        }

        List<ItemReference> items = new ArrayList<>();
        List<MetaToken> tokens = new ArrayList<>();
        // The words list is never empty here: the text is trimmed and not blank, so its first
        // character is not a space and the first part is not empty.
        for (String entry : ItemSpecLexer.splitTopLevel(words.get(0), ',')) {
            if (entry.isEmpty()) {
                throw new ItemSpecException("empty entry in item list '" + words.get(0) + "'");
            }
            // The legacy modifiers of each entry go into tokens now, ahead of any token words that
            // follow.
            items.add(reference(entry, tokens));
        }

        OptionalInt amount = OptionalInt.empty();
        Optional<String> overflow = Optional.empty();
        boolean equip = false;
        for (int i = 1; i < words.size(); i++) {
            String word = words.get(i);
            String lower = word.toLowerCase(Locale.ROOT);
            // Flags are matched lower-cased, so -E and --OVERFLOW=drop work too.
            if (lower.equals("-e") || lower.equals("--equip")) {
                equip = true;
            } else if (lower.equals("--overflow") || lower.startsWith("--overflow=")) {
                if (overflow.isPresent()) {
                    throw new ItemSpecException("--overflow given twice");
                }
                String value = flagValue(words, i, "--overflow");
                if (!lower.contains("=")) {
                    // The two-word form "--overflow drop" also consumes the value word.
                    i++;
                }
                overflow = Optional.of(value);
            } else if (lower.equals("--amount") || lower.startsWith("--amount=")) {
                String value = flagValue(words, i, "--amount");
                if (!lower.contains("=")) {
                    i++;
                }
                amount = OptionalInt.of(amount(value, amount));
            } else if (word.startsWith("-") && !word.matches("-[0-9]+")) {
                throw new ItemSpecException("unknown flag '" + word + "'; use -e or --overflow=drop|refuse|partial");
            } else if (word.matches("-?[0-9]+")) {
                // A number is the amount only before any token, as in "stone 5 name:x".
                if (!tokens.isEmpty() && !tokensFromLegacyOnly(tokens, i, words)) {
                    throw new ItemSpecException("the amount goes right after the item: '" + word + "'");
                }
                amount = OptionalInt.of(amount(word, amount));
            } else {
                tokens.add(token(word));
            }
        }
        return new GiveSpec(items, amount, tokens, overflow, equip);
    }

    /** Tokens read from legacy modifiers of the item list do not count as tokens written before the amount. */
    private static boolean tokensFromLegacyOnly(List<MetaToken> tokens, int index, List<String> words) {
        // Only the words before the amount are checked; any word that is neither a flag nor a
        // digit run was written as a token.
        for (int i = 1; i < index; i++) {
            String word = words.get(i);
            if (!word.startsWith("-") && !word.matches("[0-9]+")) {
                return false;
            }
        }
        return true;
    }

    private static String flagValue(List<String> words, int index, String flag) {
        String word = words.get(index);
        int equals = word.indexOf('=');
        String value;
        if (equals >= 0) {
            value = word.substring(equals + 1);
        } else {
            value = index + 1 < words.size() ? words.get(index + 1) : "";
        }
        if (value.isBlank()) {
            throw new ItemSpecException(flag + " needs a value");
        }
        // Quotes around the value are removed, so --overflow="drop" gives drop.
        return ItemSpecLexer.unquote(value);
    }

    private static int amount(String text, OptionalInt already) {
        // A bare number and --amount share one slot, so giving both fails as well.
        if (already.isPresent()) {
            throw new ItemSpecException("amount given twice");
        }
        int value;
        try {
            // Digit runs beyond the int range throw here and are reported as not an amount.
            value = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new ItemSpecException("'" + text + "' is not an amount");
        }
        if (value < 1 || value > MAX_AMOUNT) {
            throw new ItemSpecException("amount must be 1-" + MAX_AMOUNT + ", got " + text);
        }
        return value;
    }

    /** Reads one item-list entry; legacy modifiers are added to {@code tokens}. */
    private ItemReference reference(String entry, List<MetaToken> tokens) {
        String head = entry;
        Optional<RawItemData> raw = Optional.empty();
        int open = ItemSpecLexer.indexOfOpenGroup(entry);
        if (open >= 0) {
            int end = ItemSpecLexer.endOfGroup(entry, open);
            // A group with no key before it, such as "[x]", is rejected.
            if (open == 0) {
                throw new ItemSpecException("raw data '" + entry + "' needs an item before it");
            }
            // This also catches a group that never closes, since endOfGroup then gives -1;
            // "stone[a]x" fails too.
            if (end != entry.length()) {
                throw new ItemSpecException("raw data must close at the end of '" + entry + "'");
            }
            String group = entry.substring(open);
            raw = Optional.of(new RawItemData(group,
                    group.charAt(0) == '[' ? RawItemData.Kind.COMPONENTS : RawItemData.Kind.NBT));
            // The raw group is cut off first, so colons and semicolons inside it are never read as
            // amounts or modifiers.
            head = entry.substring(0, open);
        }

        // Legacy modifiers hang off the name with semicolons.
        int semi = head.indexOf(';');
        if (semi >= 0) {
            String name = head.substring(0, semi);
            // A limit of -1 keeps empty modifiers, so "stone;" yields one empty modifier, which is
            // rejected later.
            List<String> modifiers = List.of(head.substring(semi + 1).split(";", -1));
            if (name.isEmpty()) {
                throw new ItemSpecException("'" + entry + "' has no item before ';'");
            }
            modifiers(name, modifiers, tokens);
            head = name;
        }

        OptionalInt amount = OptionalInt.empty();
        Matcher trailing = TRAILING_AMOUNT.matcher(head);
        // "stone:5" or "minecraft:stone:5" carries its own amount; numeric legacy ids such as
        // "35:14" stay whole, since the item database resolves them.
        if (!LEGACY_NUMERIC.matcher(head).matches() && trailing.matches()
                && countsAsAmount(trailing.group(1))) {
            // "vanilla:5" keeps its colon, since countsAsAmount refuses a bare namespace;
            // ProviderKey then reads the whole text.
            head = trailing.group(1);
            try {
                amount = OptionalInt.of(Integer.parseInt(trailing.group(2)));
            } catch (NumberFormatException e) {
                throw new ItemSpecException("'" + trailing.group(2) + "' is not an amount");
            }
            if (amount.getAsInt() < 1 || amount.getAsInt() > MAX_AMOUNT) {
                throw new ItemSpecException("amount must be 1-" + MAX_AMOUNT + ", got " + trailing.group(2));
            }
        }

        ProviderKey key;
        try {
            key = ProviderKey.parse(head);
        } catch (IllegalArgumentException invalid) {
            // Retired prefixes and malformed keys become spec errors, so callers that catch only
            // ItemSpecException (the kit loader) report them as such.
            throw new ItemSpecException(invalid.getMessage(), invalid);
        }
        // The per-entry amount and the legacy modifiers are left out: "stone:5[x]" gives the text
        // "stone[x]".
        String text = head + raw.map(RawItemData::text).orElse("");
        return new ItemReference(text, key, amount, raw);
    }

    /**
     * Whether the part before a trailing ":digits" is a whole key, so the digits are an amount:
     * a bare name that is not a namespace, a vanilla or Allium key, or a full CraftEngine key.
     */
    private static boolean countsAsAmount(String key) {
        // "stone" and "minecraft:stone" count; "vanilla", "minecraft:a:b" and "ci:item" do not.
        String lower = key.toLowerCase(Locale.ROOT);
        int colon = lower.indexOf(':');
        if (colon < 0) {
            return !NAMESPACES.contains(lower);
        }
        String namespace = lower.substring(0, colon);
        String rest = lower.substring(colon + 1);
        if (namespace.equals(ProviderKey.MINECRAFT) || namespace.equals(ProviderKey.ALLIUM)) {
            return !rest.isEmpty() && !rest.contains(":");
        }
        if (namespace.equals(ProviderKey.CRAFTENGINE) || namespace.equals("ce")) {
            // Exactly one colon, not at the start: "ce:pack:item" counts, while "ce:item" and
            // "ce::item" do not.
            return rest.indexOf(':') > 0 && rest.indexOf(':') == rest.lastIndexOf(':');
        }
        return false;
    }

    private void modifiers(String name, List<String> modifiers, List<MetaToken> tokens) {
        String bare = name.toLowerCase(Locale.ROOT);
        if (bare.startsWith(ProviderKey.MINECRAFT + ":")) {
            bare = bare.substring(ProviderKey.MINECRAFT.length() + 1);
        }
        // Variants are looked up with the namespace kept, while bare, with minecraft: removed,
        // serves only the potion and spawner checks.
        boolean variants = hasVariants.test(name.toLowerCase(Locale.ROOT));
        if (!legacySemicolon) {
            // Without the legacy switch only "name;variant" is read, and only for items that have
            // variants.
            if (variants && modifiers.size() == 1 && !modifiers.get(0).isBlank()) {
                tokens.add(new MetaToken("variant", modifiers.get(0).trim(), false));
                return;
            }
            throw new ItemSpecException("'" + name + ";" + String.join(";", modifiers)
                    + "': ';' modifiers need items.give.legacy-semicolon-syntax; write key:value tokens instead");
        }
        for (int i = 0; i < modifiers.size(); i++) {
            String modifier = modifiers.get(i).trim();
            if (modifier.isEmpty()) {
                throw new ItemSpecException("empty ';' modifier after '" + name + "'");
            }
            // Only the first modifier can be a variant, an effect or a spawner mob, and a variant
            // wins over the other two.
            if (i == 0 && variants) {
                tokens.add(new MetaToken("variant", modifier, false));
            } else if (i == 0 && POTION_CARRIERS.contains(bare)) {
                tokens.add(new MetaToken("legacy-effect", legacyEffect(modifier), false));
            } else if (i == 0 && bare.equals("spawner")) {
                tokens.add(new MetaToken("spawner", modifier, false));
            } else {
                // enchantment[:level]; the level defaults to 1.
                int colon = modifier.lastIndexOf(':');
                // "sharpness:5" gives sharpness at level 5; "minecraft:sharpness" has no digits
                // after its colon, so it keeps the whole key at level 1.
                String key = colon > 0 && modifier.substring(colon + 1).matches("[0-9]+")
                        ? modifier.substring(0, colon) : modifier;
                String level = key.equals(modifier) ? "1" : modifier.substring(colon + 1);
                tokens.add(new MetaToken(key.toLowerCase(Locale.ROOT), level, false));
            }
        }
    }

    /**
     * The potion effect reader wants at least effect:seconds:level; missing parts are 0, which it
     * reads as "not given".
     */
    private static String legacyEffect(String modifier) {
        String[] parts = modifier.split(":", -1);
        StringBuilder out = new StringBuilder(modifier);
        // "speed" becomes "speed:0:0" and "speed:30" becomes "speed:30:0"; three or more parts
        // stay as written.
        for (int i = parts.length; i < 3; i++) {
            out.append(":0");
        }
        return out.toString();
    }

    private static MetaToken token(String word) {
        int first = firstColon(word);
        if (first < 0) {
            if (word.startsWith("\"")) {
                throw new ItemSpecException("a quoted value needs a key, as in name:" + word);
            }
            // A bare word such as unbreakable becomes a key with no value.
            return new MetaToken(word.toLowerCase(Locale.ROOT), null, false);
        }
        if (first == 0) {
            throw new ItemSpecException("token '" + word + "' has no key");
        }
        String key = word.substring(0, first).toLowerCase(Locale.ROOT);
        int split = first;
        // Known keys keep every later colon in the value: lore:a:b gives lore with the value a:b.
        if (!KNOWN_KEYS.contains(key)) {
            // Any other key is an enchantment, bare or namespaced; its level follows the last
            // colon, so minecraft:sharpness:5 keeps its namespace.
            int last = word.lastIndexOf(':');
            // A quote in the word keeps the first-colon split, so colons inside a quoted value are
            // not taken as the level.
            if (last > first && word.indexOf('"') < 0) {
                split = last;
                key = word.substring(0, last).toLowerCase(Locale.ROOT);
            }
        }
        String value = word.substring(split + 1);
        // "name:" fails here rather than yielding an empty value.
        if (value.isEmpty()) {
            throw new ItemSpecException("token '" + word + "' needs a value after ':'");
        }
        boolean quoted = ItemSpecLexer.isQuoted(value);
        return new MetaToken(key, quoted ? ItemSpecLexer.unquote(value) : value, quoted);
    }

    /** The first colon outside quotes, or -1. */
    private static int firstColon(String word) {
        boolean quoted = false;
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            if (quoted) {
                // Escapes count only inside quotes; outside them a backslash is an ordinary
                // character.
                if (c == '\\' && i + 1 < word.length()) {
                    i++;
                } else if (c == '"') {
                    quoted = false;
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ':') {
                return i;
            }
        }
        return -1;
    }
}
