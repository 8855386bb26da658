// Stand-in for the GPExpansion plug-in (claim bans over GriefPrevention's claims), absent unless installed: no API of it is served, so this holds the bans in memory behind the two calls GpExpansionClaims makes by reflection.
package standin;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.plugin.java.JavaPlugin;

public class GpExpansionStandin extends JavaPlugin {

    /** Claim id to the players banned from it. */
    private final Map<String, Set<UUID>> bans = new ConcurrentHashMap<>();

    public boolean isBanned(String claimId, UUID player) {
        return bans.getOrDefault(claimId, Set.of()).contains(player);
    }

    /** Records the ban; false when the player was already banned from that claim. */
    public boolean ban(String claimId, UUID player, UUID banner) {
        return bans.computeIfAbsent(claimId, id -> ConcurrentHashMap.newKeySet()).add(player);
    }
}
