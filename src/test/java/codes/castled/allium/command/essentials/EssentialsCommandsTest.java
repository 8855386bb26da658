/*
 * Runs a table of command cases against one host shared by the whole class, with op Alice and
 * plain Bob joined once in start. Each Case is built by of, which splits a " ; "-separated line
 * into steps, and each parameterised test hands its cases to exercise. exercise resets Alice on
 * the main thread and applies the case's setup, types each step, waits two ticks, then gives the
 * check Alice and what she received meanwhile. Cases share the world, so each that places blocks
 * uses its own coordinates, and checks that switch something on switch it back so later cases
 * start plain.
 */
package codes.castled.allium.command.essentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Stream;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Statistic;
import org.bukkit.WeatherType;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import standin.StandinAttributeInstance;
import standin.StandinPlayer;
import standin.StandinWorld;

/**
 * Every command EssentialsModule registers, run by an op player on one host: each case sets the
 * player (and world) up, runs its command line(s) as a client would, and checks its own effect.
 */
class EssentialsCommandsTest {

    /**
     * Set once in start and read by every case; world is Alice's world, so block and entity checks
     * look where she acts.
     */
    private static HostRun run;
    private static StandinPlayer alice;
    private static StandinWorld world;

    /** One command job: setup on the server thread, the lines Alice types, the effect it must have. */
    record Case(String name, Consumer<StandinPlayer> setup, List<String> commands,
            BiConsumer<StandinPlayer, String> check) {
        @Override
        public String toString() {
            // The test name pattern {0} prints this, so reports show the case name rather than the
            // record's fields.
            return name;
        }
    }

    private static Case of(String name, Consumer<StandinPlayer> setup, String command,
            BiConsumer<StandinPlayer, String> check) {
        // Splits on " ; " with its spaces, so "/gmc ; /gms" gives two steps and a bare semicolon
        // inside a command is kept.
        return new Case(name, setup, List.of(command.split(" ; ")), check);
    }

    private static final Consumer<StandinPlayer> NOTHING = p -> { };

    private static Consumer<StandinPlayer> holding(Material material, int amount) {
        // Replaces whatever the main hand held; exercise has already cleared the inventory.
        return p -> p.getInventory().setItemInMainHand(new ItemStack(material, amount));
    }

    /** Stands on (x, 64, z) on the flat world looking straight down at the block below. */
    private static Consumer<StandinPlayer> lookingDownAt(int x, int z, Material ground) {
        return p -> {
            // The ground is set at y 63 and y 64 to 79 cleared, so Alice stands in open air with
            // nothing between her eyes and the target block.
            world.getBlockAt(x, 63, z).setType(ground);
            for (int y = 64; y < 80; y++) {
                world.getBlockAt(x, y, z).setType(Material.AIR);
            }
            // The 0.5 offsets centre her on the block and pitch 90 points the view straight down.
            p.setLocation(new Location(world, x + 0.5, 64, z + 0.5, 0, 90));
        };
    }

    @BeforeAll
    static void start() throws Exception {
        run = HostRun.start(Files.createTempDirectory("essentials"));
        run.lines("join Alice", "op Alice", "join Bob");
        // The casts rely on the host's players and worlds being the standin types, which add
        // getters such as fireTicks and maxHealth the checks use.
        alice = (StandinPlayer) run.host.player("Alice");
        world = (StandinWorld) alice.getWorld();
    }

    @AfterAll
    static void stop() {
        run.close();
    }

    private static void exercise(Case job) {
        // Reset and setup run on the server's main thread, where Bukkit state changes belong,
        // before any command is typed.
        run.host.server().runOnMain(() -> {
            // Closing any menu and clearing the inventory first keeps one case's items or open
            // window from leaking into the next.
            alice.closeInventory();
            alice.getInventory().clear();
            alice.setGameMode(GameMode.SURVIVAL);
            alice.setLocation(new Location(world, 0.5, 64, 0.5, 0, 0));
            job.setup().accept(alice);
        });
        // Counting before the commands lets the check see only what this case produced.
        int before = run.host.received("Alice").size();
        for (String command : job.commands()) {
            // Lines starting with a slash are typed by Alice; others such as place, wait, join or
            // quit go to the host as written.
            run.lines(command.startsWith("/") ? "Alice: " + command : command);
        }
        // Two ticks let effects scheduled by the commands land before the check runs.
        run.host.awaitTicks(2);
        List<String> all = run.host.received("Alice");
        String said = String.join("\n", all.subList(before, all.size()));
        job.check().accept(alice, said);
    }

