package codes.castled.allium.modguard;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mod guard through the host: joining clients' plug-in messages judged by modguard.yml's rules. */
class ModGuardTest {
    @TempDir
    Path server;

    /** A protocol string: VarInt length (short strings: one byte), then UTF-8. */
    static byte[] string(String value) {
        // The length goes out as a single byte, which is a valid VarInt only below 128, so callers
        // pass short strings.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(bytes.length);
        out.writeBytes(bytes);
        return out.toByteArray();
    }

    /** The legacy Forge ModList message: discriminator 2, count, then id and version of each mod. */
    static byte[] forgeModList(String... idsAndVersions) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        // Arguments are id and version pairs, so the count is half their number: "forge", "14.23",
        // "freecam", "1.0" gives 2.
        out.write(idsAndVersions.length / 2);
        for (String part : idsAndVersions) {
            out.writeBytes(string(part));
        }
        return out.toByteArray();
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    @Test
    void clientsAreJudgedByTheRulesAndStaffAlerted() throws Exception {
        try (HostRun run = HostRun.start(server)) {
            // Staff joins and gets the notify permission before the others join, so their alerts
            // reach Staff.
            run.lines("join Staff", "perm Staff modguard.notify", "join Fab", "join Wu", "join Met",
                    "message Fab minecraft:brand " + hex(string("fabric")),
                    "message Wu minecraft:brand " + hex(string("wurst-client")),
                    "message Met minecraft:register " + hex("other:x\0meteor-client:main".getBytes(StandardCharsets.UTF_8)));
            // INFO rules (Fabric) neither refuse nor alert; CRITICAL ones (Wurst by brand, Meteor by channel) do both.
            assertNotNull(run.host.player("Fab"));
            // A null player means the host disconnected them.
            assertNull(run.host.player("Wu"));
            assertNull(run.host.player("Met"));
            assertTrue(run.said("Wu").contains("[disconnected] MODIFIED CLIENT DETECTED"), run.said("Wu"));
            assertTrue(run.said("Met").contains("Meteor Client"), run.said("Met"));
            String staff = run.said("Staff");
            assertTrue(staff.contains("[ModGuard] Wu was disconnected for using: Wurst"), staff);
            assertTrue(staff.contains("[ModGuard] Met was disconnected for using: Meteor Client"), staff);
            assertFalse(staff.contains("Fab was"), staff);

            // Muted staff get no alert; the WARNING rule (Freecam, from a Forge mod list) still refuses.
            run.lines("Staff: /allium modguard alerts off", "join Cam",
                    "message Cam fml:handshake " + hex(forgeModList("freecam", "1.0")));
            assertTrue(run.said("Staff").contains("ModGuard alerts muted."), run.said("Staff"));
            assertNull(run.host.player("Cam"));
            assertFalse(run.said("Staff").contains("Cam was"), run.said("Staff"));

            // A reload reads modguard.yml again: Freecam now allowed to join, alerts back on.
            Path file = HostRun.dataFolder(server).resolve("modguard.yml");
            // This relies on the exact text "  mods: {}" in the generated file; without it the
            // file is unchanged and Cam is refused again.
            Files.writeString(file, Files.readString(file).replace("  mods: {}", "  mods:\n    freecam: {allow-join: true}"));
            // The reload comes before Cam rejoins, so the new allow-join rule applies to this
            // join.
            run.lines("/allium modguard reload", "Staff: /allium modguard alerts on", "join Cam",
                    "message Cam fml:handshake " + hex(forgeModList("freecam", "1.0")));
            assertTrue(run.said("console").contains("ModGuard settings reloaded."), run.said("console"));
            assertNotNull(run.host.player("Cam"));
            // allow-join only lets the player stay; with alerts back on, Staff still gets the
            // Freecam alert.
            assertTrue(run.said("Staff").contains("ModGuard alerts enabled.")
                    && run.said("Staff").contains("Cam was disconnected for using: Freecam"), run.said("Staff"));
        }
    }
}
