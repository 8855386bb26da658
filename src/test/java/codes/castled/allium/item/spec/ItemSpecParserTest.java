/*
 * Tests the give and kit item line parser and its lexer. The grammar covers comma-separated item
 * lists, an amount, meta tokens, flags, quoted values, bracket and brace groups, and semicolon
 * modifiers. One parser has the legacy flag off and a predicate that accepts the name sword; the
 * other has the flag on. Every bad line must throw ItemSpecException with a message, and that
 * exception is an IllegalArgumentException.
 */
package codes.castled.allium.item.spec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.item.ProviderKey;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import org.junit.jupiter.api.Test;

/** The give / kit item line grammar and its errors. */
class ItemSpecParserTest {

    /**
     * The predicate decides which names take a semicolon suffix as a variant: sword;fire parses,
     * stone;x throws.
     */
    private final ItemSpecParser plain = new ItemSpecParser(false, name -> name.equals("sword"));
    /**
     * With the legacy flag on, semicolon suffixes become enchantment and potion-effect tokens.
     */
    private final ItemSpecParser legacy = new ItemSpecParser(true);

    @Test
    void itemListAmountTokensAndFlags() {
        // Names without a provider get minecraft; -e sets equip and --overflow=refuse sets the
        // overflow option.
        GiveSpec spec = plain.parse("diamond_sword,nexo:ruby 3 sharpness:5 unbreakable -e --overflow=refuse");
        assertEquals(2, spec.items().size());
        assertEquals(ProviderKey.minecraft("diamond_sword"), spec.items().get(0).key());
        assertEquals(ProviderKey.of("nexo", "ruby"), spec.items().get(1).key());
        assertEquals(OptionalInt.of(3), spec.amount());
        assertEquals(List.of(new MetaToken("sharpness", "5", false), new MetaToken("unbreakable", null, false)),
                spec.tokens());
        assertTrue(spec.equip());
        assertEquals(Optional.of("refuse"), spec.overflow());
    }

    @Test
    void quotedValuesKeepSpacesAndUnescape() {
        // The name value is one quoted string with escaped inner quotes, so it is unescaped to
        // &cRed "Rock" and flagged as quoted.
        GiveSpec spec = plain.parse("stone name:\"&cRed \\\"Rock\\\"\" lore:\"a b\"|\"c\"");
        assertEquals(new MetaToken("name", "&cRed \"Rock\"", true), spec.tokens().get(0));
        // Lore lines are quoted one by one, so the whole value stays raw for the lore reader.
        assertEquals(new MetaToken("lore", "\"a b\"|\"c\"", false), spec.tokens().get(1));
    }

    @Test
    void enchantmentsSplitAtTheLastColonOtherKeysAtTheFirst() {
        // minecraft:sharpness:5 gives key minecraft:sharpness and value 5; effect:speed:2:30 gives
        // key effect and value speed:2:30.
        GiveSpec spec = plain.parse("potion minecraft:sharpness:5 effect:speed:2:30");
        assertEquals(new MetaToken("minecraft:sharpness", "5", false), spec.tokens().get(0));
        assertEquals(new MetaToken("effect", "speed:2:30", false), spec.tokens().get(1));
    }

    @Test
    void rawGroupsAndPerEntryAmounts() {
        // The comma inside the brackets does not split items, and :5 on stone is that entry's own
        // amount.
        GiveSpec spec = plain.parse("diamond_sword[enchantments={sharpness:5}, unbreakable={}],stone:5");
        ItemReference raw = spec.items().get(0);
        assertEquals("diamond_sword[enchantments={sharpness:5}, unbreakable={}]", raw.text());
        assertEquals(RawItemData.Kind.COMPONENTS, raw.raw().orElseThrow().kind());
        assertEquals(OptionalInt.of(5), spec.items().get(1).amount());
        assertEquals("stone", spec.items().get(1).text());
        // A brace group marks NBT, where a bracket group marked components.
        assertEquals(RawItemData.Kind.NBT, plain.parse("stick{display:{}}").items().get(0).raw().orElseThrow().kind());
        // Numeric legacy ids stay whole for the item database.
        assertEquals("35:14", plain.parse("35:14").items().get(0).text());
    }

    @Test
    void legacyModifiers() {
        GiveSpec potion = legacy.parse("potion;speed");
        // A bare effect name gets :0:0 added.
        assertEquals(List.of(new MetaToken("legacy-effect", "speed:0:0", false)), potion.tokens());
        GiveSpec sword = legacy.parse("diamond_sword;sharpness:5;unbreaking");
        // An enchantment with no level gets 1.
        assertEquals(List.of(new MetaToken("sharpness", "5", false), new MetaToken("unbreaking", "1", false)),
                sword.tokens());
        assertEquals(List.of(new MetaToken("variant", "fire", false)), plain.parse("sword;fire").tokens());
        // stone is not accepted by the predicate, so a suffix on it is an error.
        assertThrows(ItemSpecException.class, () -> plain.parse("stone;x"));
    }

    @Test
    void kitDocsAmountFlag() {
        assertEquals(OptionalInt.of(1), plain.parse("diamond_sword --amount 1").amount());
    }

    @Test
    void errorsAreSpecExceptions() {
        // Among these are an empty line, an unclosed quote, a zero amount, an unknown flag, an
        // amount after a meta token, two amounts, an empty list entry, a group with no item and
        // text after a group.
        for (String bad : List.of("", "stone name:\"open", "ci:thing", "stone 0", "stone -x", "stone name:x 5",
                "stone 2 3", "a,,b", "[x]", "stone[a]b")) {
            ItemSpecException error = assertThrows(ItemSpecException.class, () -> plain.parse(bad), bad);
            assertFalse(error.getMessage().isBlank());
        }
        // Callers that catch only IllegalArgumentException see it too.
        assertTrue(IllegalArgumentException.class.isAssignableFrom(ItemSpecException.class));
    }

    @Test
    void lexer() {
        // Commas inside quotes do not split, and a trailing comma gives an empty last part.
        assertEquals(List.of("type=zombie", "name=\"a,b\"", ""), ItemSpecLexer.splitTopLevel("type=zombie,name=\"a,b\",", ','));
        assertTrue(ItemSpecLexer.isQuoted("\"a\\\"b\""));
        // Two quoted parts joined by | are not one quoted string.
        assertFalse(ItemSpecLexer.isQuoted("\"a\"|\"b\""));
        // Escaped quotes and escaped backslashes are both unescaped.
        assertEquals("a\"b\\", ItemSpecLexer.unquote("\"a\\\"b\\\\\""));
        assertEquals("plain_text", ItemSpecLexer.unquote("plain_text"));
        assertEquals(5, ItemSpecLexer.indexOfOpenGroup("stone[x]"));
        // A bracket inside quotes is not a group, so the result is -1.
        assertEquals(-1, ItemSpecLexer.indexOfOpenGroup("\"[x]\""));
        // A token with no colon has a null value.
        assertNull(plain.parse("stone unbreakable").tokens().get(0).value());
    }
}
