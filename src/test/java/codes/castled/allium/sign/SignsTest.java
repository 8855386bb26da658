package codes.castled.allium.sign;

import static codes.castled.allium.HostRun.await;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Signs made by SignChangeEvent and used by right-click; paid ones charged; break protection; the [Free] chest. */
class SignsTest {
    @TempDir
    Path server;

    @Test
    void signsAreMadeUsedChargedAndProtected() throws Exception {
        // More uses a second than the default 4, so the clicks below are not held back by the budget.
        HostRun.writeConfig(server, text -> text.replace("enabledSigns:\n",
                "enabledSigns:\n  - heal\n  - warp\n  - kit\n  - free\n  - enchant\n  - spawnmob\n  - repair\n")
                .replace("sign-use-per-second: 4", "sign-use-per-second: 50"));
        // Players stand at the spawn (0.5 64 0.5); the signs stand north of it, their fronts facing them.
        try (HostRun run = HostRun.start(server)) {
            run.lines("join Alice", "join Bob", "op Alice", "perm Alice allium.warps.spot", "Alice: /setwarp spot",
                    "sign Alice 0 65 -3 [Heal]", "sign Alice 1 65 -3 [Heal]||5", "sign Alice 2 65 -3 [Warp]|spot|2",
                    "sign Alice 3 65 -3 [Kit]|starter", "sign Alice 4 65 -3 &1[Free]|stone", "sign Alice 5 65 -3 [Enchant]|diamond_sword|sharpness:9|3",
                    "sign Alice 6 65 -3 [SpawnMob]|1|zombie", "sign Alice 7 65 -3 [Repair]|hand|10",
                    "sign Alice 8 65 -3 [Kit]|starter|x", "sign Bob 9 65 -3 [Heal]", "wait 0.3");
            await(run, "Alice", "Line 3 on the sign is invalid. Enter a non-negative amount with up to two decimal places.");
            await(run, "console", "Bob's sign edit was cancelled");

            run.lines("click Alice right 0 65 -3");
            await(run, "Alice", "You have been healed.");
            run.lines("click Alice right 1 65 -3");
            await(run, "Alice", "Paid $5 for [Heal].");
            // Alice moves away first so the warp has somewhere to bring her back from.
            run.lines("/tp Alice 10 64 10", "click Alice right 2 65 -3");
            await(run, "Alice", "Teleported to warp.");
            run.lines("where Alice", "click Alice right 3 65 -3");
            // Warp spot was set where Alice joined, at the spawn.
            await(run, "Alice", "[location] world 0.50 64.00 0.50");
            await(run, "Alice", "Received kit starter.");
            // The free chest opens only once the kit claim has let go of the inventory.
            run.lines("wait 1", "click Alice right 4 65 -3", "menu Alice", "close Alice");
            // The [Free] sign's argument fills the chest with one full stack.
            await(run, "Alice", "[menu] STONE (CHEST): 0: STONE x64");
            // The level written above the maximum is brought down to it when the sign is made.
            run.lines("/give Alice diamond_sword[damage=100]", "hold Alice 5", "click Alice right 5 65 -3");
            await(run, "Alice", "Paid $3 for [Enchant].");
            await(run, "Alice", "Applied sharpness 5 to Alice's diamond_sword.");
            run.lines("click Alice right 6 65 -3");
            await(run, "Alice", "Spawned 1 zombie.");
            run.lines("click Alice right 7 65 -3");
            await(run, "Alice", "Repaired Diamond Sword for $10.");
            run.lines("Alice: /balance");
            // $80 is what remains after the heal at $5, the warp at $2, the enchant at $3 and the
            // repair at $10.
            await(run, "Alice", "Balance: $80");

            // Bob holds no sign permission: he can neither use nor break them.
            run.lines("click Bob right 0 65 -3", "break Bob 0 65 -3", "block 0 65 -3");
            await(run, "console", "Bob's break was cancelled");
            // The block is still a sign after Bob's cancelled break.
            await(run, "console", "[block] 0 65 -3 OAK_SIGN");
            assertTrue(!run.said("Bob").contains("healed"), run.said("Bob"));
            run.lines("break Alice 0 65 -3", "block 0 65 -3");
            await(run, "console", "[block] 0 65 -3 AIR");
        }
    }
}
