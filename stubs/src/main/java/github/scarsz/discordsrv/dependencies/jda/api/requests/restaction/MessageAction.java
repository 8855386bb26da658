// Stand-in for DiscordSRV's shaded JDA (github.scarsz.discordsrv.dependencies.jda.api.requests.restaction.MessageAction): a message being composed; queueing posts it to its channel.
package github.scarsz.discordsrv.dependencies.jda.api.requests.restaction;

import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;
import github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Role;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;

/**
 * Queueing posts the message at once on the calling thread, unlike JDA, which sends the request
 * asynchronously; the allowed mention types are kept but never affect the post, and null content
 * is posted as an empty string.
 */
public class MessageAction {

    private final TextChannel channel;
    private String content;
    private final List<MessageEmbed> embeds;
    private final EnumSet<Message.MentionType> allowedMentions = EnumSet.noneOf(Message.MentionType.class);
    private final List<Role> mentionedRoles = new ArrayList<>();

    public MessageAction(TextChannel channel, String content, List<MessageEmbed> embeds) {
        this.channel = channel;
        this.content = content;
        this.embeds = List.copyOf(embeds);
    }

    public MessageAction allowedMentions(Collection<Message.MentionType> types) {
        allowedMentions.clear();
        allowedMentions.addAll(types);
        return this;
    }

    public MessageAction content(String content) {
        this.content = content;
        return this;
    }

    /** Roles this message may ping even where the allowed mention types exclude roles. */
    public MessageAction mention(Collection<? extends Role> roles) {
        mentionedRoles.addAll(roles);
        return this;
    }

    public void queue(Consumer<? super Message> success, Consumer<? super Throwable> failure) {
        Message sent;
        try {
            sent = channel.post(null, content == null ? "" : content, embeds, false, List.copyOf(mentionedRoles));
        } catch (RuntimeException e) {
            if (failure != null) {
                failure.accept(e);
            }
            return;
        }
        if (success != null) {
            success.accept(sent);
        }
    }
}
