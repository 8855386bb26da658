// Stand-in for DiscordSRV's shaded JDA (github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel): a text channel of the in-memory Discord, keeping the messages posted in it.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

import github.scarsz.discordsrv.dependencies.jda.api.JDA;
import github.scarsz.discordsrv.dependencies.jda.api.requests.restaction.MessageAction;
import java.util.ArrayList;
import java.util.List;

public class TextChannel {

    private final JDA jda;
    private final String id;
    private final String name;
    private final List<Message> messages = new ArrayList<>();

    public TextChannel(JDA jda, String id, String name) {
        this.jda = jda;
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public MessageAction sendMessage(CharSequence text) {
        // No check on the text here, unlike JDA, which throws for empty text or more than 2000
        // characters.
        return new MessageAction(this, text.toString(), List.of());
    }

    public MessageAction sendMessageEmbeds(MessageEmbed embed, MessageEmbed... more) {
        List<MessageEmbed> embeds = new ArrayList<>();
        embeds.add(embed);
        embeds.addAll(List.of(more));
        return new MessageAction(this, null, embeds);
    }

    /** The messages in the channel, oldest first. */
    public synchronized List<Message> getMessages() {
        return List.copyOf(messages);
    }

    /** Stores a new message (author null for the bot) and returns it. */
    public Message post(User author, String content, List<MessageEmbed> embeds, boolean webhook) {
        return post(author, content, embeds, webhook, List.of());
    }

    public Message post(User author, String content, List<MessageEmbed> embeds, boolean webhook, List<Role> mentions) {
        Message message = new Message(jda.nextId(), this, author, content, embeds, webhook, mentions);
        synchronized (this) {
            messages.add(message);
        }
        return message;
    }

    /** Deletes a message and tells the JDA listeners; false when no such message is here. */
    public boolean remove(String messageId) {
        boolean removed;
        synchronized (this) {
            removed = messages.removeIf(message -> message.getId().equals(messageId));
        }
        if (removed) {
            jda.messageDeleted(this, messageId);
        }
        return removed;
    }

    /** The URL of this channel's webhook on the in-memory Discord. */
    public String webhookUrl() {
        return JDA.WEBHOOK_BASE + id + "/token";
    }
}
