/*
 * Counts entries of a JSON array that either lack "uuid" or name a UUID not in known. For example,
 * three entries with one known UUID give 2, and duplicates are counted each time. Gson throws for
 * non-array input or non-object entries, and UUID.fromString throws for malformed UUID text.
 */
package codes.castled.allium.moderation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Set;
import java.util.UUID;

final class NativeBanAudit {

    private NativeBanAudit() {
    }

    static int unknownCount(String json, Set<UUID> known) {
        int count = 0;
        for (JsonElement entry : JsonParser.parseString(json).getAsJsonArray()) {
            JsonObject object = entry.getAsJsonObject();
            if (!object.has("uuid") || !known.contains(UUID.fromString(object.get("uuid").getAsString()))) {
                count++;
            }
        }
        return count;
    }
}
