/*
 * Resolves admin-typed mob names to spawnable entity types and spawns one or more of them as a
 * rider stack with per-mob options. Names go through a lowercase alias map built once in the
 * static initializer. A comma-separated spec is cut into parts by parseSpec, and each part's name
 * is resolved with lookup. spawnStack then spawns each entity, applies defaults, applies that
 * part's data string through applyData, and mounts it on the entity spawned before it. applyData
 * finds keywords with hasAny, so a word counts whether it stands alone or sits inside a longer
 * string, while dataHints and allMobs feed tab-complete.
 */
package codes.castled.allium.command.essentials;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Axolotl;
import org.bukkit.entity.Cat;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Fox;
import org.bukkit.entity.Goat;
import org.bukkit.entity.Horse;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Llama;
import org.bukkit.entity.MushroomCow;
import org.bukkit.entity.Panda;
import org.bukkit.entity.Parrot;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.entity.Rabbit;
import org.bukkit.entity.Raider;
import org.bukkit.entity.Shulker;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Strider;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Villager;
import org.bukkit.entity.Wolf;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.material.Colorable;

/**
 * Shared engine for spawning single mobs and mob stacks.
 *
 * <p>A spawn spec is parsed with {@link #parseSpec(String)} into an ordered list of
 * {@link ParsedPart}s (single name, or a {@code name:data} stack). The caller then
 * validates each {@link ParsedPart#mobToken()} via {@link #lookup(String)} and hands
 * the resolved {@link MobEntry}s plus the raw per-mob data strings to
 * {@link #spawnStack(Location, List, List, Player)}, which builds a passenger chain
 * (first mob at the bottom of the stack) and applies per-mob data.
 */
public final class MobSpawner {

    /**
     * Shared generator, used only when a data string asks for a random dye color.
     */
    private static final Random RANDOM = new Random();

    /** A mob the admin can spawn: a clean canonical name plus its spawnable type. */
    public record MobEntry(String canonicalName, EntityType type) {
    }

    /** One section of a stack spec: the mob token and the raw data string after the colon (nullable). */
    public record ParsedPart(String mobToken, String rawData) {
    }

    /** Alias -> entry index, built once. */
    private static final Map<String, MobEntry> BY_ALIAS;
    /** Canonical entries, sorted by name, for tab-complete. */
    private static final List<MobEntry> CANONICAL_MOBS;

