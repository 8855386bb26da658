/*
 * Starts the host with the Nexo and Oraxen plug-ins and their item files, gives items through
 * /give, and checks inventory slots, amounts, error messages and a start-up warning. The
 * successful gives fill slots 0 and 1 in order. An unknown Nexo id reports UNKNOWN_ID and a
 * provider with no plug-in installed reports PROVIDER_ABSENT, and neither adds anything. The
 * converter file leaves convertSettings out, so that switch counts as on and the warning names it.
 */
package codes.castled.allium.item.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import com.nexomc.nexo.api.NexoItems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An installed item plug-in's custom items through /give, and the provider diagnostics at start. */
class ItemProvidersTest {
    @TempDir
    Path server;

    @Test
    void givesANexoItemAndWarnsOfTheOraxenConverter() throws Exception {
        // Nexo's data folder with one item, ruby, on emerald.
        Path nexo = Files.createDirectories(server.resolve("plugins").resolve("Nexo"));
        Files.writeString(nexo.resolve("items.yml"), "ruby: EMERALD\n");
        // An explicit false silences a converter switch; an absent one counts as on.
        Files.writeString(nexo.resolve("converter.yml"), "oraxenConverter:\n  convertItems: false\n"
                + "  convertResourcePack: false\n  convertFurnitureOnLoad: false\n");
        // Oraxen's data folder with one item, sapphire, on lapis lazuli.
        Path oraxen = Files.createDirectories(server.resolve("plugins").resolve("Oraxen"));
        Files.writeString(oraxen.resolve("items.yml"), "sapphire: LAPIS_LAZULI\n");
        try (HostRun run = HostRun.start(server, "Nexo", "Oraxen")) {
            run.lines("join Alice", "perm Alice allium.give", "wait 1",
                    "Alice: /give Alice nexo:ruby 2", "Alice: /give Alice nexo:opal", "Alice: /give Alice craftengine:gems:ruby",
                    "Alice: /give Alice oraxen:sapphire 3",
                    "wait 1");
            Player alice = run.host.player("Alice");
            // The first filled slot holds the ruby, since the failed gives add nothing and the
            // sapphire is given after it.
            ItemStack ruby = Arrays.stream(alice.getInventory().getContents()).filter(Objects::nonNull)
                    .findFirst().orElseThrow();
            assertEquals(Material.EMERALD, ruby.getType());
            assertEquals(2, ruby.getAmount());
            // Nexo's own API recognizes the stack as its ruby, not just as an emerald.
            assertEquals("ruby", NexoItems.idFromItem(ruby));
            // Slot 1 holds the three sapphires from Oraxen.
            assertEquals(3, alice.getInventory().getItem(1).getAmount());
            assertEquals(Material.LAPIS_LAZULI, alice.getInventory().getItem(1).getType());
            String said = run.said("Alice");
            assertTrue(said.contains("Could not give nexo:opal (UNKNOWN_ID)"), said);
            assertTrue(said.contains("Could not give craftengine:gems:ruby (PROVIDER_ABSENT)"), said);
            assertTrue(run.logs().stream().anyMatch(line -> line.startsWith("WARNING [Allium] Nexo + Oraxen are present")
                    && line.contains("oraxenConverter enabled (convertSettings)")), String.join("\n", run.logs()));
        }
    }
}
