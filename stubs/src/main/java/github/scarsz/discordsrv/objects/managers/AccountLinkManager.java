// Stand-in for DiscordSRV (github.scarsz.discordsrv.objects.managers.AccountLinkManager): which Discord account each player linked, in memory.
package github.scarsz.discordsrv.objects.managers;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AccountLinkManager {

    private final Map<UUID, String> links = new ConcurrentHashMap<>();

    /** The linked Discord user id, or null. */
    public String getDiscordId(UUID uuid) {
        return links.get(uuid);
    }
}
