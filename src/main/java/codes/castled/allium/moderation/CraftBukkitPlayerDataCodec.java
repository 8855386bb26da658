/*
 * Reads and rewrites the gzip-compressed NBT of a stored player file, exposing either the 41-slot
 * player inventory or the 27-slot ender chest as Bukkit ItemStack arrays. The public methods check
 * their arguments and delegate to one Backend chosen at construction: CodecBackend when the server
 * has the TagValueOutput class, LegacyBackend otherwise. Both backends take the same path:
 * decompress, reject files newer than the server, upgrade older ones, then either load the
 * requested list into a detached server container wrapped in a CraftInventory or fill such a
 * container from the slot array and save it back. Writes start from the given base bytes and
 * change the targeted list, plus equipment for INVSEE in CodecBackend, and DataVersion. selfTest
 * runs both kinds of write in sequence on a synthetic file.
 */
package codes.castled.allium.moderation;

import codes.castled.allium.mail.PlayerDataReceiptProof;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Objects;
import java.util.Optional;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Reflection bridge between on-disk player-data NBT and Bukkit-side inventory slots.
 *
 * <p>The main reliability constraint is completeness: player save files contain many non-slot
 * fields (e.g. {@code DataVersion}, {@code BukkitValues}, advancements, effects). The writer
 * therefore mutates only the targeted inventory representation and never rebuilds a fresh tag.
 *
 * <p>Servers exposing {@code TagValueInput}/{@code TagValueOutput} use the Mojang-mapped backend,
 * which loads NMS inventory objects from the tag, projects them into a Bukkit
 * {@code CraftInventory} for slot I/O, then stores them back into the wrapped file tag.
 * Otherwise the Spigot 1.20 backend uses the obfuscated NBT classes and the server's DataFixer.
 */
public final class CraftBukkitPlayerDataCodec implements PlayerDataCodec {
    /**
     * Kept so the live DataVersion can be queried on every read and write, so the upgrade target
     * follows the running server.
     */
    private final Server server;
    /**
     * Chosen once in the constructor; resolveBackend and both backend constructors throw
     * IllegalStateException when a required class or member is absent, so an unsupported server
     * fails at construction rather than on the first read.
     */
    private final Backend backend;

    public CraftBukkitPlayerDataCodec(Server server) {
        this.server = Objects.requireNonNull(server, "server");
        this.backend = resolveBackend(server);
    }

    @Override
    public int currentDataVersion() {
        // Used as the upgrade target for stored files and as the ceiling above which a file is
        // rejected with DataVersionTooNewException.
        return server.getUnsafe().getDataVersion();
    }

    @Override
    public LoadedData read(byte[] compressedNbt, InspectionLayout.InspectionType type) throws IOException {
        Objects.requireNonNull(compressedNbt, "compressedNbt");
        Objects.requireNonNull(type, "type");
        // The version is fetched per call and passed down, so the backends hold no version state
        // of their own.
        return backend.read(compressedNbt, type, currentDataVersion());
    }

    @Override
    public byte[] write(byte[] baseCompressedNbt, InspectionLayout.InspectionType type, ItemStack[] playerSlots) throws IOException {
        Objects.requireNonNull(baseCompressedNbt, "baseCompressedNbt");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(playerSlots, "playerSlots");
        // playerSlots may be shorter or longer than the target container; applySlots clears the
        // missing tail and ignores extra entries.
        return backend.write(baseCompressedNbt, type, playerSlots, currentDataVersion());
    }

