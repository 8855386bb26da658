package codes.castled.allium.kit;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Parsed form of a kit receipt list: {@code K/<deliveryId>/<token>/<kitName>} entries
 * joined by {@code ;}.
 *
 * <p>Entries that do not parse are preserved verbatim.
 */
public final class KitReceipts {

    /** One parsed receipt entry. */
    public sealed interface Entry permits Claimed, Unknown {
        /** The encoded form of this entry, for formatting. */
        String encode();
    }

    public record Claimed(UUID deliveryId, UUID token, String kitName) implements Entry {
        public Claimed {
            Objects.requireNonNull(deliveryId, "deliveryId");
            Objects.requireNonNull(token, "token");
            // A claimed entry can only hold a valid kit name, so the encoded form never contains
            // an extra slash or a semicolon.
            KitNames.validate(kitName);
        }

        @Override
        public String encode() {
            return "K/" + deliveryId + "/" + token + "/" + kitName;
        }
    }

    /** An entry with an unknown/unparseable form, preserved verbatim. */
    public record Unknown(String raw) implements Entry {
        public Unknown {
            Objects.requireNonNull(raw, "raw");
        }

        @Override
        public String encode() {
            return raw;
        }
    }

    private KitReceipts() {
    }

    /** Parses a raw receipt list into entries. */
    public static List<Entry> parse(String raw) {
        List<Entry> out = new ArrayList<>();
        if (raw == null || raw.isBlank()) {
            return out;
        }
        // Blank parts are dropped, so repeated or trailing semicolons disappear when the list is
        // formatted again.
        for (String part : raw.split(";")) {
            if (part.isBlank()) {
                continue;
            }
            // Parts are trimmed before parsing, so an Unknown entry keeps its text without the
            // surrounding whitespace.
            out.add(parseOne(part.trim()));
        }
        return out;
    }

    private static Entry parseOne(String part) {
        // The limit of -1 keeps empty trailing fields, so "K/a/b/" gives four fields with an empty
        // name, which is then stored as Unknown instead of Claimed.
        String[] fields = part.split("/", -1);
        try {
            if (fields.length == 4 && "K".equals(fields[0])) {
                return new Claimed(UUID.fromString(fields[1]), UUID.fromString(fields[2]), KitNames.validate(fields[3]));
            }
        } catch (IllegalArgumentException ignored) {
            // fall through to Unknown
        }
        return new Unknown(part);
    }

    /** Formats entries back into a receipt list. */
    public static String format(List<Entry> entries) {
        StringBuilder out = new StringBuilder();
        for (Entry entry : entries) {
            // A separator goes only between entries, so an empty list formats to an empty string,
            // which parses back to an empty list.
            if (!out.isEmpty()) {
                out.append(';');
            }
            out.append(entry.encode());
        }
        return out.toString();
    }
}
