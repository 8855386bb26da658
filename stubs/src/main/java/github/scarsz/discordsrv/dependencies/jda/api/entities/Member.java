// Stand-in for DiscordSRV's shaded JDA (github.scarsz.discordsrv.dependencies.jda.api.entities.Member): a user as a member of the guild, with a nickname.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

public class Member {

    private final User user;
    private final String nickname;

    public Member(User user, String nickname) {
        this.user = user;
        this.nickname = nickname;
    }

    public String getEffectiveName() {
        return nickname == null ? user.getName() : nickname;
    }
}
