/*
 * Feeds hand-built byte payloads to the `Wire` and `ChannelWire` decoders and checks both the
 * decoded values and the exceptions raised on malformed input. It reuses `ModGuardTest`'s `string`
 * and `forgeModList` encoders, so these payloads have the same layout as the ones sent through the
 * host test.
 */
package codes.castled.allium.modguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The plug-in message decoders on made-up payloads. */
class WireTest {

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void brandIsOneVarIntPrefixedString() {
        assertEquals("fabric", Wire.brand(ModGuardTest.string("fabric")));
        // A 200-byte string needs a two-byte VarInt length (0xC8 0x01).
        String longBrand = "b".repeat(200);
        byte[] payload = new byte[202];
        // A VarInt holds seven bits per byte, low bits first. 200 & 0x7F = 0x48, and with the
        // continuation bit set that gives 0xC8. Then 200 >> 7 = 1 gives 0x01.
        payload[0] = (byte) 0xC8;
        payload[1] = 0x01;
        // The 200 string bytes start right after the two length bytes, filling the 202-byte array
        // exactly.
        System.arraycopy(utf8(longBrand), 0, payload, 2, 200);
        assertEquals(longBrand, Wire.brand(payload));
    }

    @Test
    void malformedPayloadsAreRefused() {
        // Length beyond the payload, a VarInt that never ends, bytes that are not UTF-8, too large a payload.
        assertThrows(IllegalArgumentException.class, () -> Wire.brand(new byte[] {10, 'a'}));
        // Five bytes in a row carry the continuation bit, and the decoder refuses them rather than
        // reading on to the trailing 1.
        assertThrows(IllegalArgumentException.class, () -> Wire.brand(new byte[] {(byte) 0x80, (byte) 0x80,
                (byte) 0x80, (byte) 0x80, (byte) 0x80, 1}));
        // The length 2 is satisfied, but 0x28 cannot follow the lead byte 0xC3 in UTF-8, so
        // decoding fails.
        assertThrows(IllegalArgumentException.class, () -> Wire.brand(new byte[] {2, (byte) 0xC3, 0x28}));
        // The second argument acts as a byte limit, which an 11-byte array exceeds by one.
        assertThrows(IllegalArgumentException.class, () -> Wire.utf8(new byte[11], 10));
        // A legacy Forge payload must start with discriminator 2, so 1 is refused.
        assertThrows(IllegalArgumentException.class, () -> Wire.legacyForge(new byte[] {1, 0}));
        // Here the mod count is read as a VarInt: 0x81 gives 1 with the continuation bit set, and
        // 0x04 adds 4 × 128, for 513 in total.
        assertThrows(IllegalArgumentException.class, () -> Wire.legacyForge(
                new byte[] {2, (byte) 0x81, 0x04})); // 513 mods
    }

    @Test
    void legacyForgeListsEachModWithItsVersion() {
        List<Detection.Mod> mods = Wire.legacyForge(ModGuardTest.forgeModList("forge", "14.23", "freecam", "1.0"));
        // Legacy Forge carries no display name, so each id doubles as the name, and every mod gets
        // the type "FORGE".
        assertEquals(List.of(new Detection.Mod("forge", "forge", "14.23", "FORGE"),
                new Detection.Mod("freecam", "freecam", "1.0", "FORGE")), mods);
    }

    @Test
    void lunarHandshakeReportsInstalledModsOnlyForTheHandshakeMessage() {
        // The `@type` field names the message. The second mod has an empty id and is dropped from
        // the result.
        String handshake = "{\"@type\":\"type.googleapis.com/" + LunarWire.HANDSHAKE + "\",\"installed_mods\":["
                + "{\"id\":\"freelook\",\"name\":\"Freelook\",\"version\":\"2\",\"type\":\"TYPE_FABRIC_EXTERNAL\"},"
                + "{\"id\":\"\",\"name\":\"blank\"}]}";
        assertEquals(List.of(new Detection.Mod("freelook", "Freelook", "2", "TYPE_FABRIC_EXTERNAL")),
                Wire.lunarHandshake(utf8(handshake)).orElseThrow());
        // A message of another type yields an empty `Optional`, not an empty list.
        assertTrue(Wire.lunarHandshake(utf8("{\"@type\":\"other.Message\",\"installed_mods\":[]}")).isEmpty());
        // Text that is not JSON throws instead of yielding empty.
        assertThrows(RuntimeException.class, () -> Wire.lunarHandshake(utf8("not json")));
    }

    @Test
    void registrationsSplitOnNulKeepingValidNamesOnce() {
        // "bad name" holds a space and is dropped, the repeated "a:b" is kept once in first-seen
        // order, and the trailing NUL adds no empty entry.
        assertEquals(List.of("a:b", "c:d"), ChannelWire.registrations(utf8("a:b\0bad name\0c:d\0a:b\0")));
        // A legacy channel name maps to its namespaced form.
        assertEquals("minecraft:brand", ChannelWire.canonical("MC|Brand"));
    }
}