    static Stream<Case> playerState() {
        // Speed arguments come out as a tenth: /speed 10 gives walk speed 1.0 and /speed fly 0.5
        // gives 0.05; /burn Alice 5 gives 100 fire ticks, 20 per second.
        return Stream.of(
                of("heal", p -> { p.setHealth(3); p.setFoodLevel(2); p.setFireTicks(100); }, "/heal", (p, s) -> {
                    assertEquals(p.maxHealth(), p.getHealth());
                    assertEquals(20, p.getFoodLevel());
                    assertEquals(0, p.fireTicks());
                }),
                of("feed", p -> p.setFoodLevel(1), "/feed", (p, s) -> assertEquals(20, p.getFoodLevel())),
                of("fly toggles allow-flight", p -> p.setAllowFlight(false), "/fly",
                        (p, s) -> assertTrue(p.getAllowFlight() && p.isFlying(), s)),
                of("god holds against damage", p -> p.setHealth(20), "/god ; /god ; /god", (p, s) -> {
                    // Three toggles leave god mode on, so damage and Bob's hit are both stopped;
                    // the closing /god turns it off for later cases.
                    p.damage(5, null);
                    assertTrue(p.invulnerable(), s);
                    assertEquals(20, p.getHealth());
                    run.lines("hit Bob Alice");
                    assertTrue(run.said("console").contains("Bob's hit was cancelled"), "the god-mode listener cancels it");
                    run.lines("Alice: /god");
                }),
                of("gamemode creative", NOTHING, "/gamemode creative",
                        (p, s) -> assertEquals(GameMode.CREATIVE, p.getGameMode())),
                of("gmsp", NOTHING, "/gmsp", (p, s) -> assertEquals(GameMode.SPECTATOR, p.getGameMode())),
                of("gma", NOTHING, "/gma", (p, s) -> assertEquals(GameMode.ADVENTURE, p.getGameMode())),
                of("gmc then gms", NOTHING, "/gmc ; /gms", (p, s) -> assertEquals(GameMode.SURVIVAL, p.getGameMode())),
                of("gmt cycles", NOTHING, "/gmt", (p, s) -> assertEquals(GameMode.CREATIVE, p.getGameMode(), s)),
                of("speed walk", NOTHING, "/speed 10", (p, s) -> assertEquals(1.0f, p.getWalkSpeed(), 1e-6)),
                of("speed fly", NOTHING, "/speed fly 0.5", (p, s) -> assertEquals(0.05f, p.flySpeed(), 1e-6)),
                of("scale", NOTHING, "/scale 2", (p, s) -> assertEquals(2.0,
                        ((StandinAttributeInstance) p.getAttribute(Attribute.SCALE)).baseValue(), 1e-9, s)),
                of("ice", p -> p.setFreezeTicks(0), "/ice", (p, s) -> assertEquals(p.getMaxFreezeTicks(), p.freezeTicks())),
                of("rest", p -> p.setStatistic(Statistic.TIME_SINCE_REST, 50_000), "/rest",
                        (p, s) -> assertEquals(0, p.getStatistic(Statistic.TIME_SINCE_REST))),
                of("ext", p -> p.setFireTicks(200), "/ext", (p, s) -> assertEquals(0, p.fireTicks())),
                of("burn", p -> p.setFireTicks(0), "/burn Alice 5", (p, s) -> assertEquals(100, p.fireTicks(), s)),
                of("nv on and off", NOTHING, "/nv on", (p, s) -> {
                    // The effect is switched off inside the check so it does not carry into later
                    // cases.
                    assertTrue(p.hasPotionEffect(PotionEffectType.NIGHT_VISION), s);
                    run.lines("Alice: /nv off");
                    assertFalse(p.hasPotionEffect(PotionEffectType.NIGHT_VISION));
                }),
                of("glow", NOTHING, "/glow red", (p, s) -> {
                    assertTrue(p.isGlowing(), s);
                    run.lines("Alice: /glow off");
                    assertFalse(p.isGlowing());
                }),
                of("ptime", p -> p.resetPlayerTime(), "/ptime @night",
                        (p, s) -> assertTrue(!p.isPlayerTimeRelative() && p.getPlayerTime() == 13_000L, s)),
                of("pweather", p -> p.resetPlayerWeather(), "/pweather storm",
                        (p, s) -> assertEquals(WeatherType.DOWNFALL, p.getPlayerWeather())),
                of("xp give then set levels", p -> { p.setTotalExperience(0); p.setLevel(0); p.setExp(0); },
                        "/xp give Alice 10 ; /xp set Alice 5L", (p, s) -> assertEquals(5, p.getLevel(), s)),
                of("unlimited refills a placed block", holding(Material.STONE, 1),
                        "/unlimited stone ; place Alice 3 64 3 ; wait 1", (p, s) -> {
                            // The stone stays placed at 3,64,3 while the hand still holds stone,
                            // so the placed block was given back.
                            assertEquals(Material.STONE, world.getBlockAt(3, 64, 3).getType());
                            assertEquals(Material.STONE, p.getInventory().getItemInMainHand().getType(), s);
                        }));
    }

