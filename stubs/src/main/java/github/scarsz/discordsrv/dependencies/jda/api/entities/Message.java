// Stand-in for DiscordSRV's shaded JDA (github.scarsz.discordsrv.dependencies.jda.api.entities.Message): a message posted in a channel of the in-memory Discord.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

import github.scarsz.discordsrv.dependencies.jda.api.requests.RestAction;
import java.util.List;

public class Message {

    private final String id;
    private final TextChannel channel;
    private final User author;
    private final String content;
    private final List<MessageEmbed> embeds;
    private final boolean webhook;
    private final List<Role> mentionedRoles;

    public Message(String id, TextChannel channel, User author, String content, List<MessageEmbed> embeds,
                   boolean webhook, List<Role> mentionedRoles) {
        this.id = id;
        this.channel = channel;
        this.author = author;
        this.content = content;
        this.embeds = List.copyOf(embeds);
        this.webhook = webhook;
        this.mentionedRoles = List.copyOf(mentionedRoles);
    }

    public String getId() {
        return id;
    }

    public TextChannel getChannel() {
        return channel;
    }

    /** Null for a message the bot itself sent. */
    public User getAuthor() {
        return author;
    }

    public String getContentDisplay() {
        return content;
    }

    public List<MessageEmbed> getEmbeds() {
        return embeds;
    }

    public boolean isWebhookMessage() {
        return webhook;
    }

    public RestAction<Void> delete() {
        return new RestAction<>(() -> {
            // Deleting an unknown id fails with IllegalStateException here; JDA reports an
            // ErrorResponseException.
            if (!channel.remove(id)) {
                throw new IllegalStateException("Unknown Message");
            }
            return null;
        });
    }

    /** The kinds of mention a message may ping; Allium only ever allows none. */
    public enum MentionType {
    }
}
