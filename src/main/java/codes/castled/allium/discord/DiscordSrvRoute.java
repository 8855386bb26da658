package codes.castled.allium.discord;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.dependencies.jda.api.EmbedBuilder;
import github.scarsz.discordsrv.dependencies.jda.api.JDA;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Role;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.dependencies.jda.api.requests.restaction.MessageAction;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps the DiscordSRV API in one class, so the plugin still loads on a server that does not
 * have DiscordSRV.
 */
final class DiscordSrvRoute {

    /**
     * Posts to {@code channel} through DiscordSRV. Returns false when DiscordSRV is not running,
     * the channel is unknown or the API is unavailable, so the caller can fall back to a webhook.
     * {@code failed} receives why a send did not reach Discord.
     */
    boolean send(String channel, StaffPost post, @Nullable String footer,
                 List<String> roleIds, Consumer<String> failed) {
        try {
            DiscordSRV srv = DiscordSRV.getPlugin();
            JDA jda = srv == null ? null : srv.getJda();
            // No JDA means DiscordSRV has not connected yet, so the caller should use the webhook.
            if (jda == null) return false;
            // A snowflake ID names a Discord channel directly; anything else is a DiscordSRV game channel name.
            TextChannel destination = StaffPost.isRoleId(channel)
                    ? jda.getTextChannelById(channel)
                    : srv.getDestinationTextChannelForGameChannelName(channel);
            // An unknown channel returns false rather than failing, letting the webhook take the
            // post.
            if (destination == null) return false;

            EmbedBuilder embed = new EmbedBuilder().setTitle(post.title())
                    .setColor(post.color()).setTimestamp(post.timestamp());
            if (post.description() != null) embed.setDescription(post.description());
            for (StaffPost.Field field : post.fields())
                embed.addField(field.name(), field.value(), field.inline());
            // 2048 characters is the embed footer limit that cut enforces.
            if (footer != null && !footer.isBlank()) embed.setFooter(StaffPost.cut(footer, 2048));

            MessageAction action = destination.sendMessageEmbeds(embed.build())
                    .allowedMentions(EnumSet.noneOf(Message.MentionType.class));
            List<Role> roles = new ArrayList<>();
            for (String id : roleIds) {
                Role role = jda.getRoleById(id);
                if (role != null) roles.add(role);
            }
            if (!roles.isEmpty()) {
                // The content lists every configured ID, but only the roles JDA could resolve are
                // allowed to ping.
                action = action.content(StaffPost.mentions(roleIds)).mention(roles);
            }
            // The send completes asynchronously; true means queued, not delivered, and later
            // failures only reach failed.
            action.queue(sent -> { }, error -> failed.accept(String.valueOf(error.getMessage())));
            return true;
        } catch (RuntimeException | LinkageError unavailable) {
            // A missing or incompatible API loses only this send; the caller can still use the webhook.
            failed.accept(String.valueOf(unavailable.getMessage()));
            return false;
        }
    }
}
