// Stand-in for DiscordSRV's shaded JDA (github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed): a built embed.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

import java.time.OffsetDateTime;
import java.util.List;

/**
 * Keeps the color, timestamp and footer but has no getters for them, unlike JDA, whose
 * MessageEmbed exposes all three.
 */
public class MessageEmbed {

    private final String title;
    private final String description;
    private final int color;
    private final OffsetDateTime timestamp;
    private final List<Field> fields;
    private final String footer;

    public MessageEmbed(String title, String description, int color, OffsetDateTime timestamp, List<Field> fields,
                        String footer) {
        this.title = title;
        this.description = description;
        this.color = color;
        this.timestamp = timestamp;
        this.fields = List.copyOf(fields);
        this.footer = footer;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<Field> getFields() {
        return fields;
    }

    public record Field(String getName, String getValue, boolean isInline) {
    }
}
