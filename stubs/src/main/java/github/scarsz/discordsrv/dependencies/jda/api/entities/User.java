// Stand-in for DiscordSRV's shaded JDA (github.scarsz.discordsrv.dependencies.jda.api.entities.User): a Discord account.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

/**
 * The avatar URL is always a default one, picked by the id modulo 5, never the user's own avatar,
 * which JDA returns when one is set.
 */
public class User {

    private final String id;
    private final String name;
    private final boolean bot;

    public User(String id, String name, boolean bot) {
        this.id = id;
        this.name = name;
        this.bot = bot;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isBot() {
        return bot;
    }

    public String getEffectiveAvatarUrl() {
        return "https://cdn.discordapp.com/embed/avatars/" + (Long.parseLong(id) % 5) + ".png";
    }
}
