/*
 * Parses gzip-compressed NBT player data as a stream, without building a tree, to check or read
 * string entries inside the root's BukkitValues compound. verify requires a named receipt to equal
 * an expected string, verifyAbsent requires it to be missing, read returns one receipt's text, and
 * inspect collects every string entry there along with DataVersion and SelectedItemSlot. All of
 * these run the same Reader, which walks compounds, lists and arrays, skips payloads it does not
 * need, and rejects duplicates, unknown types, nesting beyond 64 and trailing bytes. Decompressed
 * input is capped at 8 MiB.
 */
package codes.castled.allium.mail;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/** Reads saved player data files to prove receipts stored in their BukkitValues. */
public final class PlayerDataReceiptProof {
    /**
     * The compact constructor copies the map into an unmodifiable, insertion-ordered map and
     * treats null as empty. A slot outside 0..8 becomes -1; for example, 9 becomes -1.
     */
    public record Snapshot(int dataVersion, Map<String, String> bukkitValues, int selectedItemSlot) {
        public Snapshot {
            bukkitValues = bukkitValues == null ? Map.of()
                    : Collections.unmodifiableMap(new LinkedHashMap<>(bukkitValues));
            selectedItemSlot = selectedItemSlot < 0 || selectedItemSlot > 8 ? -1 : selectedItemSlot;
        }

        /**
         * Uses -1 as the slot, meaning no selected slot.
         */
        public Snapshot(int dataVersion, Map<String, String> bukkitValues) {
            this(dataVersion, bukkitValues, -1);
        }
    }

    private PlayerDataReceiptProof() {
    }

    public static void verify(Path playerDat, String expected) throws IOException {
        verify(playerDat, MAIL_RECEIPTS, expected);
    }

    /**
     * Null or empty arguments are refused before any file is read, because the reader would reject
     * an empty saved receipt anyway. The method returns normally only if the key holds a string
     * equal to expected.
     */
    public static void verify(Path playerDat, String receiptKey, String expected) throws IOException {
        if (receiptKey == null || receiptKey.isEmpty()) {
            throw new IOException("Player data receipt key must not be empty");
        }
        if (expected == null || expected.isEmpty()) {
            throw new IOException("Expected player data receipt must not be empty");
        }
        readSnapshot(playerDat, receiptKey, expected);
    }

    /**
     * A null expected value makes the reader throw if the key appears at all, so this method
     * succeeds only when the receipt is missing.
     */
    public static void verifyAbsent(Path playerDat, String receiptKey) throws IOException {
        if (receiptKey == null || receiptKey.isEmpty()) {
            throw new IOException("Player data receipt key must not be empty");
        }
        readSnapshot(playerDat, receiptKey, null);
    }

    public static Snapshot inspect(Path playerDat) throws IOException {
        try (InputStream file = Files.newInputStream(playerDat)) {
            return inspect(file);
        }
    }

    public static Snapshot inspect(byte[] compressedPlayerDat) throws IOException {
        try (InputStream bytes = new ByteArrayInputStream(compressedPlayerDat)) {
            return inspect(bytes);
        }
    }

    /**
     * The stream order matters: gzip decompresses, the limiter counts decompressed bytes, and
     * DataInputStream decodes big-endian NBT. Capture mode is switched on before reading, with no
     * receipt key. If the DataVersion tag is absent, dataVersion stays 0.
     */
    private static Snapshot inspect(InputStream raw) throws IOException {
        try (InputStream gzip = new GZIPInputStream(new BufferedInputStream(raw));
             LimitedInputStream limited = new LimitedInputStream(gzip);
             DataInputStream input = new DataInputStream(limited)) {
            Reader reader = new Reader(input, limited, null, null);
            reader.captureAllBukkitValues = true;
            reader.verify();
            return new Snapshot(reader.dataVersion, reader.capturedBukkitValues, reader.selectedItemSlot);
        }
    }

    private static void readSnapshot(Path playerDat, String receiptKey, String expected) throws IOException {
        try (InputStream file = Files.newInputStream(playerDat);
             InputStream gzip = new GZIPInputStream(new BufferedInputStream(file));
             LimitedInputStream limited = new LimitedInputStream(gzip);
             DataInputStream input = new DataInputStream(limited)) {
            new Reader(input, limited, receiptKey, expected).verify();
        }
    }

    /** Read a single known marker without copying the rest of player data. */
    public static String read(Path file, String key) throws IOException {
        // Unlike verify, a null expected value is passed with inspect mode on, so the value is
        // returned without comparison. A missing key returns null, and a blank value throws.
        if (key == null || key.isEmpty()) throw new IOException("receipt key required");
        try (InputStream raw = Files.newInputStream(file);
             InputStream gzip = new GZIPInputStream(new BufferedInputStream(raw));
             LimitedInputStream limited = new LimitedInputStream(gzip);
             DataInputStream input = new DataInputStream(limited)) {
            Reader reader = new Reader(input, limited, key, null);
            reader.inspect = true;
            reader.verify();
            return reader.actualReceipt;
        }
    }