    static Stream<Case> saysWhatItShows() {
        BiConsumer<StandinPlayer, String> nothing = (p, s) -> { };
        // From y 70 the reply names 7 blocks above; at X 12.5, Z -7.5 the coordinates floor to 12
        // and -8; yaw 90 faces west.
        return Stream.of(
                of("ping", p -> p.setPing(42), "/ping", (p, s) -> assertTrue(s.contains("42ms"), s)),
                of("depth", p -> p.setLocation(new Location(world, 0.5, 70, 0.5)), "/depth",
                        (p, s) -> assertTrue(s.contains("7 block(s) above"), s)),
                of("coords", p -> p.setLocation(new Location(world, 12.5, 64, -7.5)), "/getpos",
                        (p, s) -> assertTrue(s.contains("X: 12") && s.contains("Z: -8"), s)),
                of("compass", p -> p.setLocation(new Location(world, 0.5, 64, 0.5, 90, 0)), "/compass",
                        (p, s) -> assertTrue(s.contains("west"), s)),
                of("gc", NOTHING, "/gc", (p, s) -> assertTrue(s.contains("Worlds (3)") && s.contains("world:"), s)),
                of("info", NOTHING, "/info", (p, s) -> assertTrue(s.contains("Server information"), s)),
                of("customtext", NOTHING, "/customtext", (p, s) -> assertTrue(s.contains("custom.txt"), s)),
                of("motd", NOTHING, "/motd", (p, s) -> assertTrue(s.contains("Welcome to the server, Alice!"), s)),
                of("rules", NOTHING, "/rules", (p, s) -> assertTrue(s.contains("1. Be kind"), s)),
                of("inform", NOTHING, "/inform Bob", (p, s) -> assertTrue(run.said("Bob").contains("Server information"))),
                of("broadcast", NOTHING, "/broadcast hello all", (p, s) -> assertTrue(run.said("Bob").contains("hello all"))),
                of("broadcastworld", NOTHING, "/bcw world hi world",
                        (p, s) -> assertTrue(run.said("Bob").contains("hi world"))),
                of("broadcasts", NOTHING, "/broadcasts", (p, s) -> assertTrue(s.contains("rules, homes, help"), s)),
                of("itemdb", holding(Material.DIAMOND_SWORD, 1), "/itemdb",
                        (p, s) -> assertTrue(s.contains("minecraft:diamond_sword") && s.contains("1561/1561"), s)),
                of("potion lists effects", NOTHING, "/potion", (p, s) -> assertTrue(s.contains("night_vision"), s)),
                of("smite", lookingDownAt(20, 20, Material.STONE), "/smite", (p, s) -> assertTrue(
                        world.getLightningEffects().stream().anyMatch(l -> l.getBlockX() == 20 && l.getBlockZ() == 20), s)),
                of("toggleslowfall", NOTHING, "/toggleslowfall status",
                        (p, s) -> assertTrue(s.contains("Slow fall protection enabled"), s)));
    }