    /**
     * Round-trips known items through both write paths on a synthetic file and throws IOException
     * on the first mismatch, so a backend whose reflective members resolved but which loses slots
     * or other keys is detected.
     */
    @Override
    public void selfTest() throws IOException {
        int currentVersion = currentDataVersion();
        // With 0, any stored file carrying a positive DataVersion would be rejected as too new,
        // and the seed below would carry no usable version.
        if (currentVersion <= 0) {
            throw new IOException("Invalid server DataVersion during codec self-test: " + currentVersion);
        }

        // The seed holds only DataVersion and one BukkitValues string, so any key lost by a write
        // shows up in the proof checks that follow.
        byte[] seed = buildSyntheticPlayerDat(currentVersion, "allium:codec_selftest", "roundtrip-v1");

        // 41 entries match the INVSEE slot count; index 0 and the last two indexes are filled so
        // both ends of the slot mapping are checked, and slot 1 stays null to confirm empty slots
        // read back as empty.
        ItemStack[] inv = new ItemStack[41];
        inv[0] = new ItemStack(Material.DIAMOND, 3);
        inv[39] = new ItemStack(Material.IRON_HELMET, 1);
        inv[40] = new ItemStack(Material.SHIELD, 1);
        byte[] afterInv = write(seed, InspectionLayout.InspectionType.INVSEE, inv);
        PlayerDataReceiptProof.Snapshot invProof = PlayerDataReceiptProof.inspect(afterInv);
        // The proof is taken from the written bytes, so this checks what the write produced rather
        // than what the backend reads back.
        if (invProof.dataVersion() != currentVersion || !"roundtrip-v1".equals(invProof.bukkitValues().get("allium:codec_selftest"))) {
            throw new IOException("Codec self-test failed to preserve DataVersion/BukkitValues after INVSEE write");
        }
        // Reading back through the same backend confirms slot indexes survive the conversion to
        // the server's list format and back.
        LoadedData invRead = read(afterInv, InspectionLayout.InspectionType.INVSEE);
        if (!matchesStack(invRead.slots(), 0, Material.DIAMOND, 3) ||
                !matchesStack(invRead.slots(), 39, Material.IRON_HELMET, 1) ||
                !matchesStack(invRead.slots(), 40, Material.SHIELD, 1) ||
                !isEmptyStack(invRead.slots(), 1)) {
            throw new IOException("Codec self-test INVSEE round-trip mismatch");
        }

        // 27 entries match the ENDERCHEST slot count.
        ItemStack[] ec = new ItemStack[27];
        ec[0] = new ItemStack(Material.EMERALD, 5);
        // Written on top of afterInv rather than the seed, so the later check can confirm the
        // earlier inventory edit survived.
        byte[] afterEc = write(afterInv, InspectionLayout.InspectionType.ENDERCHEST, ec);
        PlayerDataReceiptProof.Snapshot ecProof = PlayerDataReceiptProof.inspect(afterEc);
        if (ecProof.dataVersion() != currentVersion || !"roundtrip-v1".equals(ecProof.bukkitValues().get("allium:codec_selftest"))) {
            throw new IOException("Codec self-test failed to preserve DataVersion/BukkitValues after ENDERCHEST write");
        }
        LoadedData ecRead = read(afterEc, InspectionLayout.InspectionType.ENDERCHEST);
        if (!matchesStack(ecRead.slots(), 0, Material.EMERALD, 5) || !isEmptyStack(ecRead.slots(), 1)) {
            throw new IOException("Codec self-test ENDERCHEST round-trip mismatch");
        }

        // The ENDERCHEST write must not clobber Inventory slots in a file the
        // Inventory write already modified.
        LoadedData invStillIntact = read(afterEc, InspectionLayout.InspectionType.INVSEE);
        if (!matchesStack(invStillIntact.slots(), 0, Material.DIAMOND, 3)) {
            throw new IOException("Codec self-test ENDERCHEST write clobbered Inventory slots");
        }
    }

    /**
     * A null array or out-of-range index counts as a mismatch, so a read returning fewer slots
     * than expected fails the self-test.
     */
    private static boolean matchesStack(ItemStack[] slots, int index, Material material, int amount) {
        if (slots == null || index < 0 || index >= slots.length) {
            return false;
        }
        ItemStack stack = slots[index];
        return stack != null && stack.getType() == material && stack.getAmount() == amount;
    }

    /**
     * Null, air and non-positive amounts all count as empty, matching how extractSlots normalizes
     * slots; an out-of-range index returns false rather than true.
     */
    private static boolean isEmptyStack(ItemStack[] slots, int index) {
        if (slots == null || index < 0 || index >= slots.length) {
            return false;
        }
        ItemStack stack = slots[index];
        return stack == null || stack.getType().isAir() || stack.getAmount() <= 0;
    }