    /**
     * These names are matched against entry names inside BukkitValues.
     */
    public static final String MAIL_RECEIPTS = "allium:mail_receipts";
    public static final String KIT_RECEIPTS = "allium:kit_receipts";
    public static final String REPAIR_RECEIPTS = "allium:repair_receipts";
    public static final String CHEQUE_RECEIPTS = "allium:cheque_receipts";
    public static final String SALE_RECEIPTS = "allium:sale_receipts";

    /**
     * 8 MiB is 8388608 decompressed bytes, counted across the whole file.
     */
    private static final long MAX_EXPANDED_BYTES = 8L * 1024L * 1024L;
    /**
     * The root compound is depth 1, and each nested compound or list adds one.
     */
    private static final int MAX_DEPTH = 64;
    private static final String BUKKIT_VALUES = "BukkitValues";
    private static final String DATA_VERSION = "DataVersion";
    private static final String SELECTED_ITEM_SLOT = "SelectedItemSlot";

    /**
     * Holds the state of a single pass. The inspect and capture flags must be set before verify is
     * called.
     */
    private static final class Reader {
        private final DataInputStream input;
        private final LimitedInputStream limited;
        private final String receiptKey;
        private final String expected;
        /**
         * A reusable buffer for skipping, so skipped bytes are never allocated per payload.
         */
        private final byte[] scratch = new byte[8192];
        private boolean inspect;
        private boolean captureAllBukkitValues;
        private int dataVersion;
        private boolean foundDataVersion;
        private int selectedItemSlot = -1;
        private final Map<String, String> capturedBukkitValues = new LinkedHashMap<>();
        private String actualReceipt;
        private boolean foundBukkitValues;
        private boolean foundReceipt;

        private Reader(DataInputStream input, LimitedInputStream limited,
                String receiptKey, String expected) {
            this.input = input;
            this.limited = limited;
            this.receiptKey = receiptKey;
            this.expected = expected;
        }

        private void verify() throws IOException {
            // Tag id 10 is a compound. The root's name is read and discarded.
            if (input.readUnsignedByte() != 10) {
                throw new IOException("Player data root must be an NBT compound");
            }
            input.readUTF();
            compound(1, Location.ROOT);
            // After the root's end tag, any further decompressed byte is an error.
            if (input.read() != -1) {
                throw new IOException("Trailing data after player data root");
            }
            if (expected != null && !foundReceipt) {
                throw new IOException("Player data receipt is missing");
            }
        }

        /**
         * Reads tags until the end tag (type 0). Only root-level and BukkitValues entries get
         * special handling; every other tag is skipped through payload.
         */
        private void compound(int depth, Location location) throws IOException {
            checkDepth(depth);
            while (true) {
                int type = input.readUnsignedByte();
                if (type == 0) return;
                checkType(type);
                String name = input.readUTF();
                if (location == Location.ROOT && BUKKIT_VALUES.equals(name)) {
                    // A second BukkitValues, or one that is not a compound, is rejected.
                    if (foundBukkitValues || type != 10) {
                        throw new IOException("Invalid or duplicate player BukkitValues compound");
                    }
                    foundBukkitValues = true;
                    compound(depth + 1, Location.BUKKIT_VALUES);
                } else if (location == Location.ROOT && captureAllBukkitValues && DATA_VERSION.equals(name)) {
                    // Type 3 is an int. requireAvailable checks that 4 bytes fit the remaining
                    // budget before readInt.
                    if (foundDataVersion || type != 3) {
                        throw new IOException("Invalid or duplicate player DataVersion tag");
                    }
                    foundDataVersion = true; limited.requireAvailable(Integer.BYTES); dataVersion = input.readInt();
                } else if (location == Location.ROOT && captureAllBukkitValues
                        && SELECTED_ITEM_SLOT.equals(name) && type == 3) {
                    limited.requireAvailable(Integer.BYTES); selectedItemSlot = input.readInt();
                } else if (location == Location.BUKKIT_VALUES
                        && receiptKey != null && receiptKey.equals(name)) {
                    // Type 8 is a string.
                    if (foundReceipt || type != 8) {
                        throw new IOException("Invalid or duplicate player data receipt");
                    }
                    String actual = input.readUTF();
                    // Outside inspect mode, an empty value, a mismatch, or any value when expected
                    // is null throws.
                    if (!inspect && (expected == null || actual.isEmpty()
                            || !expected.equals(actual))) {
                        throw new IOException("Player data receipt does not match the saved receipt");
                    }
                    if (inspect && actual.isBlank()) throw new IOException("Empty native receipt is ambiguous");
                    actualReceipt = actual;
                    foundReceipt = true;
                } else if (location == Location.BUKKIT_VALUES && captureAllBukkitValues && type == 8) {
                    String value = input.readUTF();
                    if (capturedBukkitValues.putIfAbsent(name, value) != null) {
                        throw new IOException("Duplicate BukkitValues string key: " + name);
                    }
                } else {
                    payload(type, depth);
                }
            }
        }