    static {
        // Insertion-ordered map from lowercase alias to entry. Enum-derived names use putIfAbsent,
        // so the first type to claim a name keeps it. Curated aliases registered afterwards use
        // put and overwrite.
        Map<String, MobEntry> aliases = new LinkedHashMap<>();
        // Keyed by type, so each type yields exactly one tab-complete entry however many aliases
        // point at it.
        Map<EntityType, MobEntry> canonical = new LinkedHashMap<>();

        for (EntityType type : EntityType.values()) {
            // Players and the unknown placeholder type are never offered as spawnable mobs.
            if (type == EntityType.PLAYER || type == EntityType.UNKNOWN) continue;
            if (!type.isSpawnable()) continue;
            // Types without an entity class are dropped here, which is why spawnOne and dataHints
            // can normally rely on a class being present.
            if (type.getEntityClass() == null) continue;

            // Canonical name: underscores stripped.
            String raw = type.name().toLowerCase(Locale.ROOT);
            // For example, ZOMBIE_VILLAGER gives raw "zombie_villager" and compact
            // "zombievillager". Both become aliases of one entry whose canonical name is the
            // compact form.
            String compact = raw.replace("_", "");
            MobEntry entry = new MobEntry(compact, type);
            canonical.put(type, entry);

            aliases.putIfAbsent(compact, entry);
            aliases.putIfAbsent(raw, entry);
        }

        // A few common extras. Each alias silently skips if the enum constant doesn't
        // exist on the running server version.
        registerAlias(aliases, "snowman", "SNOW_GOLEM", "SNOWMAN");
        // Constant names are tried left to right, and the first that exists and is spawnable here
        // is used. So "mushroomcow" and "mooshroom" both land on whichever of MOOSHROOM or
        // MUSHROOM_COW the server has.
        registerAlias(aliases, "mushroomcow", "MOOSHROOM", "MUSHROOM_COW");
        registerAlias(aliases, "mooshroom", "MOOSHROOM", "MUSHROOM_COW");
        registerAlias(aliases, "pigzombie", "ZOMBIFIED_PIGLIN", "PIG_ZOMBIE");
        registerAlias(aliases, "endercrystal", "END_CRYSTAL", "ENDER_CRYSTAL");
        registerAlias(aliases, "strayskeleton", "STRAY");
        registerAlias(aliases, "exp", "EXPERIENCE_ORB");
        registerAlias(aliases, "xporb", "EXPERIENCE_ORB");
        registerAlias(aliases, "chestminecart", "CHEST_MINECART", "MINECART_CHEST");
        registerAlias(aliases, "tntminecart", "TNT_MINECART", "MINECART_TNT");
        registerAlias(aliases, "furnaceminecart", "FURNACE_MINECART", "MINECART_FURNACE");
        registerAlias(aliases, "hopperminecart", "HOPPER_MINECART", "MINECART_HOPPER");
        registerAlias(aliases, "spawnerminecart", "SPAWNER_MINECART", "MINECART_MOB_SPAWNER");
        // On a server with OAK_BOAT, "boat" points there; otherwise it falls back to BOAT if that
        // constant is spawnable.
        registerAlias(aliases, "boat", "OAK_BOAT", "BOAT");
        registerAlias(aliases, "chestboat", "OAK_CHEST_BOAT", "CHEST_BOAT");

        // Wrapped read-only once registration is complete; lookups only read it.
        BY_ALIAS = Collections.unmodifiableMap(aliases);

        List<MobEntry> sorted = new ArrayList<>(canonical.values());
        // Sorted by canonical name so tab-complete lists mobs alphabetically, e.g. "cat" before
        // "cavespider" because 't' sorts before 'v'.
        sorted.sort((a, b) -> a.canonicalName().compareTo(b.canonicalName()));
        CANONICAL_MOBS = Collections.unmodifiableList(sorted);
    }

    /**
     * Static utility holder; no instances are created.
     */
    private MobSpawner() {
    }

    /**
     * Registers the alias for the first listed constant that resolves, is spawnable and has an
     * entity class, and registers nothing if none do. The entry's canonical name is the alias
     * itself, e.g. "snowman", and it is never added to CANONICAL_MOBS, so curated aliases resolve
     * but are not offered by allMobs.
     */
    private static void registerAlias(Map<String, MobEntry> aliases, String alias, String... enumNames) {
        for (String enumName : enumNames) {
            try {
                EntityType type = EntityType.valueOf(enumName);
                if (!type.isSpawnable() || type.getEntityClass() == null) continue;
                // Uses put rather than putIfAbsent, so a curated alias replaces any enum-derived
                // entry stored under the same key.
                aliases.put(alias.toLowerCase(Locale.ROOT), new MobEntry(alias.toLowerCase(Locale.ROOT), type));
                // Returning after the first hit keeps later fallback names from replacing the
                // entry.
                return;
            } catch (IllegalArgumentException ignored) {
                // not on this server version
            }
        }
    }

    /** Resolve a user-typed token to a spawnable mob. */
    public static Optional<MobEntry> lookup(String token) {
        // Null, empty or whitespace-only tokens resolve to nothing; this covers the empty part
        // parseSpec produces for a trailing comma.
        if (token == null || token.isBlank()) return Optional.empty();
        // Lowercasing with the root locale keeps matching independent of the server's default
        // locale.
        String lower = token.trim().toLowerCase(Locale.ROOT);

        // 1. exact canonical / curated alias
        MobEntry exact = BY_ALIAS.get(lower);
        if (exact != null) return Optional.of(exact);

        // 2. drop underscores and hyphens and retry
        String stripped = lower.replace("_", "").replace("-", "");
        // For example, "Zombie-Villager" lowers to "zombie-villager" and misses the exact lookup.
        // It then strips to "zombievillager" and hits the compact alias.
        MobEntry stripped1 = BY_ALIAS.get(stripped);
        if (stripped1 != null) return Optional.of(stripped1);

        return Optional.empty();
    }

    /** All spawnable mobs, for tab-complete. */
    public static List<MobEntry> allMobs() {
        // Hands out the shared unmodifiable list itself, so callers cannot change what later
        // callers see.
        return CANONICAL_MOBS;
    }