    static Stream<Case> items() {
        return Stream.of(
                of("repair", p -> {
                    ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
                    Damageable meta = (Damageable) sword.getItemMeta();
                    meta.setDamage(100);
                    sword.setItemMeta(meta);
                    p.getInventory().setItemInMainHand(sword);
                }, "/fix", (p, s) -> assertEquals(0,
                        ((Damageable) p.getInventory().getItemInMainHand().getItemMeta()).getDamage(), s)),
                of("more", holding(Material.STONE, 1), "/more",
                        (p, s) -> assertEquals(64, p.getInventory().getItemInMainHand().getAmount())),
                of("hat", holding(Material.DIRT, 1), "/hat",
                        (p, s) -> assertEquals(Material.DIRT, p.getInventory().getHelmet().getType(), s)),
                of("condense", p -> p.getInventory().addItem(new ItemStack(Material.IRON_INGOT, 20)), "/condense",
                        (p, s) -> {
                            // Twenty ingots condense at nine per block: 20 = 2 × 9 + 2, so 2
                            // blocks and 2 ingots remain.
                            assertTrue(count(p, Material.IRON_BLOCK) == 2, s);
                            assertTrue(count(p, Material.IRON_INGOT) == 2, s);
                        }),
                of("book sign", holding(Material.WRITABLE_BOOK, 1), "/book sign", (p, s) -> {
                    ItemStack held = p.getInventory().getItemInMainHand();
                    assertEquals(Material.WRITTEN_BOOK, held.getType(), s);
                    assertEquals("Alice", ((BookMeta) held.getItemMeta()).getAuthor());
                }),
                of("enchant", holding(Material.DIAMOND_SWORD, 1), "/enchant sharpness 3", (p, s) -> assertEquals(3,
                        p.getInventory().getItemInMainHand().getEnchantmentLevel(
                                Enchantment.getByKey(NamespacedKey.minecraft("sharpness"))), s)),
                of("rename", holding(Material.STICK, 1), "/rename &aWand",
                        (p, s) -> assertTrue(p.getInventory().getItemInMainHand().getItemMeta().getDisplayName()
                                .endsWith("Wand"), s)),
                of("lore copy and paste", holding(Material.STICK, 1), "/lore add one ; /lore add two ; /lore copy ; /lore clear ; /lore paste",
                        (p, s) -> assertEquals(2, p.getInventory().getItemInMainHand().getItemMeta().getLore().size(), s)),
                of("skull", NOTHING, "/skull Bob", (p, s) -> {
                    ItemStack head = p.getInventory().getItem(0);
                    assertNotNull(head, s);
                    assertEquals("Bob", ((SkullMeta) head.getItemMeta()).getOwnerProfile().getName());
                }),
                of("firework", holding(Material.FIREWORK_ROCKET, 1), "/firework color:red ; /firework power 3", (p, s) -> {
                    FireworkMeta meta = (FireworkMeta) p.getInventory().getItemInMainHand().getItemMeta();
                    assertEquals(1, meta.getEffectsSize(), s);
                    assertEquals(3, meta.getPower());
                }),
                of("potion effect", holding(Material.POTION, 1), "/potion effect:speed power:2 duration:30", (p, s) -> {
                    PotionMeta meta = (PotionMeta) p.getInventory().getItemInMainHand().getItemMeta();
                    assertEquals(PotionEffectType.SPEED, meta.getCustomEffects().get(0).getType(), s);
                }),
                of("clearinventory asks, then clears only the item named, up to the count", p -> {
                    p.getInventory().addItem(new ItemStack(Material.DIRT, 10), new ItemStack(Material.STONE, 5));
                }, "/ci Alice minecraft:dirt 4 ; /ci Alice minecraft:dirt 4", (p, s) -> {
                    // The first /ci only asks; the second, inside the window, removes 4 of the 10
                    // dirt, leaving 6, and the 5 stone untouched.
                    assertTrue(s.contains("within 30 seconds to confirm"), s);
                    assertEquals(6, count(p, Material.DIRT), s);
                    assertTrue(count(p, Material.STONE) == 5);
                }),
                of("clearinventory by an item that starts an online player's name clears the sender's item", p -> {
                    p.getInventory().addItem(new ItemStack(Material.DIRT, 10), new ItemStack(Material.STONE, 5));
                }, "join Stonemason ; /ci stone ; /ci stone ; quit Stonemason", (p, s) -> {
                    // "stone" is read as an item even though the player Stonemason's name starts
                    // with it, so Alice's 5 stone go and her 10 dirt stay.
                    assertEquals(0, count(p, Material.STONE), s);
                    assertEquals(10, count(p, Material.DIRT), s);
                }),
                of("clearinventoryconfirmtoggle", p -> p.getInventory().addItem(new ItemStack(Material.DIRT, 3)),
                        "/clearconfirm ; /clearinventory", (p, s) -> {
                            assertFalse(p.getInventory().contains(Material.DIRT), s);
                            // Turns the confirmation back on so later clearinventory cases still
                            // ask first.
                            run.lines("Alice: /clearconfirm");
                        }));
    }