        /**
         * Fixed sizes by tag id: byte 1, short 2, int and float 4, long and double 8. Types 7, 11
         * and 12 are byte, int and long arrays, 9 is a list, and 10 is a compound.
         */
        private void payload(int type, int parentDepth) throws IOException {
            switch (type) {
                case 1 -> skip(1L);
                case 2 -> skip(2L);
                case 3, 5 -> skip(4L);
                case 4, 6 -> skip(8L);
                case 7 -> array(1);
                case 8 -> input.readUTF();
                case 9 -> list(parentDepth + 1);
                case 10 -> compound(parentDepth + 1, Location.OTHER);
                case 11 -> array(4);
                case 12 -> array(8);
                default -> throw new IOException("Unsupported NBT payload type: " + type);
            }
        }

        private void array(int elementBytes) throws IOException {
            // Multiplying in long avoids int overflow; for example, a count of 2147483647 times 8
            // is computed exactly and then fails the budget check.
            skip((long) length() * elementBytes);
        }

        private void list(int depth) throws IOException {
            checkDepth(depth);
            int type = input.readUnsignedByte();
            checkType(type);
            int length = length();
            // An END element type is allowed only for an empty list.
            if (type == 0 && length != 0) {
                throw new IOException("Nonempty NBT list has END element type");
            }
            int fixedBytes = switch (type) {
                case 1 -> 1;
                case 2 -> 2;
                case 3, 5 -> 4;
                case 4, 6 -> 8;
                default -> 0;
            };
            // Fixed-width elements are skipped in a single budgeted step.
            if (fixedBytes != 0) {
                skip((long) length * fixedBytes);
            } else {
                // Every variable-width element occupies at least one byte, so a count above the
                // remaining budget is rejected before the loop starts.
                limited.requireAvailable(length);
                for (int index = 0; index < length; index++) payload(type, depth);
            }
        }

        private int length() throws IOException {
            int length = input.readInt();
            // readInt is signed, so counts above 2147483647 arrive as negative numbers and are
            // rejected here.
            if (length < 0) throw new IOException("Negative NBT array or list length");
            return length;
        }

        /**
         * The budget is checked up front, so a huge declared length fails immediately. The bytes
         * are then read in chunks of up to 8192, and readFully throws EOFException if the stream
         * ends early.
         */
        private void skip(long bytes) throws IOException {
            limited.requireAvailable(bytes);
            while (bytes > 0) {
                int chunk = (int) Math.min(bytes, scratch.length);
                input.readFully(scratch, 0, chunk);
                bytes -= chunk;
            }
        }

        private static void checkType(int type) throws IOException {
            // Accepts tag ids 0 through 12.
            if (type < 0 || type > 12) throw new IOException("Unsupported NBT type: " + type);
        }

        private static void checkDepth(int depth) throws IOException {
            if (depth > MAX_DEPTH) throw new IOException("Player data NBT nesting exceeds " + MAX_DEPTH);
        }
    }

    /**
     * Records where the compound being read sits, which decides whether its entries get special
     * handling.
     */
    private enum Location { ROOT, BUKKIT_VALUES, OTHER }

    /**
     * Counts decompressed bytes as they are delivered, starting from an 8 MiB allowance.
     */
    private static final class LimitedInputStream extends InputStream {
        private final InputStream source;
        private long remaining = MAX_EXPANDED_BYTES;

        private LimitedInputStream(InputStream source) {
            this.source = source;
        }

        /**
         * Only checks the allowance; the read methods are what deduct from it.
         */
        private void requireAvailable(long bytes) throws IOException {
            if (bytes > remaining) {
                throw new IOException("Player data exceeds " + MAX_EXPANDED_BYTES + " expanded bytes");
            }
        }

        @Override
        public int read() throws IOException {
            int value = source.read();
            // The check runs after the byte is read, so the first byte past the allowance throws.
            if (value != -1) { requireAvailable(1); remaining--; }
            return value;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int count = source.read(b, off, len);
            // The count is deducted only for bytes actually returned, so partial reads are counted
            // exactly.
            if (count > 0) { requireAvailable(count); remaining -= count; }
            return count;
        }
    }
}