    // ---- spec parsing ----

    /**
     * Split a full spawn spec into parts. Each part is {@code mob:data}; the data may
     * itself contain colons, so the split happens at the first colon only.
     * {@code "zombie:baby:random,creeper,"} ->
     * {@code [(zombie,"baby:random"), (creeper,null), ("",null)]}.
     */
    public static List<ParsedPart> parseSpec(String spec) {
        // A null or blank spec yields an empty immutable list, with no parts to resolve.
        if (spec == null || spec.isBlank()) return List.of();
        // Limit -1 keeps trailing empty strings, so "creeper," yields a second, empty part for the
        // caller to reject instead of dropping it.
        String[] chunks = spec.split(",", -1);
        List<ParsedPart> parts = new ArrayList<>(chunks.length);
        for (String chunk : chunks) {
            // Only the first colon splits name from data, so "zombie:baby:random" keeps
            // "baby:random" whole for applyData to tokenise.
            int colon = chunk.indexOf(':');
            if (colon < 0) {
                // Without a colon the data is null, which spawnStack treats the same as an empty
                // string and skips applyData.
                parts.add(new ParsedPart(chunk.trim(), null));
            } else {
                parts.add(new ParsedPart(chunk.substring(0, colon).trim(), chunk.substring(colon + 1).trim()));
            }
        }
        return parts;
    }

    // ---- spawning ----

    /**
     * Spawn {@code entries} as a passenger chain at {@code location}, each applied its
     * matching raw data, and return the bottom entity of the stack.
     *
     * <p>Returns {@code null} if any entity fails to spawn; partial failure is not rolled back.
     */
    public static Entity spawnStack(Location location, List<MobEntry> entries, List<String> rawDatas, Player owner) {
        World world = location.getWorld();
        // Returns null before spawning anything when the location has no world or there are no
        // entries.
        if (world == null || entries.isEmpty()) return null;

        Entity previous = null;
        Entity root = null;

        // entries and rawDatas are paired by index. rawDatas may be shorter, in which case the
        // remaining mobs spawn without data.
        for (int i = 0; i < entries.size(); i++) {
            MobEntry entry = entries.get(i);
            Entity spawned = spawnOne(world, location, entry.type());
            // Stops at the first failed spawn. Entities already created stay in the world, along
            // with any mounting already done between them.
            if (spawned == null) return null;

            // Defaults run before data, so a weapon token in the data replaces the skeleton's
            // default bow.
            applyDefaults(entry.type(), spawned);

            // Guarded index: a missing entry in rawDatas counts as no data rather than an
            // out-of-bounds error.
            String data = i < rawDatas.size() ? rawDatas.get(i) : null;
            if (data != null && !data.isEmpty()) {
                applyData(spawned, data, owner);
            }

            if (root == null) root = spawned;
            // Each new entity rides the previous one. For "pig,zombie,chicken", the zombie rides
            // the pig and the chicken rides the zombie, while the pig is returned as root.
            if (previous != null) previous.addPassenger(spawned);
            previous = spawned;
        }

        return root;
    }

    private static Entity spawnOne(World world, Location location, EntityType type) {
        Class<? extends Entity> clazz = type.getEntityClass();
        // With no entity class, the only option is spawning by type.
        if (clazz == null) return world.spawnEntity(location, type);
        // Spawn by class first; fall back to the entity type if the class is rejected.
        try {
            // Spawning by class can throw IllegalArgumentException for a class the world cannot
            // instantiate directly; the catch retries by entity type.
            return world.spawn(location, clazz);
        } catch (IllegalArgumentException subclassMismatch) {
            return world.spawnEntity(location, type);
        }
    }

    /**
     * Defaults applied to every spawn before admin-supplied data is applied.
     *
     * <p>Skeletons get a bow in the main hand. An explicit item token later in the data
     * overrides it.
     */
    private static void applyDefaults(EntityType type, Entity entity) {
        // Applies only to the exact SKELETON type, not other skeleton variants, and only when the
        // entity exposes equipment.
        if (type == EntityType.SKELETON && entity instanceof LivingEntity living) {
            EntityEquipment equipment = living.getEquipment();
            if (equipment != null) {
                equipment.setItemInMainHand(new ItemStack(Material.BOW, 1));
            }
        }
    }