    static Stream<Case> world() {
        // Times are compared within 40 ticks because the world clock keeps running between command
        // and check; /day sets 1000 and /night 13000.
        return Stream.of(
                of("time set", NOTHING, "/time set 6000", (p, s) -> assertEquals(6000, world.getTime(), 40)),
                of("day", NOTHING, "/day", (p, s) -> assertEquals(1000, world.getTime(), 40)),
                of("night", NOTHING, "/night", (p, s) -> assertEquals(13000, world.getTime(), 40)),
                of("weather rain", p -> world.setStorm(false), "/weather rain", (p, s) -> assertTrue(world.hasStorm(), s)),
                of("sun alias", p -> world.setStorm(true), "/sun", (p, s) -> assertFalse(world.hasStorm(), s)),
                of("thunder", p -> world.setThundering(false), "/thunder true",
                        (p, s) -> assertTrue(world.isThundering(), s)),
                of("spawnmob then remove", NOTHING, "/spawnmob pig 3", (p, s) -> {
                    // Three pigs spawn and /remove pig takes every live one away within the same
                    // check.
                    assertEquals(3, pigs(), s);
                    run.lines("Alice: /remove pig");
                    assertEquals(0, pigs());
                }),
                of("break", lookingDownAt(30, 30, Material.STONE), "/break",
                        (p, s) -> assertEquals(Material.AIR, world.getBlockAt(30, 63, 30).getType(), s)),
                of("spawner", lookingDownAt(32, 32, Material.SPAWNER), "/spawner zombie", (p, s) -> assertEquals(
                        EntityType.ZOMBIE, ((CreatureSpawner) world.getBlockAt(32, 63, 32).getState()).getSpawnedType(), s)),
                of("tree", lookingDownAt(40, 40, Material.GRASS_BLOCK), "/tree",
                        (p, s) -> assertTrue(world.getBlockAt(40, 64, 40).getType().name().endsWith("_LOG"), s)),
                of("bigtree", lookingDownAt(50, 50, Material.GRASS_BLOCK), "/bigtree",
                        (p, s) -> assertTrue(world.getBlockAt(50, 64, 50).getType().name().endsWith("_LOG"), s)),
                of("editsign", p -> {
                    // Yaw -90 faces east (+x) and pitch 45 tilts the view down, toward the sign at
                    // x 61 beside Alice at 60.5.
                    world.getBlockAt(61, 64, 60).setType(Material.OAK_SIGN);
                    p.setLocation(new Location(world, 60.5, 64, 60.5, -90, 45));
                }, "/editsign set 1 Hello", (p, s) -> assertEquals("Hello",
                        ((Sign) world.getBlockAt(61, 64, 60).getState()).getSide(Side.FRONT).getLines()[0], s)));
    }

    /**
     * Sums stack sizes over every slot, skipping empty ones, so split stacks of one material count
     * together.
     */
    private static int count(StandinPlayer p, Material material) {
        int total = 0;
        for (ItemStack item : p.getInventory().getContents()) {
            if (item != null && item.getType() == material) total += item.getAmount();
        }
        return total;
    }

    /**
     * Dead pigs are left out so removed ones no longer count.
     */
    private static long pigs() {
        return world.getEntities().stream().filter(e -> e.getType() == EntityType.PIG && !e.isDead()).count();
    }

