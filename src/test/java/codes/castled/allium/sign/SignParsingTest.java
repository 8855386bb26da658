/*
 * Unit tests that need no host. SignService.header turns a sign's first line into a
 * SignIdentity.Type, or null. SignIdentity must survive encode and decode, still read its older
 * string forms, return empty for strings it cannot read, and normalise or refuse arguments in its
 * constructor.
 */
package codes.castled.allium.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.economy.Money;
import java.util.Optional;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** Sign headers and the identity each sign face stores. */
class SignParsingTest {

    @Test
    void headersParseColouredOrPlainAndAliases() {
        // A colour code and surrounding spaces are ignored, as is letter case.
        assertEquals(SignIdentity.Type.KIT, SignService.header("&1[Kit]"));
        assertEquals(SignIdentity.Type.KIT, SignService.header(" [kit] "));
        // Other spellings map to the same types.
        assertEquals(SignIdentity.Type.RANDOMTELEPORT, SignService.header("[RTP]"));
        assertEquals(SignIdentity.Type.COLOR, SignService.header("[Colour]"));
        // No brackets, an unknown name and null all give null instead of throwing.
        assertNull(SignService.header("Kit"));
        assertNull(SignService.header("[Nothing]"));
        assertNull(SignService.header(null));
    }

    @Test
    void identitiesRoundTripAndOlderFormsStillRead() {
        UUID id = UUID.randomUUID();
        SignIdentity enchant = new SignIdentity(id, SignIdentity.Type.ENCHANT, "*|sharpness:5", false,
                new Money(300), true);
        // Records compare by value, so the decoded copy must equal the original in every field.
        assertEquals(Optional.of(enchant), SignIdentity.decode(enchant.encode()));
        // A zero-price override survives the current form.
        SignIdentity free = new SignIdentity(id, SignIdentity.Type.KIT, "starter", false, new Money(0), true);
        assertEquals(Optional.of(free), SignIdentity.decode(free.encode()));

        // Version 1: no price, repair always "hand"; version 2: an override inferred from a positive price.
        SignIdentity v1 = SignIdentity.decode("1:" + id + ":repair:0:YWxs").orElseThrow();
        // A version 1 string has no price field, and whatever it holds for repair, the argument
        // reads back as "hand".
        assertEquals("hand", v1.argument());
        // The version 2 form ends with a price but has no override field.
        SignIdentity v2 = SignIdentity.decode("2:" + id + ":heal:0::250").orElseThrow();
        assertTrue(v2.priceOverride());
        assertEquals(new Money(250), v2.price());

        // Each version 3 string breaks one rule: a 2 in a field the valid forms hold as 0, an
        // unknown type, a trailing 2 and a missing last field. A 1025-character input is also
        // refused. Every one of them decodes to empty instead of throwing.
        for (String bad : new String[] {"3:" + id + ":heal:2::0:0", "3:" + id + ":nope:0::0:0",
                "3:" + id + ":heal:0::0:2", "3:" + id + ":heal:0::0", "x".repeat(1025)}) {
            assertTrue(SignIdentity.decode(bad).isEmpty(), bad);
        }
    }

    @Test
    void identitiesRefuseWhatNoSignCanCarry() {
        UUID id = UUID.randomUUID();
        // Arguments are normalised when constructed: "0" becomes "survival", "rain" becomes
        // "storm", and "ALL" is lower-cased.
        assertEquals("survival", new SignIdentity(id, SignIdentity.Type.GAMEMODE, "0", false).argument());
        assertEquals("storm", new SignIdentity(id, SignIdentity.Type.WEATHER, "rain", false).argument());
        assertEquals("all", new SignIdentity(id, SignIdentity.Type.REPAIR, "ALL", false).argument());
        // An empty colour is refused. A price of 5 without the override flag is refused too,
        // although a zero price with the override is accepted above.
        assertThrows(IllegalArgumentException.class,
                () -> new SignIdentity(id, SignIdentity.Type.COLOR, "", false, new Money(0), true));
        assertThrows(IllegalArgumentException.class,
                () -> new SignIdentity(id, SignIdentity.Type.HEAL, "", false, new Money(5), false));
        // A warp name with spaces, the flag set to true for a kit, a spawn count of 300 and an
        // enchant with nothing before "|" are each refused.
        assertThrows(IllegalArgumentException.class, () -> new SignIdentity(id, SignIdentity.Type.WARP, "no spaces", false));
        assertThrows(IllegalArgumentException.class, () -> new SignIdentity(id, SignIdentity.Type.KIT, "starter", true));
        assertThrows(IllegalArgumentException.class, () -> new SignIdentity(id, SignIdentity.Type.SPAWNMOB, "300|zombie", false));
        assertThrows(IllegalArgumentException.class, () -> new SignIdentity(id, SignIdentity.Type.ENCHANT, "|sharpness", false));
    }
}