    // ---- data tokens ----

    /**
     * Apply a raw data string (already split on its mob's first colon) to {@code entity}.
     * Tokens are split on {@code :}, {@code ;}, {@code +} and whitespace, and each keyword
     * is matched against the tokens and the whole string; anything not recognised for this
     * mob type is silently ignored.
     */
    public static void applyData(Entity entity, String rawData, Player owner) {
        // Nothing is applied without an entity or without non-blank data.
        if (entity == null || rawData == null || rawData.isBlank()) return;

        String lower = rawData.toLowerCase(Locale.ROOT);
        // For example, "Angry+RED" lowers to "angry+red" and splits into ["angry", "red"]. A
        // leading separator produces an empty first token, which later matching tolerates.
        String[] tokens = lower.split("[:;+\\s]+");

        // Ageable mobs: an explicit baby token wins over adult.
        boolean wantsBaby = hasAny(lower, tokens, "baby", "puppy", "kitten", "piglet", "chick", "colt", "lamb", "calf", "child");
        boolean wantsAdult = hasAny(lower, tokens, "adult");

        // Zombies go through setBaby(boolean) and are tested first, so the else-if keeps the
        // Ageable branch from also running on them. Baby wins when both words appear, e.g. "baby
        // adult" gives a baby.
        if (entity instanceof Zombie zombie) {
            if (wantsBaby) zombie.setBaby(true);
            else if (wantsAdult) zombie.setBaby(false);
        } else if (entity instanceof Ageable ageable) {
            if (wantsBaby) ageable.setBaby();
            else if (wantsAdult) ageable.setAdult();
        }

        if (entity instanceof Tameable tameable && hasAny(lower, tokens, "tamed", "tame")) {
            tameable.setTamed(true);
            // Without an owner the mob is marked tamed but no owner is set.
            if (owner != null) tameable.setOwner(owner);
        }

        if (entity instanceof Creeper creeper && hasAny(lower, tokens, "powered", "charged", "electric")) {
            creeper.setPowered(true);
        }

        if (entity instanceof Wolf wolf) {
            if (hasAny(lower, tokens, "angry", "rabid")) wolf.setAngry(true);
            // Each color check calls findDyeColor on its own, so with "random" each call draws a
            // fresh color. An entity matching more than one of these type checks gets every
            // matching branch applied.
            DyeColor collar = findDyeColor(lower, tokens);
            if (collar != null) wolf.setCollarColor(collar);
        }

        if (entity instanceof Cat cat) {
            DyeColor collar = findDyeColor(lower, tokens);
            if (collar != null) cat.setCollarColor(collar);
        }

        if (entity instanceof Colorable colorable) {
            DyeColor dye = findDyeColor(lower, tokens);
            if (dye != null) colorable.setColor(dye);
        }

        if (entity instanceof Shulker shulker) {
            DyeColor dye = findDyeColor(lower, tokens);
            if (dye != null) shulker.setColor(dye);
        }

        if (entity instanceof Pig pig && hasAny(lower, tokens, "saddle")) {
            pig.setSaddle(true);
        }
        if (entity instanceof Strider strider && hasAny(lower, tokens, "saddle")) {
            strider.setSaddle(true);
        }

        if (entity instanceof Slime slime) {
            // The first in-range number token sets the size. "slime:4" gives size 4, while
            // "slime:0" or "slime:500" leave the size unchanged.
            Integer size = findNumber(tokens, 1, 100);
            if (size != null) slime.setSize(size);
        } else if (entity instanceof Phantom phantom) {
            Integer size = findNumber(tokens, 1, 100);
            if (size != null) phantom.setSize(size);
        }

        if (entity instanceof ExperienceOrb orb) {
            // The same number search with a wider bound, so "exp:50" makes an orb worth 50
            // experience.
            Integer amount = findNumber(tokens, 1, 2000000000);
            if (amount != null) orb.setExperience(amount);
        }

        if (entity instanceof Zombie || entity.getType() == EntityType.SKELETON) {
            // Zombies and the exact SKELETON type take armor and weapon tokens; both are living
            // entities, which the cast relies on.
            applyHumanoidEquipment((LivingEntity) entity, lower, tokens);
        }

        if (entity instanceof Horse horse) {
            applyHorseData(horse, lower, tokens, owner);
        }

        if (entity instanceof Villager villager) {
            // Villager matching uses the split tokens only, never whole-string containment, since
            // each token is resolved as a constant name.
            applyVillagerData(villager, tokens);
        }

        if (entity instanceof Parrot parrot) {
            // The first variant in enum order whose lowercase name appears anywhere in the data
            // wins.
            for (Parrot.Variant variant : Parrot.Variant.values()) {
                if (hasAny(lower, tokens, variant.name().toLowerCase(Locale.ROOT))) {
                    parrot.setVariant(variant);
                    break;
                }
            }
        }

        if (entity instanceof Fox fox) {
            // "snow" or "white" is checked before "red", so a string containing both gives a snow
            // fox.
            if (hasAny(lower, tokens, "snow", "white")) fox.setFoxType(Fox.Type.SNOW);
            else if (hasAny(lower, tokens, "red")) fox.setFoxType(Fox.Type.RED);
        }

        if (entity instanceof Axolotl axolotl) {
            // The first match in this order wins, so "pink" selects LUCY and "brown" selects WILD.
            if (hasAny(lower, tokens, "lucy", "leucistic", "pink")) axolotl.setVariant(Axolotl.Variant.LUCY);
            else if (hasAny(lower, tokens, "wild", "brown")) axolotl.setVariant(Axolotl.Variant.WILD);
            else if (hasAny(lower, tokens, "gold")) axolotl.setVariant(Axolotl.Variant.GOLD);
            else if (hasAny(lower, tokens, "cyan")) axolotl.setVariant(Axolotl.Variant.CYAN);
            else if (hasAny(lower, tokens, "blue")) axolotl.setVariant(Axolotl.Variant.BLUE);
        }

        if (entity instanceof MushroomCow cow) {
            // Brown is tested first, so a string with both words gives a brown mooshroom.
            if (hasAny(lower, tokens, "brown")) cow.setVariant(MushroomCow.Variant.BROWN);
            else if (hasAny(lower, tokens, "red")) cow.setVariant(MushroomCow.Variant.RED);
        }

        if (entity instanceof Llama llama) {
            // The first llama color in enum order whose name appears is applied.
            for (Llama.Color color : Llama.Color.values()) {
                if (hasAny(lower, tokens, color.name().toLowerCase(Locale.ROOT))) {
                    llama.setColor(color);
                    break;
                }
            }
        }

        if (entity instanceof Goat goat && hasAny(lower, tokens, "screaming")) {
            goat.setScreaming(true);
        }

        if (entity instanceof Raider raider && hasAny(lower, tokens, "leader")) {
            raider.setPatrolLeader(true);
        }

        if (entity instanceof Rabbit rabbit) {
            // "killer" and "salt" are shortcuts for the long constant names. Any other type is
            // matched by its full lowercase name, e.g. "rabbit:gold".
            if (hasAny(lower, tokens, "killer")) rabbit.setRabbitType(Rabbit.Type.THE_KILLER_BUNNY);
            else if (hasAny(lower, tokens, "salt")) rabbit.setRabbitType(Rabbit.Type.SALT_AND_PEPPER);
            else
                for (Rabbit.Type type : Rabbit.Type.values()) {
                    if (hasAny(lower, tokens, type.name().toLowerCase(Locale.ROOT))) {
                        rabbit.setRabbitType(type);
                        break;
                    }
                }
        }

        if (entity instanceof Panda panda) {
            // The first panda gene in enum order whose name appears becomes the main gene.
            for (Panda.Gene gene : Panda.Gene.values()) {
                if (hasAny(lower, tokens, gene.name().toLowerCase(Locale.ROOT))) {
                    panda.setMainGene(gene);
                    break;
                }
            }
        }
    }

