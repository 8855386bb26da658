/*
 * Describes what a sign does as an immutable, validated value and converts it to and from a
 * colon-separated text form. Every constructor ends in the compact constructor, which rejects bad
 * prices and normalizes or checks the argument for each type. Because decode builds through that
 * same constructor, decoded values meet the same rules as new ones. encode always writes version
 * 3, while decode also reads versions 1 and 2 and infers the price and override they lack.
 */
package codes.castled.allium.sign;

import codes.castled.allium.economy.Money;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Immutable description of what a sign does, with its price and encoded form. */
public record SignIdentity(UUID id, Type type, String argument, boolean publicWarp, Money price, boolean priceOverride) {
    public enum Type {
        COLOR, WARP, KIT, BALANCE, HEAL, REPAIR, DISPOSAL, WORKBENCH, ANVIL, CARTOGRAPHY,
        GRINDSTONE, LOOM, SMITHING, MAIL, INFO, GAMEMODE, TIME, WEATHER, RANDOMTELEPORT, FREE, ENCHANT, SPAWNMOB;

        /**
         * Maps the aliases "colour" and "rtp" first. Any other name must match a constant
         * case-insensitively, or valueOf throws IllegalArgumentException, which decode catches.
         */
        public static Type parse(String value) {
            String clean = value.trim();
            if (clean.equalsIgnoreCase("colour")) return COLOR;
            if (clean.equalsIgnoreCase("rtp")) return RANDOMTELEPORT;
            return Type.valueOf(clean.toUpperCase(java.util.Locale.ROOT));
        }

        /**
         * Gives the lowercase form that encode writes. parse upper-cases it again, so the key
         * round-trips.
         */
        public String key() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    public SignIdentity(UUID id, Type type, String argument, boolean publicWarp) {
        this(id, type, argument, publicWarp, new Money(0L), false);
    }

    public SignIdentity(UUID id, Type type, String argument, boolean publicWarp, Money price) {
        // Infers the override from the price, so a price of 500 minor units gives true. A null
        // price yields false here, and the compact constructor's null check then throws.
        this(id, type, argument, publicWarp, price, price != null && price.minor() > 0L);
    }

    public SignIdentity {
        Objects.requireNonNull(id);
        Objects.requireNonNull(type);
        Objects.requireNonNull(argument);
        Objects.requireNonNull(price);
        // A negative price is always rejected, and a COLOR sign may carry neither a positive price
        // nor the override flag.
        if (price.minor() < 0L || ((price.minor() > 0L || priceOverride) && type == Type.COLOR)) {
            throw new IllegalArgumentException("invalid price");
        }
        // The override may be true with a zero price on any non-COLOR type, but a positive price
        // is never allowed without it.
        if (price.minor() > 0L && !priceOverride) {
            throw new IllegalArgumentException("positive price requires priceOverride");
        }
        if (type == Type.REPAIR) {
            // A blank argument defaults to "hand". Anything else is lower-cased, so "ALL" becomes
            // "all", and must then be one of the two modes.
            argument = argument.isBlank() ? "hand" : argument.toLowerCase(java.util.Locale.ROOT);
            if (!Set.of("hand", "all").contains(argument)) {
                throw new IllegalArgumentException("invalid repair mode");
            }
        }
        if (type == Type.GAMEMODE) argument = normalizeGameMode(argument);
        if (type == Type.TIME) argument = normalizeTime(argument);
        if (type == Type.WEATHER) argument = normalizeWeather(argument);
        if (type == Type.FREE) {
            argument = argument.trim();
            if (argument.isEmpty()) throw new IllegalArgumentException("item required");
        }
        if (type == Type.ENCHANT) {
            // The '|' must have text on both sides, so "sword|sharpness" passes while "|sharpness"
            // and "sword|" are rejected.
            int divider = argument.indexOf('|');
            if (divider <= 0 || divider >= argument.length() - 1) {
                throw new IllegalArgumentException("enchant sign requires item and enchantment");
            }
        }
        if (type == Type.SPAWNMOB) {
            int divider = argument.indexOf('|');
            if (divider <= 0 || divider >= argument.length() - 1) {
                throw new IllegalArgumentException("spawnmob sign requires amount and mob");
            }
            // A non-numeric amount makes parseInt throw NumberFormatException, itself an
            // IllegalArgumentException. "300|zombie" parses but fails the 1 to 256 range.
            int amount = Integer.parseInt(argument.substring(0, divider));
            if (amount < 1 || amount > 256) throw new IllegalArgumentException("invalid spawnmob amount");
        }
        // An empty zone is allowed; only a non-empty one must be a 1 to 32 character name.
        if (type == Type.RANDOMTELEPORT
                && !argument.isEmpty()
                && !argument.matches("[a-zA-Z0-9_-]{1,32}")) {
            throw new IllegalArgumentException("invalid randomteleport zone");
        }
        // The length is checked after normalization, and only WARP signs may be public.
        if (argument.length() > 256 || (publicWarp && type != Type.WARP)) {
            throw new IllegalArgumentException("invalid sign argument");
        }
        if ((type == Type.WARP || type == Type.KIT) && !argument.matches("[a-zA-Z0-9_-]{1,32}")) {
            throw new IllegalArgumentException("destination required");
        }
    }

