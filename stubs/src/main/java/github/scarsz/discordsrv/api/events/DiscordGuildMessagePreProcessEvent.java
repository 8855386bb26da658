// Stand-in for DiscordSRV (github.scarsz.discordsrv.api.events.DiscordGuildMessagePreProcessEvent): a Discord message DiscordSRV is about to relay into the game; cancelling stops the relay.
package github.scarsz.discordsrv.api.events;

import github.scarsz.discordsrv.dependencies.jda.api.entities.Member;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;

public class DiscordGuildMessagePreProcessEvent {

    private final TextChannel channel;
    private final User author;
    private final Member member;
    private final Message message;
    private boolean cancelled;

    public DiscordGuildMessagePreProcessEvent(TextChannel channel, User author, Member member, Message message) {
        this.channel = channel;
        this.author = author;
        this.member = member;
        this.message = message;
    }

    public TextChannel getChannel() {
        return channel;
    }

    public User getAuthor() {
        return author;
    }

    /** Null when the author is not a member of the guild (a webhook). */
    public Member getMember() {
        return member;
    }

    public Message getMessage() {
        return message;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