    /**
     * Armor / weapon tokens for zombies and skeletons. The tier word picks the armor set;
     * {@code noarmor} clears all equipment. Armor drop chances are set to zero.
     */
    private static void applyHumanoidEquipment(LivingEntity entity, String lower, String[] tokens) {
        EntityEquipment equipment = entity.getEquipment();
        // Mobs without equipment are left untouched.
        if (equipment == null) return;

        // "noarmor" also contains "armor", so the strip test must come first. clear() also removes
        // the default skeleton bow, although a weapon token below can still add one.
        boolean stripped = lower.contains("noarmor") || lower.contains("noarmour");
        if (stripped) {
            equipment.clear();
        } else if (lower.contains("armor") || lower.contains("armour")) {
            // Sword words are removed before picking the tier, so "diamondsword:armor" reduces to
            // ":armor" and gets IRON armor rather than diamond.
            String armorText = lower.replaceAll("(netherite|diamond|gold|iron|stone)sword", "");
            // Priority is netherite, diamond, gold, then leather, with IRON as the fallback; e.g.
            // "ironarmor" and plain "armor" both give iron.
            String tier = armorText.contains("netherite") ? "NETHERITE"
                    : armorText.contains("diamond") ? "DIAMOND"
                    : armorText.contains("gold") ? "GOLDEN"
                    : armorText.contains("leather") ? "LEATHER"
                    : "IRON";
            // Builds names like "GOLDEN_HELMET"; equipPiece skips any name the running server
            // doesn't know.
            equipPiece(equipment, tier + "_HELMET", "helmet");
            equipPiece(equipment, tier + "_CHESTPLATE", "chestplate");
            equipPiece(equipment, tier + "_LEGGINGS", "leggings");
            equipPiece(equipment, tier + "_BOOTS", "boots");
            // Zero drop chance means these armor pieces are not dropped when the mob dies.
            equipment.setHelmetDropChance(0.0F);
            equipment.setChestplateDropChance(0.0F);
            equipment.setLeggingsDropChance(0.0F);
            equipment.setBootsDropChance(0.0F);
        }

        // Specific sword words are tested first because plain "sword" matches inside each of them
        // and maps to stone. "bow" applies only when no sword word is present.
        if (hasAny(lower, tokens, "netheritesword")) {
            equipment.setItemInMainHand(new ItemStack(Material.NETHERITE_SWORD));
        } else if (hasAny(lower, tokens, "diamondsword")) {
            equipment.setItemInMainHand(new ItemStack(Material.DIAMOND_SWORD));
        } else if (hasAny(lower, tokens, "goldsword")) {
            equipment.setItemInMainHand(new ItemStack(Material.GOLDEN_SWORD));
        } else if (hasAny(lower, tokens, "ironsword")) {
            equipment.setItemInMainHand(new ItemStack(Material.IRON_SWORD));
        } else if (hasAny(lower, tokens, "stonesword", "sword")) {
            equipment.setItemInMainHand(new ItemStack(Material.STONE_SWORD));
        } else if (hasAny(lower, tokens, "bow")) {
            equipment.setItemInMainHand(new ItemStack(Material.BOW));
        }
    }

