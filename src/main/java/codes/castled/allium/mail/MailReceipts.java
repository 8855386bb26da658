package codes.castled.allium.mail;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A set of receipt entries: {@code S/<mail>} and {@code C/<mail>/<token>/<delivered-amounts>},
 * separated by {@code ;}. An entry that does not parse is kept as {@link Unknown} and written
 * back unchanged.
 */
public final class MailReceipts {

    private MailReceipts() {}

    public sealed interface Entry permits Sent, Claimed, Unknown {
        String encode();
    }

    public record Sent(UUID mail) implements Entry {
        public Sent {
            Objects.requireNonNull(mail, "mail");
        }

        @Override
        public String encode() {
            return "S/" + mail;
        }
    }

    public record Claimed(UUID mail, UUID token, List<Integer> delivered) implements Entry {
        public Claimed {
            Objects.requireNonNull(mail, "mail");
            Objects.requireNonNull(token, "token");
            // The copy is immutable, and the list and its elements must not be null.
            delivered = List.copyOf(delivered);
            for (int amount : delivered) {
                if (amount < 0) {
                    throw new IllegalArgumentException("a delivered amount is never negative");
                }
            }
        }

        @Override
        public String encode() {
            StringBuilder out = new StringBuilder("C/").append(mail).append('/').append(token).append('/');
            for (int i = 0; i < delivered.size(); i++) {
                out.append(i == 0 ? "" : ",").append(delivered.get(i));
            }
            return out.toString();
        }
    }

    /** An entry that could not be parsed; it encodes back to its raw text. */
    public record Unknown(String raw) implements Entry {
        @Override
        public String encode() {
            return raw;
        }
    }

    public static List<Entry> parse(String raw) {
        List<Entry> out = new ArrayList<>();
        if (raw == null || raw.isBlank()) return out;
        // split drops trailing empty pieces, and blank parts are skipped, so ";;" yields no
        // entries.
        for (String part : raw.split(";")) {
            if (part.isBlank()) continue;
            // The part is trimmed first, so an Unknown keeps the trimmed text and not the
            // surrounding whitespace.
            out.add(parseOne(part.trim()));
        }
        return out;
    }

    private static Entry parseOne(String part) {
        // A limit of -1 keeps trailing empty fields. "C/m/t/" then gives 4 fields with an empty
        // amount list, which matches what encode writes for no amounts.
        String[] f = part.split("/", -1);
        try {
            if (f[0].equals("S") && f.length == 2) {
                return new Sent(UUID.fromString(f[1]));
            }
            if (f[0].equals("C") && f.length == 4) {
                List<Integer> delivered = new ArrayList<>();
                if (!f[3].isEmpty()) {
                    for (String amount : f[3].split(",")) {
                        // NumberFormatException is an IllegalArgumentException, so a bad amount
                        // turns the entry into Unknown.
                        delivered.add(Integer.parseInt(amount));
                    }
                }
                return new Claimed(UUID.fromString(f[1]), UUID.fromString(f[2]), delivered);
            }
        } catch (IllegalArgumentException ignored) {
            // An unparseable entry is kept as Unknown; one bad entry must not take the rest down with it.
        }
        return new Unknown(part);
    }

    public static String format(List<Entry> entries) {
        StringBuilder out = new StringBuilder();
        for (Entry entry : entries) {
            // An empty list formats to the empty string, which parse reads back as no entries.
            if (!out.isEmpty()) out.append(';');
            out.append(entry.encode());
        }
        return out.toString();
    }
}
