/*
 * Translates between cell numbers of the inspection GUIs and the inspected player's slot numbers,
 * and builds length-capped GUI titles and audit text. Player slots run 0–8 hotbar, 9–35 storage,
 * 36–39 armour and 40 offhand. The 45-cell inventory view shows storage in cells 0–26, the hotbar
 * in 27–35, armour reversed in 36–39 and the offhand in 40, and locks 41–44. When a valid hotbar
 * index is held, cell 41 mirrors the main hand instead. Ender chest cells map one to one.
 * sanitizeToken cleans the free text used by both formatters.
 */
package codes.castled.allium.moderation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class InspectionLayout {

    /**
     * 41 mapped player slots plus the four locked cells 41–44.
     */
    public static final int INVSEE_GUI_SIZE = 45;
    public static final int INVSEE_PLAYER_SLOT_COUNT = 41;
    public static final int INVSEE_LOCKED_START = 41;
    public static final int INVSEE_LOCKED_END = 44;
    /**
     * Shares its number with INVSEE_LOCKED_START, so it stays locked unless the held-aware
     * isLockedUiSlot sees a valid held slot.
     */
    public static final int MAIN_HAND_GUI_SLOT = 41;
    /**
     * Cells 0–35 of the inventory view: 27 storage cells followed by 9 hotbar cells.
     */
    public static final int STORAGE_GUI_CELLS = 36;
    public static final int ENDERCHEST_GUI_SIZE = 27;
    public static final int MAX_GUI_TITLE_LENGTH = 32;
    public static final int MAX_AUDIT_DETAIL_LENGTH = 512;

    private InspectionLayout() {
    }

    public enum InspectionType {
        INVSEE,
        ENDERCHEST
    }

    public enum InspectionMode {
        SELF,
        ONLINE,
        OFFLINE
    }

    /**
     * Null or blank material, or a non-positive amount, collapses to AIR, 0, no meta, so every
     * empty stack equals EMPTY; for example (" stone ", 3, true) becomes STONE, 3, true, while
     * ("stone", 0, true) becomes AIR, 0, false.
     */
    public record ItemSummary(String material, int amount, boolean hasMeta) {
        public ItemSummary {
            material = material == null || material.isBlank() ? "AIR" : material.trim().toUpperCase(Locale.ROOT);
            if (amount <= 0 || "AIR".equals(material)) {
                material = "AIR";
                amount = 0;
                hasMeta = false;
            }
        }

        public static final ItemSummary EMPTY = new ItemSummary("AIR", 0, false);

        public boolean isEmpty() {
            return amount <= 0 || "AIR".equals(material);
        }

        /**
         * Entry text for audit deltas, e.g. 16 diamonds with meta gives "16xDIAMOND*".
         */
        public String compact() {
            if (isEmpty()) {
                return "EMPTY";
            }
            return amount + "x" + material + (hasMeta ? "*" : "");
        }
    }

    /**
     * Null sides become EMPTY, so formatAuditDetail can call compact() on both without checks.
     */
    public record SlotDelta(int playerSlot, ItemSummary before, ItemSummary after) {
        public SlotDelta {
            before = before == null ? ItemSummary.EMPTY : before;
            after = after == null ? ItemSummary.EMPTY : after;
        }
    }

    public static int guiSize(InspectionType type) {
        Objects.requireNonNull(type, "type");
        return type == InspectionType.INVSEE ? INVSEE_GUI_SIZE : ENDERCHEST_GUI_SIZE;
    }

    /**
     * Differs from guiSize only for INVSEE, where 41 of the 45 cells hold player slots.
     */
    public static int slotCount(InspectionType type) {
        Objects.requireNonNull(type, "type");
        return type == InspectionType.INVSEE ? INVSEE_PLAYER_SLOT_COUNT : ENDERCHEST_GUI_SIZE;
    }

    /**
     * Ignores the held slot, so cell 41 always counts as locked here.
     */
    public static boolean isLockedUiSlot(InspectionType type, int guiSlot) {
        Objects.requireNonNull(type, "type");
        return type == InspectionType.INVSEE && guiSlot >= INVSEE_LOCKED_START && guiSlot <= INVSEE_LOCKED_END;
    }

    /**
     * Returns -1 for out-of-range or locked cells, including cell 41 even when it mirrors the main
     * hand. Examples: cell 0 gives 9, cell 26 gives 35, cell 27 gives 0, cell 35 gives 8 and cell
     * 36 gives 39 (helmet).
     */
    public static int toPlayerSlot(InspectionType type, int guiSlot) {
        Objects.requireNonNull(type, "type");
        if (guiSlot < 0 || guiSlot >= guiSize(type) || isLockedUiSlot(type, guiSlot)) {
            return -1;
        }
        if (type == InspectionType.ENDERCHEST) {
            return guiSlot;
        }
        if (guiSlot < 27) {
            return guiSlot + 9;
        }
        if (guiSlot < 36) {
            return guiSlot - 27;
        }
        // Armour is reversed so the helmet shows first; cell 40 is the offhand in both numberings.
        return switch (guiSlot) {
            case 36 -> 39;
            case 37 -> 38;
            case 38 -> 37;
            case 39 -> 36;
            case 40 -> 40;
            default -> -1;
        };
    }

    /**
     * Inverse of toPlayerSlot for slots 0–40: player 0 gives 27, 9 gives 0 and 36 gives 39, so
     * toPlayerSlot(toGuiSlot(s)) returns s.
     */
    public static int toGuiSlot(InspectionType type, int playerSlot) {
        Objects.requireNonNull(type, "type");
        if (playerSlot < 0 || playerSlot >= slotCount(type)) {
            return -1;
        }
        if (type == InspectionType.ENDERCHEST) {
            return playerSlot;
        }
        if (playerSlot <= 8) {
            return playerSlot + 27;
        }
        if (playerSlot <= 35) {
            return playerSlot - 9;
        }
        return switch (playerSlot) {
            case 36 -> 39;
            case 37 -> 38;
            case 38 -> 37;
            case 39 -> 36;
            case 40 -> 40;
            default -> -1;
        };
    }

    /**
     * With held 3, player slot 3 goes to cell 41 rather than 30; every other slot uses the plain
     * mapping.
     */
    public static int toGuiSlot(InspectionType type, int playerSlot, int held) {
        if (type == InspectionType.INVSEE && validHeld(held) && playerSlot == held) {
            return MAIN_HAND_GUI_SLOT;
        }
        return toGuiSlot(type, playerSlot);
    }

    /**
     * The usual cell of the held hotbar slot, e.g. held 3 gives 30; -1 if the view is not INVSEE
     * or held is outside 0–8.
     */
    public static int heldMarkerGuiSlot(InspectionType type, int held) {
        return type == InspectionType.INVSEE && validHeld(held) ? toGuiSlot(type, held) : -1;
    }

    /**
     * With held 3, cell 41 is unlocked and cell 30 is locked instead, so the held stack appears
     * only in cell 41. An invalid held value falls back to the plain rule.
     */
    public static boolean isLockedUiSlot(InspectionType type, int guiSlot, int held) {
        if (type == InspectionType.INVSEE && validHeld(held)) {
            if (guiSlot == MAIN_HAND_GUI_SLOT) {
                return false;
            }
            if (guiSlot == heldMarkerGuiSlot(type, held)) {
                return true;
            }
        }
        return isLockedUiSlot(type, guiSlot);
    }

    public static boolean validHeld(int held) {
        return held >= 0 && held <= 8;
    }

    /**
     * Labels used in audit entries; slots outside the known ranges come out as unknown[n], e.g. 41
     * gives "unknown[41]".
     */
    public static String slotLabel(InspectionType type, int playerSlot) {
        Objects.requireNonNull(type, "type");
        if (type == InspectionType.ENDERCHEST) {
            return playerSlot >= 0 && playerSlot < ENDERCHEST_GUI_SIZE ? "ec[" + playerSlot + "]" : "unknown[" + playerSlot + "]";
        }
        if (playerSlot >= 0 && playerSlot <= 8) {
            return "hotbar[" + playerSlot + "]";
        }
        if (playerSlot >= 9 && playerSlot <= 35) {
            return "inv[" + playerSlot + "]";
        }
        return switch (playerSlot) {
            case 36 -> "armor[boots]";
            case 37 -> "armor[leggings]";
            case 38 -> "armor[chestplate]";
            case 39 -> "armor[helmet]";
            case 40 -> "offhand";
            default -> "unknown[" + playerSlot + "]";
        };
    }

    /**
     * Drops control characters and DEL. Control characters that Java counts as whitespace become
     * one space, and repeated spaces collapse. The maxLen limit applies before the final trim, so
     * the result may be shorter. For example, "  a\tb  c\n" with maxLen 10 builds " a b c " and
     * returns "a b c". Null, empty input or a non-positive maxLen gives "".
     */
    public static String sanitizeToken(String raw, int maxLen) {
        if (raw == null || raw.isEmpty() || maxLen <= 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(Math.min(raw.length(), maxLen));
        boolean lastWasSpace = false;
        for (int i = 0; i < raw.length() && sb.length() < maxLen; i++) {
            char c = raw.charAt(i);
            if (c < 0x20 || c == 0x7f || c == '\n' || c == '\r' || c == '\t') {
                if (Character.isWhitespace(c) && !lastWasSpace && sb.length() > 0) {
                    sb.append(' ');
                    lastWasSpace = true;
                }
                continue;
            }
            boolean space = c == ' ';
            if (!space || !lastWasSpace) {
                sb.append(c);
            }
            lastWasSpace = space;
        }
        return sb.toString().trim();
    }

    /**
     * Builds text such as "type=INVSEE mode=ONLINE editable=true info=...
     * changes=hotbar[0]:EMPTY->1xSTONE" within 512 characters. The context is cleaned and cut to
     * 128 characters and left out if nothing remains.
     */
    public static String formatAuditDetail(InspectionType type, InspectionMode mode, boolean editable,
                                           String reasonOrContext, List<SlotDelta> deltas) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(mode, "mode");
        StringBuilder sb = new StringBuilder();
        sb.append("type=").append(type.name())
                .append(" mode=").append(mode.name())
                .append(" editable=").append(editable);
        String cleanContext = sanitizeToken(reasonOrContext, 128);
        if (!cleanContext.isEmpty()) {
            sb.append(" info=").append(cleanContext);
        }
        if (deltas != null && !deltas.isEmpty()) {
            List<String> parts = new ArrayList<>();
            int included = 0;
            String header = sb + " changes=";
            // Budget is what remains after the header; each entry costs its length plus one comma
            // after the first.
            int budget = MAX_AUDIT_DETAIL_LENGTH - header.length();
            for (SlotDelta delta : deltas) {
                String entry = slotLabel(type, delta.playerSlot()) + ":"
                        + delta.before().compact() + "->" + delta.after().compact();
                int needed = (included == 0 ? 0 : 1) + entry.length();
                // Stops once an entry would leave less than 20 characters of budget or exceed it.
                // The spare room is where the ",+Nmore" suffix is later placed.
                if (budget - needed < 20 && included < deltas.size() || needed > budget) {
                    break;
                }
                parts.add(entry);
                budget -= needed;
                included++;
            }
            sb.append(" changes=").append(String.join(",", parts));
            // E.g. 5 deltas with 3 included adds ",+2more", but only if it still fits within the
            // limit.
            int remaining = deltas.size() - included;
            if (remaining > 0) {
                String suffix = ",+" + remaining + "more";
                if (sb.length() + suffix.length() <= MAX_AUDIT_DETAIL_LENGTH) {
                    sb.append(suffix);
                }
            }
        }
        // Final cut to 512 characters as a backstop for the whole string.
        return sb.length() <= MAX_AUDIT_DETAIL_LENGTH
                ? sb.toString()
                : sb.substring(0, MAX_AUDIT_DETAIL_LENGTH);
    }

    /**
     * Tries longer forms first and returns the first within 32 characters. "Steve", INVSEE,
     * online, editable, no prefix gives "Inventory: Steve (Edit)" (23). A 16-character name with
     * ENDER CHEST, offline and read-only is 51 in full form and 42 in medium form, so the compact
     * "EC: <name> [Off] (RO)" (31) is used.
     */
    public static String formatGuiTitle(InspectionType type, InspectionMode mode, boolean editable,
                                        String targetName, String prefix) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(mode, "mode");
        // The prefix is used as given, with null treated as empty, and counts toward the
        // 32-character cap.
        String safePrefix = prefix == null ? "" : prefix;
        String safeTarget = sanitizeToken(targetName, 16);
        if (safeTarget.isEmpty()) {
            safeTarget = "Player";
        }

        String fullType = type == InspectionType.INVSEE ? "Inventory" : "Ender Chest";
        String shortType = type == InspectionType.INVSEE ? "Inv" : "EC";
        String fullOffline = mode == InspectionMode.OFFLINE ? " [Offline]" : "";
        String shortOffline = mode == InspectionMode.OFFLINE ? " [Off]" : "";
        String fullMode = editable ? " (Edit)" : " (Read-Only)";
        String shortMode = editable ? " (Edit)" : " (RO)";

        String full = safePrefix + fullType + ": " + safeTarget + fullOffline + fullMode;
        if (full.length() <= MAX_GUI_TITLE_LENGTH) {
            return full;
        }
        String med = safePrefix + shortType + ": " + safeTarget + fullOffline + fullMode;
        if (med.length() <= MAX_GUI_TITLE_LENGTH) {
            return med;
        }
        String compactPrefix = safePrefix + shortType + ": ";
        String compactSuffix = shortOffline + shortMode;
        String compact = compactPrefix + safeTarget + compactSuffix;
        if (compact.length() <= MAX_GUI_TITLE_LENGTH) {
            return compact;
        }
        // Name budget is at least one character. A long prefix can still push the result past 32,
        // and the final substring then cuts into the suffix.
        int nameBudget = Math.max(1, MAX_GUI_TITLE_LENGTH - compactPrefix.length() - compactSuffix.length());
        String trimmedTarget = safeTarget.length() > nameBudget ? safeTarget.substring(0, nameBudget) : safeTarget;
        String result = compactPrefix + trimmedTarget + compactSuffix;
        return result.length() <= MAX_GUI_TITLE_LENGTH ? result : result.substring(0, MAX_GUI_TITLE_LENGTH);
    }
}
