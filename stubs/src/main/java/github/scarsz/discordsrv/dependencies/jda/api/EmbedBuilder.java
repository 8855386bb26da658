// Stand-in for DiscordSRV's shaded JDA (github.scarsz.discordsrv.dependencies.jda.api.EmbedBuilder): composes a MessageEmbed.
package github.scarsz.discordsrv.dependencies.jda.api;

import github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.List;

public class EmbedBuilder {

    private String title;
    private String description;
    private int color = 0x1FFFFFFF;
    private OffsetDateTime timestamp;
    private final List<MessageEmbed.Field> fields = new ArrayList<>();
    private String footer;

    public EmbedBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public EmbedBuilder setDescription(CharSequence description) {
        this.description = description == null ? null : description.toString();
        return this;
    }

    public EmbedBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    /**
     * Always converts to UTC and throws DateTimeException for a LocalDateTime; JDA keeps an
     * OffsetDateTime's offset and reads a LocalDateTime as UTC.
     */
    public EmbedBuilder setTimestamp(TemporalAccessor temporal) {
        this.timestamp = temporal == null ? null : OffsetDateTime.ofInstant(Instant.from(temporal), ZoneOffset.UTC);
        return this;
    }

    public EmbedBuilder addField(String name, String value, boolean inline) {
        fields.add(new MessageEmbed.Field(name, value, inline));
        return this;
    }

    public EmbedBuilder setFooter(String text) {
        this.footer = text;
        return this;
    }

    public MessageEmbed build() {
        return new MessageEmbed(title, description, color, timestamp, fields, footer);
    }
}
