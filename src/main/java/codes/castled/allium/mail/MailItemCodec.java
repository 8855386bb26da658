/*
 * Turns a gift's item stacks into YAML text and back again. encode writes a format number and the
 * server's data version ahead of cloned stacks and a parallel list of per-item persistent data,
 * and caps the result at MAX_CHARS. decode first reads those two numbers from the start of the
 * text through envelope. That lets it refuse an unknown format or a newer data version before the
 * full YAML load. It then checks every stack and restores its persistent data by index. Every
 * refusal in decode is thrown as UnreadableException.
 */
package codes.castled.allium.mail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Encodes and decodes the items of a gift as YAML. Decoding refuses items written with a newer
 * data version than the server's.
 */
public final class MailItemCodec {

    /** The format version embedded in every write. */
    public static final int FORMAT = 2;

    /** The most characters an encoded gift may have. */
    public static final int MAX_CHARS = 1_048_576;

    /**
     * Read from the running server on every call; encode stamps it into the text and decode
     * compares the stored value against it.
     */
    public static int serverDataVersion() {
        return Bukkit.getUnsafe().getDataVersion();
    }

    public String encode(List<ItemStack> items) {
        // An empty list or more than 54 stacks is refused before any YAML is built, matching the
        // 54-item bound that decode enforces.
        if (items.isEmpty() || items.size() > 54) {
            throw new IllegalArgumentException("gift requires 1..54 stacks");
        }
        var yaml = new YamlConfiguration();
        // format and data-version are set before the items so the saved text begins with these two
        // lines, which is the layout envelope requires.
        yaml.set("format", FORMAT);
        yaml.set("data-version", serverDataVersion());

        List<ItemStack> copies = new ArrayList<>();
        List<Map<String, Object>> typedData = new ArrayList<>();
        for (ItemStack item : items) {
            // A null stack, air, or an amount outside 1..2304 fails the whole encode rather than
            // being skipped.
            if (item == null || item.getType().isAir() || item.getAmount() < 1 || item.getAmount() > 2304) {
                throw new IllegalArgumentException("invalid gift stack");
            }
            copies.add(item.clone());
            // Stored at the same index as its stack, because decode pairs the two lists by
            // position.
            typedData.add(PersistentItemData.capture(item.getItemMeta().getPersistentDataContainer()));
        }
        yaml.set("items", copies);
        yaml.set("persistent-data", typedData);
        String encoded = yaml.saveToString();
        // The cap is measured after serialising, and decode refuses longer text through the same
        // MAX_CHARS.
        if (encoded.length() > MAX_CHARS) {
            throw new IllegalArgumentException("a gift's items encode to more than "
                    + MAX_CHARS + " characters");
        }
        return encoded;
    }

    public int dataVersionOf(String yamlItems) {
        try {
            return envelope(yamlItems)[1];
        } catch (IOException unreadable) {
            // Missing, oversized or malformed text gives -1, which no parsed version can equal
            // because parsed versions are never negative.
            return -1;
        }
    }

    public List<ItemStack> decode(String yamlItems) throws IOException {
        // Example: a stored version of 3700 on a server at 3600 is refused at the check below
        // without the items ever being loaded.
        int[] envelope = envelope(yamlItems);
        int storedDataVersion = envelope[1];
        if (envelope[0] != FORMAT) {
            throw new UnreadableException("unknown gift format", null);
        }
        if (storedDataVersion > serverDataVersion()) {
            throw new UnreadableException("gift was written by a newer Minecraft data version", null);
        }
        var yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(yamlItems);
        } catch (InvalidConfigurationException | RuntimeException e) {
            throw new UnreadableException("the stored items are not valid", e);
        }
        // Checked again on the loaded YAML, since envelope only looked at the first lines of the
        // text.
        if (yaml.getInt("format", -1) != FORMAT) {
            throw new UnreadableException("the stored items use an unknown format " + yaml.get("format"), null);
        }
        List<?> raw = yaml.getList("items");
        if (raw == null || raw.isEmpty() || raw.size() > 54) {
            throw new UnreadableException("the stored gift has no items", null);
        }
        List<?> typedData = yaml.getList("persistent-data");
        // Both lists must be the same length because item i is restored with entry i.
        if (typedData == null || typedData.size() != raw.size()) {
            throw new UnreadableException("missing typed persistent data", null);
        }
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < raw.size(); i++) {
            Object value = raw.get(i);
            // This mirrors the stack check in encode, so anything encode would refuse is refused
            // here too.
            if (!(value instanceof ItemStack item)
                    || item.getType().isAir() || item.getAmount() < 1 || item.getAmount() > 2304) {
                throw new UnreadableException("a stored item could not be read on this server", null);
            }
            try {
                ItemMeta meta = item.getItemMeta();
                // A persistent-data entry that is not a map throws ClassCastException here, and
                // the catch below wraps it.
                PersistentItemData.restore(meta.getPersistentDataContainer(),
                        (Map) typedData.get(i));
                // A false result is turned into an exception so it goes through the same catch.
                if (!item.setItemMeta(meta)) {
                    throw new IllegalArgumentException("item metadata refused");
                }
            } catch (RuntimeException redeemRefusal) {
                throw new UnreadableException("invalid typed persistent data", redeemRefusal);
            }
            items.add(item);
        }
        return items;
    }

    /** Reads the format and data version from the head of the encoded text. */
    private static int[] envelope(String yamlItems) throws IOException {
        if (yamlItems == null || yamlItems.length() > MAX_CHARS) {
            throw new UnreadableException("stored items missing or too large", null);
        }
        // Anchored at the very start and accepts LF or CRLF line endings; the nine-digit limit
        // keeps parseInt within int range, since 999,999,999 fits.
        Matcher matcher = Pattern.compile(
                "\\Aformat: ([0-9]{1,9})\\r?\\ndata-version: ([0-9]{1,9})\\r?\\n").matcher(yamlItems);
        if (!matcher.find()) {
            throw new UnreadableException("invalid gift envelope", null);
        }
        return new int[] {Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))};
    }

    /**
     * As an IOException subtype, dataVersionOf's handler catches it and decode declares it.
     */
    public static final class UnreadableException extends IOException {
        public UnreadableException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
