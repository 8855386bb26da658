// Stand-in for DiscordSRV's shaded org.json (github.scarsz.discordsrv.dependencies.json.JSONObject): a JSON object, kept as a Gson tree.
package github.scarsz.discordsrv.dependencies.json;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.Collection;

/**
 * Putting a null value stores a JSON null, where org.json removes the key; optString gives the
 * default for a nested object or array, where org.json returns its text.
 */
public class JSONObject {

    private static final Gson GSON = new Gson();

    private final JsonObject tree;

    public JSONObject() {
        this.tree = new JsonObject();
    }

    public JSONObject(String source) {
        this.tree = JsonParser.parseString(source).getAsJsonObject();
    }

    public JSONObject put(String key, Object value) {
        tree.add(key, element(value));
        return this;
    }

    /** The value as a string, or the default when the key is absent or holds no plain value. */
    public String optString(String key, String defaultValue) {
        JsonElement value = tree.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : defaultValue;
    }

    @Override
    public String toString() {
        return GSON.toJson(tree);
    }

    private static JsonElement element(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof JSONObject object) {
            return object.tree;
        }
        if (value instanceof Collection<?> collection) {
            JsonArray array = new JsonArray();
            for (Object item : collection) {
                array.add(element(item));
            }
            return array;
        }
        if (value instanceof Number number) {
            return new JsonPrimitive(number);
        }
        if (value instanceof Boolean bool) {
            return new JsonPrimitive(bool);
        }
        return new JsonPrimitive(String.valueOf(value));
    }
}
