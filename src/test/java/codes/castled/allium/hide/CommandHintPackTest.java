/*
 * Checks CommandHintPack.merge, which takes resource-pack zip bytes plus a hint and returns zip
 * bytes whose unknown-command language entry carries that hint. Two helpers build a zip from a
 * name-to-content map and read one back into a sorted map, so assertions compare entries by path.
 */
package codes.castled.allium.hide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;

/** The command hint merged into a pack's language file. */
class CommandHintPackTest {

    /**
     * Entries are written in the map's iteration order. Closing the stream finishes the archive
     * before its bytes are taken.
     */
    private static byte[] zip(Map<String, String> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                out.putNextEntry(new ZipEntry(file.getKey()));
                out.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> unzip(byte[] zip) throws IOException {
        // A TreeMap keeps names sorted, so lookups do not depend on entry order in the archive.
        Map<String, String> files = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // readAllBytes on a ZipInputStream stops at the end of the current entry, so each
            // value holds exactly one file.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                files.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return files;
    }

    @Test
    void theHintReplacesTheUnknownCommandTextKeepingOtherEntries() throws IOException {
        byte[] pack = zip(Map.of("pack.mcmeta", "{\"pack\":{\"pack_format\":46,\"description\":\"x\"},"
                        + "\"overlays\":{\"entries\":[{\"formats\":[46,99],\"directory\":\"new\"}]}}",
                "assets/minecraft/lang/en_us.json", "{\"menu.quit\":\"Leave\",\"command.unknown.command\":\"Unknown\"}",
                "new/assets/minecraft/lang/en_us.json", "{}",
                "assets/allium/models/item/x.json", "{}"));
        // The base language file keeps menu.quit and its key order, with only
        // command.unknown.command replaced. The overlay directory listed in pack.mcmeta gets the
        // entry too, though its file started empty, and unrelated assets are unchanged.
        Map<String, String> merged = unzip(CommandHintPack.merge(pack, "Try /help"));
        assertEquals("{\"menu.quit\":\"Leave\",\"command.unknown.command\":\"Try /help\"}",
                merged.get("assets/minecraft/lang/en_us.json"));
        assertEquals("{\"command.unknown.command\":\"Try /help\"}", merged.get("new/assets/minecraft/lang/en_us.json"));
        assertEquals("{}", merged.get("assets/allium/models/item/x.json"));

        // A pack without a language file gets one.
        byte[] bare = zip(Map.of("pack.mcmeta", "{\"pack\":{\"pack_format\":46,\"description\":\"x\"}}"));
        // A pack with no language file gains assets/minecraft/lang/en_us.json holding only the
        // hint.
        assertEquals("{\"command.unknown.command\":\"Hi\"}",
                unzip(CommandHintPack.merge(bare, "Hi")).get("assets/minecraft/lang/en_us.json"));
    }

    @Test
    void noHintLeavesThePackUntouched() throws IOException {
        byte[] pack = zip(Map.of("pack.mcmeta", "{}"));
        // A null, empty or whitespace-only hint returns the very same array instance rather than a
        // rewritten copy.
        assertSame(pack, CommandHintPack.merge(pack, ""));
        assertSame(pack, CommandHintPack.merge(pack, "  "));
        assertSame(pack, CommandHintPack.merge(pack, null));
    }
}
