package codes.castled.allium.discord;

import codes.castled.allium.pack.Json;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * One post on a staff feed, described once and rendered twice: as a Discord embed through the
 * bot account (DiscordSRV's sender) and as a webhook JSON body. Defaults and field caps live
 * here so a long ban reason can never make Discord reject the whole post.
 */
public record StaffPost(String title, int color, List<Field> fields,
                        @Nullable String description, Instant timestamp) {

    public record Field(String name, String value, boolean inline) {}

    /**
     * Discord's embed length limits; cut keeps text within them so one long value cannot reject
     * the post.
     */
    public static final int TITLE_LIMIT = 256;
    public static final int FIELD_NAME_LIMIT = 256;
    public static final int FIELD_VALUE_LIMIT = 1024;
    public static final int DESCRIPTION_LIMIT = 4096;

    public StaffPost {
        title = cut(title, TITLE_LIMIT);
        List<Field> kept = new ArrayList<>();
        for (Field field : fields) {
            // Blank fields are dropped, since Discord rejects an empty field value; a missing
            // reason leaves no Reason field.
            if (field.value() == null || field.value().isBlank()) continue;
            kept.add(new Field(cut(field.name(), FIELD_NAME_LIMIT),
                    cut(field.value(), FIELD_VALUE_LIMIT), field.inline()));
        }
        fields = List.copyOf(kept);
        // A blank description is stored as null so neither renderer emits it.
        description = description == null || description.isBlank()
                ? null : cut(description, DESCRIPTION_LIMIT);
    }

    /** A Discord role snowflake ID. */
    private static final Pattern ROLE_ID =
            Pattern.compile("[0-9]{15,22}");

    /** Renders role IDs as Discord role mentions; entries that are not role IDs are skipped. */
    public static String mentions(List<String> roleIds) {
        StringBuilder out = new StringBuilder();
        for (String id : roleIds) {
            if (!ROLE_ID.matcher(id).matches()) continue;
            if (out.length() > 0) out.append(' ');
            out.append("<@&").append(id).append('>');
        }
        return out.toString();
    }

    /** True for a Discord role snowflake, which is what a {@code mentions} entry has to be. */
    public static boolean isRoleId(String id) {
        return id != null && ROLE_ID.matcher(id).matches();
    }

    /**
     * The webhook body.
     *
     * @param footer shown at the bottom of the embed, or null to omit it.
     */
    public String webhookPayload(String username, @Nullable String avatarUrl,
                                 @Nullable String footer, List<String> roleIds) {
        Map<String, Object> embed = new LinkedHashMap<>();
        embed.put("title", title);
        // Only the low 24 bits are an RGB color, which is all Discord accepts.
        embed.put("color", color & 0xFFFFFF);
        if (description != null) embed.put("description", description);
        List<Map<String, Object>> rendered = new ArrayList<>();
        for (Field field : fields) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", field.name());
            entry.put("value", field.value());
            entry.put("inline", field.inline());
            rendered.add(entry);
        }
        if (!rendered.isEmpty()) embed.put("fields", rendered);
        if (footer != null && !footer.isBlank()) embed.put("footer", Map.of("text", StaffPost.cut(footer, 2048)));
        embed.put("timestamp", timestamp.toString());

        Map<String, Object> body = new LinkedHashMap<>();
        // 80 characters is Discord's webhook username limit.
        body.put("username", cut(username == null || username.isBlank() ? "Allium" : username, 80));
        if (avatarUrl != null && !avatarUrl.isBlank()) body.put("avatar_url", avatarUrl);
        List<String> roles = roleIds.stream().filter(StaffPost::isRoleId).toList();
        String content = mentions(roles);
        if (!content.isEmpty()) body.put("content", content);
        body.put("embeds", List.of(embed));
        // Empty parse list: @everyone, @here and user pings never wake anyone. Only the configured
        // roles may ever be pinged.
        Map<String, Object> allowed = new LinkedHashMap<>();
        allowed.put("parse", List.of());
        // Only validated role IDs appear both in the content and in the roles whitelist.
        allowed.put("roles", roles);
        body.put("allowed_mentions", allowed);
        return Json.write(body);
    }

    static String cut(String text, int limit) {
        if (text == null) return "";
        // One character is given up for the ellipsis, so the result is exactly limit long; e.g.
        // limit 5 on "abcdefg" gives "abcd…".
        return text.length() <= limit ? text : text.substring(0, limit - 1) + "\u2026";
    }
}
