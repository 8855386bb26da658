/*
 * Maps legacy plugin-channel names to their namespaced forms, reports which channels have payloads
 * worth reading, and splits a channel-registration payload into a deduplicated list of well-formed
 * channel names.
 */
package codes.castled.allium.modguard;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class ChannelWire {
    private ChannelWire() {
    }

    static String canonical(String channel) {
        // null becomes the empty string, which matches no readable channel.
        return channel == null ? "" : switch (channel) {
            case "MC|Brand" -> "minecraft:brand";
            case "FML|HS", "l:fmlhs" -> "fml:handshake";
            case "REGISTER" -> "minecraft:register";
            default -> channel;
        };
    }

    static boolean readable(String channel) {
        return Set.of("minecraft:register", "minecraft:brand", "fml:handshake", "lunar:apollo", "apollo:json")
                .contains(canonical(channel));
    }

    /**
     * The payload holds NUL-separated names, and the end of the text acts as one more separator.
     * For example, "a\0b" yields [a, b].
     */
    static List<String> registrations(byte[] data) {
        if (data == null || data.length == 0) {
            return List.of();
        }
        if (data.length > 128 * 1024) {
            throw new IllegalArgumentException("registration too large");
        }
        String text = Wire.utf8(data, 128 * 1024);
        LinkedHashSet<String> result = new LinkedHashSet<>();
        int start = 0;
        int count = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i != text.length() && text.charAt(i) != 0) {
                continue;
            }
            // A trailing NUL, or text that ends right after a separator, leaves nothing to read,
            // so the loop ends without adding an empty entry.
            if (i == text.length() && start == i) {
                break;
            }
            String value = text.substring(start, i);
            start = i + 1;
            if (value.isEmpty() || value.length() > 256) {
                continue;
            }
            // Every non-empty entry of up to 256 chars is counted, including entries that then
            // fail the character check. After 512 of them, parsing stops.
            if (++count > 512) {
                break;
            }
            if (value.matches("[A-Za-z0-9_.:|/-]+")) {
                // The LinkedHashSet drops duplicates and keeps first-seen order.
                result.add(value);
            }
        }
        return List.copyOf(result);
    }
}
