// Stand-in for DiscordSRV's shaded JDA (github.scarsz.discordsrv.dependencies.jda.api.entities.Role): a guild role.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

public class Role {

    private final String id;
    private final String name;

    public Role(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