    public static String normalizeGameMode(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(java.util.Locale.ROOT);
        // Matching uses substrings, so "survi" and "Survival" both give survival. An empty or null
        // value also defaults to survival rather than failing.
        if (value.isEmpty() || value.equals("0") || value.contains("survi")) return "survival";
        if (value.equals("1") || value.contains("creat")) return "creative";
        if (value.equals("2") || value.contains("advent")) return "adventure";
        if (value.equals("3") || value.contains("spec")) return "spectator";
        throw new IllegalArgumentException("invalid gamemode: " + raw);
    }

    public static String normalizeTime(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(java.util.Locale.ROOT);
        if (value.isEmpty()) return "";
        if (value.equals("day") || value.equals("night")) return value;
        throw new IllegalArgumentException("invalid time: " + raw);
    }

    public static String normalizeWeather(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(java.util.Locale.ROOT);
        if (value.isEmpty()) return "";
        if (value.equals("sun") || value.equals("clear")) return "sun";
        if (value.equals("storm") || value.equals("rain")) return "storm";
        throw new IllegalArgumentException("invalid weather: " + raw);
    }

    /**
     * The argument is Base64url-encoded without padding, so colons inside it cannot split the
     * seven fields.
     */
    public String encode() {
        String argumentEncoded = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(argument.getBytes(StandardCharsets.UTF_8));
        return "3:" + id + ":" + type.key() + ":" + (publicWarp ? "1" : "0")
                + ":" + argumentEncoded + ":" + price.minor() + ":" + (priceOverride ? "1" : "0");
    }

    /** Decodes identity version 1, 2, or 3. */
    public static java.util.Optional<SignIdentity> decode(String raw) {
        // Input longer than 1024 characters is refused before any parsing.
        if (raw == null || raw.length() > 1024) return java.util.Optional.empty();
        try {
            // The -1 limit keeps trailing empty fields. Without it, a version 1 identity with an
            // empty argument would lose its fifth part and fail the count check.
            String[] parts = raw.split(":", -1);
            boolean legacy = parts.length == 5 && parts[0].equals("1");
            boolean previous = parts.length == 6 && parts[0].equals("2");
            boolean current = parts.length == 7 && parts[0].equals("3");
            if ((!legacy && !previous && !current) || !Set.of("0", "1").contains(parts[3])) {
                return java.util.Optional.empty();
            }
            if (current && !Set.of("0", "1").contains(parts[6])) return java.util.Optional.empty();
            Type type = Type.parse(parts[2]);
            String argument = new String(Base64.getUrlDecoder().decode(parts[4]), StandardCharsets.UTF_8);
            // Any version 1 REPAIR sign is read as hand mode, whatever argument it stored.
            if (legacy && type == Type.REPAIR) argument = "hand";
            Money price = new Money(legacy ? 0L : Long.parseLong(parts[5]));
            boolean priceOverride = current ? parts[6].equals("1") : price.minor() > 0L;
            return java.util.Optional.of(new SignIdentity(UUID.fromString(parts[1]), type, argument,
                    parts[3].equals("1"), price, priceOverride));
        } catch (IllegalArgumentException ignored) {}
        return java.util.Optional.empty();
    }
}
