package codes.castled.allium.travel;

import codes.castled.allium.teleport.SavedLocation;

import java.util.Objects;

/** A named persisted destination together with its positive revision number. */
public record StoredDestination(String name, SavedLocation location, long revision) {

    public StoredDestination {
        // Normalization throws for invalid names, so every instance holds a lowercase valid name.
        name = TravelNames.normalize(name);
        Objects.requireNonNull(location, "location");
        // Revisions start at 1; 0 and negatives are rejected.
        if (revision < 1) throw new IllegalArgumentException("revision must be positive");
    }
}