    /**
     * Builds a minimal gzip NBT file by hand using the standard NBT tag ids: 10 compound, 3 int, 8
     * string, 0 end. DataOutputStream.writeUTF writes a two-byte length followed by modified
     * UTF-8, the same string encoding NBT uses, so names and values are written directly.
     */
    private static byte[] buildSyntheticPlayerDat(int dataVersion, String bukkitKey, String bukkitValue) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(baos);
             DataOutputStream out = new DataOutputStream(gzip)) {
            // Root compound header; everything up to the final end byte is its content.
            out.writeByte(10);
            out.writeUTF("");

            out.writeByte(3);
            out.writeUTF("DataVersion");
            out.writeInt(dataVersion);

            // Nested BukkitValues compound with a single string entry, closed by its own end byte.
            out.writeByte(10);
            out.writeUTF("BukkitValues");
            out.writeByte(8);
            out.writeUTF(bukkitKey);
            out.writeUTF(bukkitValue);
            out.writeByte(0);

            // Closes the root compound; the try-with-resources close finishes the gzip stream
            // before baos is read.
            out.writeByte(0);
        }
        return baos.toByteArray();
    }

    private static Backend resolveBackend(Server server) {
        // The CraftBukkit package is taken from the live server class, so the CraftInventory
        // lookup follows whatever package the running server uses.
        String craftPkg = server.getClass().getPackage().getName();
        Class<?> craftInvClass = loadClass(craftPkg + ".inventory.CraftInventory");
        // The presence of this class alone selects the backend; no version number is compared.
        if (classExists("net.minecraft.world.level.storage.TagValueOutput")) {
            return new CodecBackend(server, craftInvClass);
        }
        return new LegacyBackend(server, craftInvClass);
    }

    private static boolean classExists(String name) {
        try {
            // Loading with initialize set to false keeps the probe from running static
            // initializers.
            Class.forName(name, false, CraftBukkitPlayerDataCodec.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * A missing class becomes IllegalStateException, so an unsupported server fails while the
     * codec is being built.
     */
    private static Class<?> loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Unsupported CraftBukkit class: " + name, e);
        }
    }

    /**
     * Returns exactly count entries; air and non-positive amounts become null, and other stacks
     * are cloned so the result does not share stacks with the temporary container. Example: a
     * container whose slot 5 holds AIR yields out[5] == null.
     */
    private static ItemStack[] extractSlots(Inventory bukkitInv, int count) {
        ItemStack[] out = new ItemStack[count];
        for (int i = 0; i < count; i++) {
            ItemStack item = bukkitInv.getItem(i);
            out[i] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
        }
        return out;
    }

    /**
     * Every one of the count slots is set: with count 41 and a 36-element array, slots 36 to 40
     * become null, and entries beyond count are ignored; stacks are cloned so the caller's array
     * does not share objects with the container.
     */
    private static void applySlots(Inventory bukkitInv, ItemStack[] slots, int count) {
        for (int i = 0; i < count; i++) {
            ItemStack stack = slots != null && i < slots.length ? slots[i] : null;
            bukkitInv.setItem(i, stack == null || stack.getType().isAir() || stack.getAmount() <= 0 ? null : stack.clone());
        }
    }

    /**
     * IOException causes are returned for the caller to throw, RuntimeException causes are
     * rethrown here directly, and anything else, including reflective failures and Errors, is
     * wrapped in a new IOException.
     */
    private static IOException unwrapIo(Throwable t) {
        // Only one level is unwrapped; an InvocationTargetException with a null cause is handled
        // as t itself.
        Throwable cur = t instanceof InvocationTargetException ite && ite.getCause() != null ? ite.getCause() : t;
        if (cur instanceof IOException io) {
            return io;
        }
        if (cur instanceof RuntimeException re) {
            throw re;
        }
        return new IOException("Player data codec failure: " + cur.getMessage(), cur);
    }

    /**
     * Both implementations share this contract; currentVersion is the server DataVersion supplied
     * by the outer class on every call.
     */
    private interface Backend {
        LoadedData read(byte[] compressedNbt, InspectionLayout.InspectionType type, int currentVersion) throws IOException;
        byte[] write(byte[] baseCompressedNbt, InspectionLayout.InspectionType type, ItemStack[] playerSlots, int currentVersion) throws IOException;
    }

    private static final class CodecBackend implements Backend {
        /**
         * Reflective handles resolved once in the constructor and reused by every read and write;
         * if any class or member is missing, construction throws IllegalStateException.
         */
        private final Object registryAccess;
        /**
         * Shared reporter taken from the static DISCARDING field and passed to every TagValueInput
         * and TagValueOutput creation.
         */
        private final Object discardingReporter;
        private final Method nbtReadCompressed;
        private final Method nbtWriteCompressed;
        /**
         * Static factory whose result is passed as the accounter argument of readCompressed.
         */
        private final Method nbtUnlimitedHeap;
        private final Method compoundGetIntOr;
        /**
         * convertTag receives the file version and target version explicitly.
         */
        private final Method mcConvertTag;
        private final Object mcPlayerType;
        private final Method tagInputCreate;
        private final Method tagInputRead;
        private final Method tagInputListOrEmpty;
        private final Method tagOutputCreateWrapping;
        private final Method tagOutputList;
        private final Method tagOutputStore;
        private final Method tagOutputDiscard;
        private final Method tagOutputBuildResult;
        private final Method nbtUtilsAddCurrentDataVersion;
        private final Object itemStackWithSlotCodec;
        private final Object entityEquipmentCodec;
        private final Constructor<?> entityEquipmentCtor;
        private final Method equipmentSetAll;
        private final Method equipmentIsEmpty;
        private final Constructor<?> playerInvCtor;
        private final Method playerInvLoad;
        private final Method playerInvSave;
        private final Constructor<?> enderChestCtor;
        private final Method enderChestFromSlots;
        private final Method enderChestStoreAsSlots;
        private final Constructor<?> craftInvCtor;

        CodecBackend(Server server, Class<?> craftInvClass) {
            try {
                // getServer on the CraftBukkit server yields the underlying server object, whose
                // registry access is required when creating value inputs and outputs.
                Object mcServer = server.getClass().getMethod("getServer").invoke(server);
                this.registryAccess = mcServer.getClass().getMethod("registryAccess").invoke(mcServer);

                Class<?> problemReporterClass = Class.forName("net.minecraft.util.ProblemReporter");
                this.discardingReporter = problemReporterClass.getField("DISCARDING").get(null);

                Class<?> compoundTagClass = Class.forName("net.minecraft.nbt.CompoundTag");
                Class<?> nbtIoClass = Class.forName("net.minecraft.nbt.NbtIo");
                Class<?> nbtAccounterClass = Class.forName("net.minecraft.nbt.NbtAccounter");
                this.nbtUnlimitedHeap = nbtAccounterClass.getMethod("unlimitedHeap");
                this.nbtReadCompressed = nbtIoClass.getMethod("readCompressed", InputStream.class, nbtAccounterClass);
                this.nbtWriteCompressed = nbtIoClass.getMethod("writeCompressed", compoundTagClass, OutputStream.class);
                this.compoundGetIntOr = compoundTagClass.getMethod("getIntOr", String.class, int.class);

                // These dataconverter classes must also be present; without them construction
                // fails even when TagValueOutput exists.
                Class<?> mcConverterClass = Class.forName("ca.spottedleaf.dataconverter.minecraft.MCDataConverter");
                Class<?> mcRegistryClass = Class.forName("ca.spottedleaf.dataconverter.minecraft.datatypes.MCTypeRegistry");
                Class<?> mcDataTypeClass = Class.forName("ca.spottedleaf.dataconverter.minecraft.datatypes.MCDataType");
                this.mcPlayerType = mcRegistryClass.getField("PLAYER").get(null);
                this.mcConvertTag = mcConverterClass.getMethod("convertTag", mcDataTypeClass, compoundTagClass, int.class, int.class);

                Class<?> holderLookupProviderClass = Class.forName("net.minecraft.core.HolderLookup$Provider");
                Class<?> codecClass = Class.forName("com.mojang.serialization.Codec");
                Class<?> tagInputClass = Class.forName("net.minecraft.world.level.storage.TagValueInput");
                Class<?> valueInputClass = Class.forName("net.minecraft.world.level.storage.ValueInput");
                Class<?> typedInputListClass = Class.forName("net.minecraft.world.level.storage.ValueInput$TypedInputList");
                this.tagInputCreate = tagInputClass.getMethod("create", problemReporterClass, holderLookupProviderClass, compoundTagClass);
                this.tagInputRead = valueInputClass.getMethod("read", String.class, codecClass);
                this.tagInputListOrEmpty = valueInputClass.getMethod("listOrEmpty", String.class, codecClass);

                Class<?> tagOutputClass = Class.forName("net.minecraft.world.level.storage.TagValueOutput");
                Class<?> valueOutputClass = Class.forName("net.minecraft.world.level.storage.ValueOutput");
                Class<?> typedOutputListClass = Class.forName("net.minecraft.world.level.storage.ValueOutput$TypedOutputList");
                this.tagOutputCreateWrapping = tagOutputClass.getMethod("createWrappingWithContext", problemReporterClass, holderLookupProviderClass, compoundTagClass);
                this.tagOutputList = valueOutputClass.getMethod("list", String.class, codecClass);
                this.tagOutputStore = valueOutputClass.getMethod("store", String.class, codecClass, Object.class);
                this.tagOutputDiscard = valueOutputClass.getMethod("discard", String.class);
                this.tagOutputBuildResult = tagOutputClass.getMethod("buildResult");

                Class<?> nbtUtilsClass = Class.forName("net.minecraft.nbt.NbtUtils");
                this.nbtUtilsAddCurrentDataVersion = nbtUtilsClass.getMethod("addCurrentDataVersion", valueOutputClass);

                Class<?> itemStackWithSlotClass = Class.forName("net.minecraft.world.ItemStackWithSlot");
                this.itemStackWithSlotCodec = itemStackWithSlotClass.getField("CODEC").get(null);

                Class<?> equipmentClass = Class.forName("net.minecraft.world.entity.EntityEquipment");
                this.entityEquipmentCodec = equipmentClass.getField("CODEC").get(null);
                // A fresh equipment instance is created per call and filled from the stored tag
                // where one exists.
                this.entityEquipmentCtor = equipmentClass.getConstructor();
                this.equipmentSetAll = equipmentClass.getMethod("setAll", equipmentClass);
                this.equipmentIsEmpty = equipmentClass.getMethod("isEmpty");

                Class<?> nmsPlayerClass = Class.forName("net.minecraft.world.entity.player.Player");
                Class<?> nmsInvClass = Class.forName("net.minecraft.world.entity.player.Inventory");
                // The inventory constructor takes equipment as a separate object, which is why
                // read and write handle the equipment key alongside the Inventory list.
                this.playerInvCtor = nmsInvClass.getConstructor(nmsPlayerClass, equipmentClass);
                this.playerInvLoad = nmsInvClass.getMethod("load", typedInputListClass);
                this.playerInvSave = nmsInvClass.getMethod("save", typedOutputListClass);

                Class<?> enderChestClass = Class.forName("net.minecraft.world.inventory.PlayerEnderChestContainer");
                this.enderChestCtor = enderChestClass.getConstructor(nmsPlayerClass);
                this.enderChestFromSlots = enderChestClass.getMethod("fromSlots", typedInputListClass);
                this.enderChestStoreAsSlots = enderChestClass.getMethod("storeAsSlots", typedOutputListClass);

                Class<?> containerClass = Class.forName("net.minecraft.world.Container");
                // One CraftInventory constructor over Container serves both the player inventory
                // and the ender chest wrappers.
                this.craftInvCtor = craftInvClass.getConstructor(containerClass);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Failed to initialize Paper/Mojang player data codec backend", e);
            }
        }

        /**
         * Reads the tag and, if the file is older than {@code currentVersion}, upgrades it via
         * the dataconverter's {@code MCDataConverter} so the file matches the running server.
         */
        private Object readAndUpgrade(byte[] compressedNbt, int currentVersion) throws IOException {
            try {
                Object accounter = nbtUnlimitedHeap.invoke(null);
                Object root = nbtReadCompressed.invoke(null, new ByteArrayInputStream(compressedNbt), accounter);
                // A missing DataVersion reads as 0. Examples with server 3465: file 3000 is
                // converted; file 3465 is returned as read; file 3500 throws; file 0 is returned
                // unconverted.
                int fileVersion = (int) compoundGetIntOr.invoke(root, "DataVersion", 0);
                if (fileVersion > currentVersion) {
                    // This exception is an IOException, so the catch below rethrows it unchanged
                    // instead of passing it through unwrapIo.
                    throw new DataVersionTooNewException(fileVersion, currentVersion);
                }
                if (fileVersion > 0 && fileVersion < currentVersion) {
                    // convertTag returns the tag to continue with, so root is reassigned rather
                    // than assumed to be changed in place.
                    root = mcConvertTag.invoke(null, mcPlayerType, root, fileVersion, currentVersion);
                }
                return root;
            } catch (IOException io) {
                throw io;
            } catch (ReflectiveOperationException e) {
                throw unwrapIo(e);
            }
        }

        @Override
        public LoadedData read(byte[] compressedNbt, InspectionLayout.InspectionType type, int currentVersion) throws IOException {
            try {
                Object root = readAndUpgrade(compressedNbt, currentVersion);
                // Read from the upgraded root, so the reported version is the one after conversion
                // rather than the file's original.
                int fileVersion = (int) compoundGetIntOr.invoke(root, "DataVersion", 0);
                // One input view over root serves both the Inventory list and the equipment
                // lookup.
                Object input = tagInputCreate.invoke(null, discardingReporter, registryAccess, root);

                if (type == InspectionLayout.InspectionType.INVSEE) {
                    Object eq = entityEquipmentCtor.newInstance();
                    // No owning player: the inventory is only used as a detached container.
                    Object inv = playerInvCtor.newInstance(null, eq);
                    // listOrEmpty falls back to an empty list when the key is absent, so a file
                    // with no Inventory loads as all-empty slots.
                    Object list = tagInputListOrEmpty.invoke(input, "Inventory", itemStackWithSlotCodec);
                    playerInvLoad.invoke(inv, list);
                    // inv was built around eq, so copying the stored equipment into eq before
                    // wrapping makes that equipment visible through bukkitInv.
                    Optional<?> loadedEq = (Optional<?>) tagInputRead.invoke(input, "equipment", entityEquipmentCodec);
                    if (loadedEq.isPresent()) {
                        equipmentSetAll.invoke(eq, loadedEq.get());
                    }
                    Inventory bukkitInv = (Inventory) craftInvCtor.newInstance(inv);
                    // 41 slots are read through the CraftInventory view; the self-test relies on
                    // indexes 39 and 40 being among them.
                    return new LoadedData(fileVersion, extractSlots(bukkitInv, 41));
                }

                // The cast passes null as one constructor argument instead of as a null varargs
                // array.
                Object ec = enderChestCtor.newInstance((Object) null);
                // Same empty-list fallback applies when EnderItems is absent.
                Object list = tagInputListOrEmpty.invoke(input, "EnderItems", itemStackWithSlotCodec);
                enderChestFromSlots.invoke(ec, list);
                Inventory bukkitInv = (Inventory) craftInvCtor.newInstance(ec);
                return new LoadedData(fileVersion, extractSlots(bukkitInv, 27));
            } catch (IOException io) {
                throw io;
            } catch (ReflectiveOperationException e) {
                throw unwrapIo(e);
            }
        }

        @Override
        public byte[] write(byte[] baseCompressedNbt, InspectionLayout.InspectionType type, ItemStack[] playerSlots, int currentVersion) throws IOException {
            try {
                Object root = readAndUpgrade(baseCompressedNbt, currentVersion);
                // The output wraps root, so lists and keys written below land in the same tag that
                // holds every other player field.
                Object output = tagOutputCreateWrapping.invoke(null, discardingReporter, registryAccess, root);

                if (type == InspectionLayout.InspectionType.INVSEE) {
                    Object eq = entityEquipmentCtor.newInstance();
                    // Start from the stored equipment so entries not covered by the slot array survive.
                    Object input = tagInputCreate.invoke(null, discardingReporter, registryAccess, root);
                    Optional<?> existingEq = (Optional<?>) tagInputRead.invoke(input, "equipment", entityEquipmentCodec);
                    if (existingEq.isPresent()) {
                        equipmentSetAll.invoke(eq, existingEq.get());
                    }
                    // Slots are applied before either the Inventory list or the equipment is
                    // saved, so both saves see the edited state.
                    Object inv = playerInvCtor.newInstance(null, eq);
                    Inventory bukkitInv = (Inventory) craftInvCtor.newInstance(inv);
                    applySlots(bukkitInv, playerSlots, 41);
                    // save fills the list opened under Inventory on the output.
                    Object outList = tagOutputList.invoke(output, "Inventory", itemStackWithSlotCodec);
                    playerInvSave.invoke(inv, outList);
                    // Drop the equipment key when empty instead of storing an empty value.
                    if ((boolean) equipmentIsEmpty.invoke(eq)) {
                        tagOutputDiscard.invoke(output, "equipment");
                    } else {
                        tagOutputStore.invoke(output, "equipment", entityEquipmentCodec, eq);
                    }
                } else {
                    // The ender chest starts empty and nothing is loaded from root, so the written
                    // EnderItems list comes only from playerSlots.
                    Object ec = enderChestCtor.newInstance((Object) null);
                    Inventory bukkitInv = (Inventory) craftInvCtor.newInstance(ec);
                    applySlots(bukkitInv, playerSlots, 27);
                    Object outList = tagOutputList.invoke(output, "EnderItems", itemStackWithSlotCodec);
                    enderChestStoreAsSlots.invoke(ec, outList);
                }

                // Stamped after the lists are stored, so the file records the server's current
                // version, matching the upgrade just applied.
                nbtUtilsAddCurrentDataVersion.invoke(null, output);
                // The built tag is compressed into a fresh byte array, leaving baseCompressedNbt
                // unchanged.
                Object built = tagOutputBuildResult.invoke(output);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                nbtWriteCompressed.invoke(null, built, baos);
                return baos.toByteArray();
            } catch (IOException io) {
                throw io;
            } catch (ReflectiveOperationException e) {
                throw unwrapIo(e);
            }
        }
    }

    private static final class LegacyBackend implements Backend {
        /**
         * Reflective handles resolved once in the constructor; any missing class or member
         * surfaces as IllegalStateException.
         */
        private final Object dataFixer;
        private final Object playerDataFixType;
        private final Method nbtReadCompressed;
        private final Method nbtWriteCompressed;
        private final Method dataFixUpdate;
        private final Method compoundGetInt;
        private final Method compoundPutInt;
        private final Method compoundGetList;
        private final Method compoundPutTag;
        private final Constructor<?> nbtListCtor;
        private final Constructor<?> playerInvCtor;
        private final Method playerInvLoad;
        private final Method playerInvSave;
        private final Constructor<?> enderChestCtor;
        private final Method enderChestLoad;
        private final Method enderChestSave;
        private final Constructor<?> craftInvCtor;

        LegacyBackend(Server server, Class<?> craftInvClass) {
            try {
                // The fixer is taken from the server's player storage object found by
                // resolveDataFixer.
                this.dataFixer = resolveDataFixer(server);

                Class<?> dataFixTypesClass = Class.forName("net.minecraft.util.datafix.DataFixTypes");
                this.playerDataFixType = dataFixTypesClass.getField("b").get(null);

                Class<?> compoundClass = Class.forName("net.minecraft.nbt.NBTTagCompound");
                Class<?> listClass = Class.forName("net.minecraft.nbt.NBTTagList");
                Class<?> nbtBaseClass = Class.forName("net.minecraft.nbt.NBTBase");
                Class<?> compressedToolsClass = Class.forName("net.minecraft.nbt.NBTCompressedStreamTools");
                Class<?> fixerInterface = Class.forName("com.mojang.datafixers.DataFixer");

                // Members are looked up by parameter types as well as names, since several of them
                // share the same short name.
                this.nbtReadCompressed = compressedToolsClass.getMethod("a", InputStream.class);
                this.nbtWriteCompressed = compressedToolsClass.getMethod("a", compoundClass, OutputStream.class);
                this.dataFixUpdate = dataFixTypesClass.getMethod("a", fixerInterface, compoundClass, int.class);
                this.compoundGetInt = compoundClass.getMethod("h", String.class);
                this.compoundPutInt = compoundClass.getMethod("a", String.class, int.class);
                this.compoundGetList = compoundClass.getMethod("c", String.class, int.class);
                this.compoundPutTag = compoundClass.getMethod("a", String.class, nbtBaseClass);
                this.nbtListCtor = listClass.getConstructor();

                Class<?> entityHumanClass = Class.forName("net.minecraft.world.entity.player.EntityHuman");
                Class<?> playerInvClass = Class.forName("net.minecraft.world.entity.player.PlayerInventory");
                this.playerInvCtor = playerInvClass.getConstructor(entityHumanClass);
                this.playerInvLoad = playerInvClass.getMethod("b", listClass);
                this.playerInvSave = playerInvClass.getMethod("a", listClass);

                Class<?> enderChestClass = Class.forName("net.minecraft.world.inventory.InventoryEnderChest");
                this.enderChestCtor = enderChestClass.getConstructor(entityHumanClass);
                this.enderChestLoad = enderChestClass.getMethod("a", listClass);
                this.enderChestSave = enderChestClass.getMethod("g");

                Class<?> iInventoryClass = Class.forName("net.minecraft.world.IInventory");
                this.craftInvCtor = craftInvClass.getConstructor(iInventoryClass);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Failed to initialize Spigot 1.20 player data codec backend", e);
            }
        }

        /**
         * Walks the player list's class hierarchy for the first instance field whose type has a
         * public getPlayerDir method returning File, then walks that object's hierarchy for the
         * first non-null instance field assignable to DataFixer. Either search coming up empty
         * throws IllegalStateException.
         */
        private static Object resolveDataFixer(Server server) throws ReflectiveOperationException {
            Object playerList = server.getClass().getMethod("getHandle").invoke(server);
            Object storage = null;
            // The loop condition stops climbing once storage is found; the inner break only leaves
            // the current class's field list.
            for (Class<?> type = playerList.getClass(); type != null && storage == null; type = type.getSuperclass()) {
                for (Field f : type.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    try {
                        // getMethod sees only public methods; field types without getPlayerDir are
                        // skipped through the caught NoSuchMethodException.
                        if (f.getType().getMethod("getPlayerDir").getReturnType() == File.class) {
                            f.setAccessible(true);
                            storage = f.get(playerList);
                            break;
                        }
                    } catch (NoSuchMethodException ignored) {
                    }
                }
            }
            if (storage == null) {
                throw new IllegalStateException("Player storage field not found on " + playerList.getClass().getName());
            }

            Class<?> dataFixerClass = Class.forName("com.mojang.datafixers.DataFixer");
            for (Class<?> type = storage.getClass(); type != null; type = type.getSuperclass()) {
                for (Field f : type.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    // Fields declared as DataFixer or a subtype qualify; a null value moves the
                    // search on to later fields and superclasses.
                    if (!dataFixerClass.isAssignableFrom(f.getType())) continue;
                    f.setAccessible(true);
                    Object fixer = f.get(storage);
                    if (fixer != null) {
                        return fixer;
                    }
                }
            }
            throw new IllegalStateException("DataFixer field not found on " + storage.getClass().getName());
        }

        private Object readAndUpgrade(byte[] compressedNbt, int currentVersion) throws IOException {
            try {
                Object root = nbtReadCompressed.invoke(null, new ByteArrayInputStream(compressedNbt));
                // Same rules as the other backend: a newer version throws, 0 skips conversion, and
                // a lower positive version is upgraded.
                int fileVersion = (int) compoundGetInt.invoke(root, "DataVersion");
                if (fileVersion > currentVersion) {
                    throw new DataVersionTooNewException(fileVersion, currentVersion);
                }
                if (fileVersion > 0 && fileVersion < currentVersion) {
                    // Invoked on the stored fix type with the fixer, the tag and the file version;
                    // unlike the converter call in the other backend, no target version is passed,
                    // and the returned tag replaces root.
                    root = dataFixUpdate.invoke(playerDataFixType, dataFixer, root, fileVersion);
                }
                return root;
            } catch (IOException io) {
                throw io;
            } catch (ReflectiveOperationException e) {
                throw unwrapIo(e);
            }
        }

        @Override
        public LoadedData read(byte[] compressedNbt, InspectionLayout.InspectionType type, int currentVersion) throws IOException {
            try {
                Object root = readAndUpgrade(compressedNbt, currentVersion);
                // Re-read after the upgrade, as in the other backend.
                int fileVersion = (int) compoundGetInt.invoke(root, "DataVersion");

                if (type == InspectionLayout.InspectionType.INVSEE) {
                    // 10 is the NBT compound tag id, the same id the self-test seed uses for
                    // compounds.
                    Object list = compoundGetList.invoke(root, "Inventory", 10);
                    // The cast passes a single null owner argument rather than a null varargs
                    // array.
                    Object inv = playerInvCtor.newInstance((Object) null);
                    playerInvLoad.invoke(inv, list);
                    Inventory bukkitInv = (Inventory) craftInvCtor.newInstance(inv);
                    return new LoadedData(fileVersion, extractSlots(bukkitInv, 41));
                }

                Object list = compoundGetList.invoke(root, "EnderItems", 10);
                Object ec = enderChestCtor.newInstance((Object) null);
                enderChestLoad.invoke(ec, list);
                Inventory bukkitInv = (Inventory) craftInvCtor.newInstance(ec);
                return new LoadedData(fileVersion, extractSlots(bukkitInv, 27));
            } catch (IOException io) {
                throw io;
            } catch (ReflectiveOperationException e) {
                throw unwrapIo(e);
            }
        }

        @Override
        public byte[] write(byte[] baseCompressedNbt, InspectionLayout.InspectionType type, ItemStack[] playerSlots, int currentVersion) throws IOException {
            try {
                Object root = readAndUpgrade(baseCompressedNbt, currentVersion);
                if (type == InspectionLayout.InspectionType.INVSEE) {
                    // The container starts empty and takes only playerSlots; the saved list is
                    // then put under Inventory in root, while other keys in root are not touched
                    // here.
                    Object inv = playerInvCtor.newInstance((Object) null);
                    Inventory bukkitInv = (Inventory) craftInvCtor.newInstance(inv);
                    applySlots(bukkitInv, playerSlots, 41);
                    Object outList = playerInvSave.invoke(inv, nbtListCtor.newInstance());
                    compoundPutTag.invoke(root, "Inventory", outList);
                } else {
                    Object ec = enderChestCtor.newInstance((Object) null);
                    Inventory bukkitInv = (Inventory) craftInvCtor.newInstance(ec);
                    applySlots(bukkitInv, playerSlots, 27);
                    Object outList = enderChestSave.invoke(ec);
                    compoundPutTag.invoke(root, "EnderItems", outList);
                }
                // Writes the server version under DataVersion, matching the upgrade target used
                // above.
                compoundPutInt.invoke(root, "DataVersion", currentVersion);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Compressed into a new array; the input bytes are not modified.
                nbtWriteCompressed.invoke(null, root, baos);
                return baos.toByteArray();
            } catch (IOException io) {
                throw io;
            } catch (ReflectiveOperationException e) {
                throw unwrapIo(e);
            }
        }
    }
}
