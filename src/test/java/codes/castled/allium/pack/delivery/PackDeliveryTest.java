/*
 * Drives a whole host run through the plugin's resource-pack delivery and checks what players
 * receive and what ends up on disk. Each test first rewrites the main config by plain string
 * replacement to choose a pack owner, then writes hide.yml with a chosen hint through writeHide,
 * and only then starts HostRun and feeds it script lines. sent() picks the pack offers out of a
 * player's messages with the SENT pattern. The URL group is downloaded and its bytes hashed with
 * PackExport.sha1 to compare with the hash group, while language() pulls the hint text back out of
 * the zip.
 */
package codes.castled.allium.pack.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Resource-pack delivery through the host: export, the self-hosted server, statuses, reloads, the command hint. */
class PackDeliveryTest {
    private static final Pattern SENT = Pattern.compile("\\[resource pack\\] (http://127\\.0\\.0\\.1:\\d+/allium-([0-9a-f]{40})\\.zip)");

    /**
     * JUnit supplies a fresh empty directory per test as the server root, so configs, data folders
     * and exported packs never carry over between tests.
     */
    @TempDir
    Path server;

    /**
     * The replacements depend on the resource's exact text: "enabled: false" and the empty-quoted
     * hint line must appear as written, or the file is copied unchanged. The hint is placed
     * between single quotes as given.
     */
    private void writeHide(String hint) throws IOException {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("hide.yml")) {
            Path file = HostRun.dataFolder(server).resolve("hide.yml");
            // Runs before HostRun.start, when the plugin data folder does not exist yet.
            Files.createDirectories(file.getParent());
            Files.writeString(file, new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("enabled: false", "enabled: true")
                    .replace("unknown-command-completion-help-message: ''", "unknown-command-completion-help-message: '" + hint + "'"));
        }
    }

    /** The language file of a pack zip. */
    private static String language(byte[] zip) throws IOException {
        // After getNextEntry the stream sits at that entry's data, so readAllBytes returns only
        // the matching entry's content; the scan stops at the first match.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.getName().equals("assets/minecraft/lang/en_us.json")) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        // Returns an empty string when there is no en_us.json, so callers' contains checks fail
        // with a readable message instead of a null pointer.
        return "";
    }

    /**
     * find() is used rather than matches(), so the offer may sit inside a longer message. Each
     * matching message counts once, so the list size is the number of offers, in arrival order.
     */
    private static List<Matcher> sent(HostRun run, String name) {
        return run.host.received(name).stream().map(SENT::matcher).filter(Matcher::find).toList();
    }

    @Test
    void standaloneSelfHostsSendsAndActsOnStatuses() throws Exception {
        // Switches the owner to standalone, turns the built-in HTTP server on at loopback with
        // port 0 so the system picks a free port, and marks the pack as required. The middle
        // replacement only matches the config's exact six-space indentation.
        HostRun.writeConfig(server, t -> t.replace("owner: none", "owner: standalone")
                .replace("      enabled: false\n      bind-host: 0.0.0.0\n      port: 8080",
                        "      enabled: true\n      bind-host: 127.0.0.1\n      port: 0")
                .replace("  required: false", "  required: true"));
        writeHide("Try /help");
        try (HostRun run = HostRun.start(server)) {
            // The half-second wait gives the host time to export the pack and send both offers
            // before the messages are read.
            run.lines("join Fab", "join Dee", "wait 0.5");
            List<Matcher> fab = sent(run, "Fab");
            assertEquals(1, fab.size(), run.said("Fab"));
            // Dee's offer is marked "(required)" only because the config above switched required
            // to true.
            assertTrue(run.said("Dee").contains("(required)"), run.said("Dee"));
            // Downloads from the URL Fab was actually given, so both the serving path and the
            // advertised hash are checked against the same bytes.
            byte[] served = new URL(fab.get(0).group(1)).openStream().readAllBytes();
            assertEquals(fab.get(0).group(2), PackExport.sha1(served));
            assertTrue(language(served).contains("\"command.unknown.command\":\"Try /help\""), language(served));
            assertTrue(Files.exists(HostRun.dataFolder(server).resolve("pack/allium-core-pack.zip")));

            // The two statuses take different paths: Fab's successful load only logs, while Dee
            // declining a required pack disconnects her, which is why player("Dee") becomes null.
            run.lines("pack Fab SUCCESSFULLY_LOADED", "pack Dee DECLINED");
            assertTrue(run.logs().contains("INFO [Allium] Fab loaded Allium's resource pack."), String.join("\n", run.logs()));
            assertNull(run.host.player("Dee"));
            assertTrue(run.said("Dee").contains("[disconnected] This server requires its resource pack."), run.said("Dee"));

            // A new hint changes the pack: the hide reload re-exports it and players get the new one.
            writeHide("Ask staff");
            // The one-second wait lets the re-export and the new offers finish before they are
            // counted.
            run.lines("/allium hide reload", "wait 1");
            fab = sent(run, "Fab");
            assertEquals(2, fab.size(), run.said("Fab"));
            // A different hint changes the zip's bytes, so the second offer has a different hash
            // and therefore a different file name.
            assertNotEquals(fab.get(0).group(2), fab.get(1).group(2));
            served = new URL(fab.get(1).group(1)).openStream().readAllBytes();
            assertEquals(fab.get(1).group(2), PackExport.sha1(served));
            assertTrue(language(served).contains("Ask staff"), language(served));
        }
    }

    @Test
    void rpmExportWritesTheMixerAndRemovesTheOldHintPack() throws Exception {
        // Seeds the mixer with a one-byte allium-command-hint.zip, so the test can check that
        // startup deletes it and logs the removal.
        Path mixer = server.resolve("plugins/ResourcePackManager/mixer");
        Files.createDirectories(mixer);
        Files.write(mixer.resolve("allium-command-hint.zip"), new byte[] {1});
        // With owner rpm-export, the pack is written into ResourcePackManager's mixer folder
        // instead of being served by the plugin.
        HostRun.writeConfig(server, t -> t.replace("owner: none", "owner: rpm-export"));
        writeHide("Try /help");
        try (HostRun run = HostRun.start(server)) {
            Path exported = mixer.resolve("Allium_core_resource_pack.zip");
            assertTrue(Files.exists(exported), String.join("\n", run.logs()));
            assertTrue(language(Files.readAllBytes(exported)).contains("Try /help"));
            assertFalse(Files.exists(mixer.resolve("allium-command-hint.zip")));
            assertTrue(run.logs().stream().anyMatch(line -> line.contains("Removed the old command hint pack")), String.join("\n", run.logs()));
            run.lines("join Fab", "wait 0.5");
            // In this mode nothing is offered on join, and the player stays connected.
            assertTrue(sent(run, "Fab").isEmpty(), run.said("Fab"));
            assertNotNull(run.host.player("Fab"));
        }
    }
}
