// Stand-in server part (not Paper API): a player profile held in memory. The stand-in has no profile service, so update() fills in no skin.
package standin;

import java.net.URL;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;
import org.jetbrains.annotations.Nullable;

public final class StandinPlayerProfile implements PlayerProfile {
    private final @Nullable UUID id;
    private final @Nullable String name;
    private Textures textures = new Textures();

    /** As Bukkit.createPlayerProfile: at least one of id and name. */
    public StandinPlayerProfile(@Nullable UUID id, @Nullable String name) {
        if (id == null && (name == null || name.isBlank())) {
            throw new IllegalArgumentException("a profile needs a unique id or a name");
        }
        if (name != null && name.length() > 16) throw new IllegalArgumentException("The name of the profile is longer than 16 characters");
        this.id = id;
        this.name = name;
    }

    @Override
    public @Nullable UUID getUniqueId() {
        return id;
    }

    @Override
    public @Nullable String getName() {
        return name;
    }

    @Override
    public PlayerTextures getTextures() {
        return textures;
    }

    /** No profile service here: the copy carries what this profile already knows. */
    @Override
    public CompletableFuture<PlayerProfile> update() {
        return CompletableFuture.completedFuture(clone());
    }

    @Override
    public StandinPlayerProfile clone() {
        StandinPlayerProfile copy = new StandinPlayerProfile(id, name);
        copy.textures.skin = textures.skin;
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinPlayerProfile other && Objects.equals(id, other.id) && Objects.equals(name, other.name)
                && Objects.equals(String.valueOf(textures.skin), String.valueOf(other.textures.skin));
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return "PlayerProfile{id=" + id + ", name=" + name + "}";
    }

    private static final class Textures implements PlayerTextures {
        private @Nullable URL skin;

        @Override
        public @Nullable URL getSkin() {
            return skin;
        }
    }
}