    static Stream<Case> menus() {
        return Stream.of(
                of("disposal is wiped on close", NOTHING, "/trash", (p, s) -> {
                    // The disposal menu is a 27-slot inventory; items put in must be gone once the
                    // host closes it for Alice.
                    var top = p.getOpenInventory().getTopInventory();
                    assertEquals(27, top.getSize(), s);
                    top.addItem(new ItemStack(Material.DIAMOND, 5));
                    run.lines("close Alice");
                    assertTrue(top.isEmpty());
                }),
                menu("/workbench", "WORKBENCH"), menu("/anvil", "ANVIL"), menu("/grindstone", "GRINDSTONE"),
                menu("/cartographytable", "CARTOGRAPHY"), menu("/stonecutter", "STONECUTTER"),
                menu("/loom", "LOOM"), menu("/smithing", "SMITHING"),
                of("recipe viewer", NOTHING, "/recipe iron_block", (p, s) -> assertTrue(
                        p.getOpenInventory().getTitle().contains("Iron Block"), s)));
    }

    /**
     * Compares the InventoryType name of the open top inventory with the expected one.
     */
    private static Case menu(String command, String type) {
        return of(command, NOTHING, command, (p, s) -> assertEquals(type,
                p.getOpenInventory().getTopInventory().getType().name(), s));
    }

    /**
     * {0} renders Case.toString, so each run is named after its case.
     */
    @ParameterizedTest(name = "{0}")
    @MethodSource("playerState")
    void changesThePlayer(Case job) {
        exercise(job);
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("saysWhatItShows")
    void showsWhatItReports(Case job) {
        exercise(job);
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("items")
    void changesTheHeldItemOrInventory(Case job) {
        exercise(job);
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("world")
    void changesTheWorld(Case job) {
        exercise(job);
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("menus")
    void opensItsMenu(Case job) {
        exercise(job);
    }

    @Test
    void theMotdGreetsAJoiningPlayerWhoMaySeeIt() {
        // Carol is op before joining and is greeted; Dave, plain, is not, so the greeting depends
        // on a permission Carol holds as op.
        run.lines("op Carol", "join Carol", "join Dave", "wait 1");
        assertTrue(run.said("Carol").contains("Welcome to the server, Carol!"), run.said("Carol"));
        assertFalse(run.said("Dave").contains("Welcome to the server"), run.said("Dave"));
        run.lines("quit Carol", "quit Dave");
    }

    @Test
    void aPausedWorldIsPinnedToItsTimeUntilUnpaused() {
        // Pausing switches the daylight-cycle game rule off.
        run.lines("Alice: /time pause");
        assertEquals(Boolean.FALSE, world.getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE));
        // A /time set while paused moves the pin; the watchdog puts back any other change.
        run.lines("Alice: /time set 3000");
        // Setting the time directly stands for any other change; after a tick the world is back at
        // the pinned 3000.
        run.host.server().runOnMain(() -> world.setTime(9000));
        run.lines("wait 1");
        assertEquals(3000, world.getTime(), run.said("Alice"));
        run.lines("Alice: /time unpause");
        assertEquals(Boolean.TRUE, world.getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE));
        // After unpausing, a direct change is kept and the clock runs on from it.
        run.host.server().runOnMain(() -> world.setTime(9000));
        run.lines("wait 1");
        assertTrue(world.getTime() >= 9000);
    }

    @Test
    void copiedLoreIsForgottenWhenThePlayerLeaves() {
        // Erin is a fresh player so copied lore from Alice's cases cannot affect this check.
        run.lines("op Erin", "join Erin");
        run.host.server().runOnMain(() -> run.host.player("Erin").getInventory()
                .setItemInMainHand(new ItemStack(Material.STICK)));
        run.lines("Erin: /lore add kept", "Erin: /lore copy", "quit Erin", "join Erin");
        run.host.server().runOnMain(() -> run.host.player("Erin").getInventory()
                .setItemInMainHand(new ItemStack(Material.STICK)));
        int before = run.host.received("Erin").size();
        run.lines("Erin: /lore paste");
        // Lore copied before the quit is gone after the rejoin, so paste leaves the new stick
        // without lore.
        assertNull(run.host.player("Erin").getInventory().getItemInMainHand().getItemMeta().getLore(),
                String.join("\n", run.host.received("Erin").subList(before, run.host.received("Erin").size())));
        run.lines("quit Erin");
    }
}