    private static void equipPiece(EntityEquipment equipment, String materialName, String slot) {
        // matchMaterial resolves the built name; a null result leaves that slot unchanged.
        Material material = Material.matchMaterial(materialName);
        if (material == null) return;
        ItemStack stack = new ItemStack(material, 1);
        // Only the four slot names used by applyHumanoidEquipment do anything; any other string is
        // ignored.
        switch (slot) {
            case "helmet" -> equipment.setHelmet(stack);
            case "chestplate" -> equipment.setChestplate(stack);
            case "leggings" -> equipment.setLeggings(stack);
            case "boots" -> equipment.setBoots(stack);
        }
    }

    private static void applyHorseData(Horse horse, String lower, String[] tokens, Player owner) {
        // The first match wins. "darkbrown" contains "brown", so DARK_BROWN is tested before
        // BROWN; otherwise "darkbrown" would give a brown horse.
        if (hasAny(lower, tokens, "black")) horse.setColor(Horse.Color.BLACK);
        else if (hasAny(lower, tokens, "chestnut", "liver")) horse.setColor(Horse.Color.CHESTNUT);
        else if (hasAny(lower, tokens, "creamy", "flaxen")) horse.setColor(Horse.Color.CREAMY);
        else if (hasAny(lower, tokens, "gray", "dapple")) horse.setColor(Horse.Color.GRAY);
        else if (hasAny(lower, tokens, "buckskin", "darkbrown", "dark", "dbrown")) horse.setColor(Horse.Color.DARK_BROWN);
        else if (hasAny(lower, tokens, "bay", "brown")) horse.setColor(Horse.Color.BROWN);
        else if (hasAny(lower, tokens, "white")) horse.setColor(Horse.Color.WHITE);

        // Style uses a separate chain, so one string can set both a color and a style, e.g.
        // "black:polka".
        if (hasAny(lower, tokens, "polka", "sooty")) horse.setStyle(Horse.Style.BLACK_DOTS);
        else if (hasAny(lower, tokens, "blaze", "socks")) horse.setStyle(Horse.Style.WHITE);
        else if (hasAny(lower, tokens, "leopard", "appaloosa")) horse.setStyle(Horse.Style.WHITE_DOTS);
        else if (hasAny(lower, tokens, "paint", "milky", "splotchy")) horse.setStyle(Horse.Style.WHITEFIELD);

        // A saddle token also tames the horse and sets the owner when one is given, before placing
        // the saddle in its inventory.
        if (hasAny(lower, tokens, "saddle")) {
            horse.setTamed(true);
            if (owner != null) horse.setOwner(owner);
            horse.getInventory().setSaddle(new ItemStack(Material.SADDLE, 1));
        }

        // Specific armor words are tested first. Any other text containing "armor", e.g.
        // "ironarmor" or "armor", gives iron horse armor.
        if (lower.contains("diamondarmor")) horse.getInventory().setArmor(new ItemStack(Material.DIAMOND_HORSE_ARMOR, 1));
        else if (lower.contains("goldarmor")) horse.getInventory().setArmor(new ItemStack(Material.GOLDEN_HORSE_ARMOR, 1));
        else if (lower.contains("leatherarmor")) horse.getInventory().setArmor(new ItemStack(Material.LEATHER_HORSE_ARMOR, 1));
        else if (lower.contains("armor")) horse.getInventory().setArmor(new ItemStack(Material.IRON_HORSE_ARMOR, 1));
    }

