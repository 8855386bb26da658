// Stand-in for GriefPrevention (me.ryanhamshire.GriefPrevention.DataStore): the claims, held in memory.
package me.ryanhamshire.GriefPrevention;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import org.bukkit.Location;

public class DataStore {

    private final List<Claim> claims = new CopyOnWriteArrayList<>();
    private final AtomicLong nextClaimId = new AtomicLong(1);

    /** The claim containing the location, or null; the cached claim is checked first. */
    public Claim getClaimAt(Location location, boolean ignoreHeight, Claim cachedClaim) {
        if (cachedClaim != null && claims.contains(cachedClaim) && cachedClaim.contains(location, ignoreHeight)) {
            return cachedClaim;
        }
        for (Claim claim : claims) {
            if (claim.contains(location, ignoreHeight)) {
                return claim;
            }
        }
        return null;
    }

    public void addClaim(Claim claim) {
        if (claim.id == null) {
            claim.id = nextClaimId.getAndIncrement();
        }
        claims.add(claim);
    }
}