    private static void applyVillagerData(Villager villager, String[] tokens) {
        // Each token is tried as a profession, then as a villager type. A later matching token
        // overrides an earlier one, so "farmer:librarian" ends as a librarian.
        for (String token : tokens) {
            // Skips the empty token left by a leading separator.
            if (token.isEmpty()) continue;
            Object profession = resolveConstant(Villager.Profession.class, token.toUpperCase(Locale.ROOT));
            if (profession instanceof Villager.Profession p) {
                villager.setProfession(p);
                continue;
            }
            Object type = resolveConstant(Villager.Type.class, token.toUpperCase(Locale.ROOT));
            if (type instanceof Villager.Type t) {
                villager.setVillagerType(t);
            }
        }
    }

    /**
     * Looks up a constant reflectively: via {@code valueOf} for enums, otherwise via a
     * public static field. Returns null if there is no such constant.
     */
    private static Object resolveConstant(Class<?> enumClass, String name) {
        // Enums go through a reflective valueOf call; other classes are read as a public static
        // field of that name. An unknown name fails reflectively, and the catch turns that into
        // null.
        try {
            if (enumClass.isEnum()) {
                return enumClass.getMethod("valueOf", String.class).invoke(null, name);
            }
            return enumClass.getField(name).get(null);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /** Resolve a {@link DyeColor} from the data string, or {@code random}, or null. */
    private static DyeColor findDyeColor(String lower, String[] tokens) {
        // "random" is checked before any named color, so it overrides one given alongside it.
        if (hasAny(lower, tokens, "random")) {
            DyeColor[] all = DyeColor.values();
            return all[RANDOM.nextInt(all.length)];
        }
        for (DyeColor color : DyeColor.values()) {
            String name = color.name().toLowerCase(Locale.ROOT);
            // Skips a color when its light form is present. "lightgray" contains "gray", so GRAY
            // is skipped and LIGHT_GRAY matches instead.
            if (hasAny(lower, tokens, "light_" + name, "light" + name)) continue;
            // Both underscore and compact forms match, so "light_blue" and "lightblue" give the
            // same color.
            if (hasAny(lower, tokens, name, name.replace("_", ""))) {
                return color;
            }
        }
        return null;
    }

    /** First standalone in-range integer token (slime size / phantom size / xp amount). */
    private static Integer findNumber(String[] tokens, int min, int max) {
        for (String token : tokens) {
            // Up to ten digits may still overflow int. For example, "9999999999" throws, is
            // caught, and the search moves on; signs and decimals never match.
            if (token.matches("[0-9]{1,10}")) {
                try {
                    int value = Integer.parseInt(token);
                    if (value >= min && value <= max) return value;
                } catch (NumberFormatException ignored) {
                    // out of int range
                }
            }
        }
        return null;
    }

    /** True if any token equals, or the whole string contains, any of the given fragments. */
    private static boolean hasAny(String fullLower, String[] tokens, String... fragments) {
        // A fragment matches if it equals a token or appears anywhere in the full lowercase
        // string. For example, "light_gray" contains "gray", which is why findDyeColor tests the
        // light form first.
        for (String fragment : fragments) {
            for (String token : tokens) {
                if (token.equals(fragment)) return true;
            }
            if (fullLower.contains(fragment)) return true;
        }
        return false;
    }

    // ---- tab-complete data hints ----

    /**
     * Data tokens worth suggesting after a mob name in a stack, based on what the entity
     * class supports.
     */
    public static List<String> dataHints(EntityType type) {
        // The TreeSet keeps hints sorted and removes duplicates when several branches match one
        // class.
        Set<String> hints = new TreeSet<>();
        Class<? extends Entity> clazz = type.getEntityClass();
        // Types without a class get no hints.
        if (clazz == null) return List.of();

        if (Ageable.class.isAssignableFrom(clazz) || Zombie.class.isAssignableFrom(clazz)) {
            hints.add("baby");
            hints.add("adult");
        }
        if (Tameable.class.isAssignableFrom(clazz)) hints.add("tamed");
        if (Colorable.class.isAssignableFrom(clazz) || Shulker.class.isAssignableFrom(clazz)) {
            hints.add("random");
            // Angle-bracket entries are placeholders shown to the user, not keywords that
            // applyData matches.
            hints.add("<color>");
        }
        if (Creeper.class.isAssignableFrom(clazz)) hints.add("powered");
        if (Wolf.class.isAssignableFrom(clazz)) {
            hints.add("angry");
            hints.add("<collar-color>");
        }
        if (Pig.class.isAssignableFrom(clazz) || Strider.class.isAssignableFrom(clazz)) hints.add("saddle");
        if (Slime.class.isAssignableFrom(clazz) || Phantom.class.isAssignableFrom(clazz)) hints.add("<1-100>");
        if (ExperienceOrb.class.isAssignableFrom(clazz)) hints.add("<amount>");
        // Uses the exact SKELETON type, matching the condition applyData uses for equipment.
        if (Zombie.class.isAssignableFrom(clazz) || type == EntityType.SKELETON) {
            hints.addAll(List.of("ironarmor", "goldarmor", "diamondarmor", "netheritearmor", "noarmor",
                    "ironsword", "diamondsword", "bow"));
        }
        if (Horse.class.isAssignableFrom(clazz)) {
            hints.addAll(List.of("black", "chestnut", "creamy", "gray", "darkbrown", "brown", "white",
                    "polka", "blaze", "leopard", "paint", "saddle", "diamondarmor"));
        }
        if (Villager.class.isAssignableFrom(clazz)) {
            hints.addAll(List.of("armorer", "butcher", "cartographer", "cleric", "farmer", "fisherman",
                    "fletcher", "leatherworker", "librarian", "mason", "nitwit", "shepherd", "toolsmith",
                    "weaponsmith", "desert", "jungle", "plains", "savanna", "snowy", "swamp", "taiga"));
        }
        if (Fox.class.isAssignableFrom(clazz)) hints.addAll(List.of("red", "snow"));
        if (Parrot.class.isAssignableFrom(clazz)) hints.addAll(List.of("red", "green", "blue", "cyan", "gray"));
        if (Axolotl.class.isAssignableFrom(clazz)) hints.addAll(List.of("lucy", "wild", "gold", "cyan", "blue"));
        if (MushroomCow.class.isAssignableFrom(clazz)) hints.addAll(List.of("red", "brown"));
        if (Goat.class.isAssignableFrom(clazz)) hints.add("screaming");
        if (Raider.class.isAssignableFrom(clazz)) hints.add("leader");
        if (Rabbit.class.isAssignableFrom(clazz)) hints.addAll(List.of("black", "brown", "gold", "salt", "white", "killer"));

        // Returns an immutable copy in sorted order.
        return List.copyOf(hints);
    }
}
