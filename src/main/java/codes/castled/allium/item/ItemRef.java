package codes.castled.allium.item;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * The immutable identity of one item: its appearance (a provider key), an optional behaviour
 * token, the amount and the Allium state it carries. {@link ItemService#identify} reads one from a
 * stack and {@link ItemService#create} builds a stack from one; {@code api.ItemIdentity} is its
 * public mirror.
 *
 * <p>A class rather than a record because the behaviour is passed in as a nullable string but read
 * back as an {@link Optional}. Equality covers every field, so two refs to the same tool state
 * compare equal.
 */
public final class ItemRef {

    /** The schema version a ref gets when none is given. */
    public static final int CURRENT_SCHEMA_VERSION = 1;

    /**
     * Stored as given, with no range check; CURRENT_SCHEMA_VERSION is only the default of the
     * shorter constructor.
     */
    private final int schemaVersion;
    private final ProviderKey appearance;
    private final @Nullable String behaviorId;
    private final int amount;
    private final Map<String, String> state;

    public ItemRef(ProviderKey appearance, @Nullable String behaviorId, int amount, Map<String, String> state) {
        this(CURRENT_SCHEMA_VERSION, appearance, behaviorId, amount, state);
    }

    public ItemRef(int schemaVersion, ProviderKey appearance, @Nullable String behaviorId, int amount,
                   Map<String, String> state) {
        this.schemaVersion = schemaVersion;
        this.appearance = Objects.requireNonNull(appearance, "appearance");
        // Behaviour ids are compared after normalizing everywhere else, so the ref holds the
        // normalized form; a blank id means no behaviour.
        this.behaviorId = normalizeBehaviorId(behaviorId);
        // The amount is not checked, so a zero or negative count is kept and takes part in equals.
        this.amount = amount;
        // Insertion order is kept so state written back to an item keeps its order; a copy
        // keeps later changes to the caller's map out.
        this.state = state == null || state.isEmpty()
                ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(state));
    }

    /**
     * Trims and lower-cases a behaviour id; null or blank gives null.
     */
    public static @Nullable String normalizeBehaviorId(@Nullable String behaviorId) {
        if (behaviorId == null) {
            return null;
        }
        String trimmed = behaviorId.trim();
        // Locale.ROOT keeps the result the same whatever the server's default locale is; " Axe "
        // gives "axe".
        return trimmed.isEmpty() ? null : trimmed.toLowerCase(Locale.ROOT);
    }

    public int schemaVersion() {
        return schemaVersion;
    }

    public ProviderKey appearance() {
        return appearance;
    }

    public Optional<String> behaviorId() {
        return Optional.ofNullable(behaviorId);
    }

    public int amount() {
        return amount;
    }

    /** The state entries, unmodifiable. */
    public Map<String, String> stateData() {
        return state;
    }

    public ItemRef withAmount(int amount) {
        return new ItemRef(schemaVersion, appearance, behaviorId, amount, state);
    }

    /**
     * Goes through the constructor, so the new id is normalized too, and a blank id clears the
     * behaviour.
     */
    public ItemRef withBehaviorId(@Nullable String behaviorId) {
        return new ItemRef(schemaVersion, appearance, behaviorId, amount, state);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Map equality ignores entry order, so refs whose state holds the same entries in another
        // order are equal.
        return other instanceof ItemRef ref
                && schemaVersion == ref.schemaVersion
                && amount == ref.amount
                && appearance.equals(ref.appearance)
                && Objects.equals(behaviorId, ref.behaviorId)
                && state.equals(ref.state);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals; the state map's hash does not depend on order either.
        return Objects.hash(schemaVersion, appearance, behaviorId, amount, state);
    }

    @Override
    public String toString() {
        return "ItemRef[" + appearance + (behaviorId == null ? "" : " behavior=" + behaviorId)
                + " x" + amount + (state.isEmpty() ? "" : " state=" + state)
                + " v" + schemaVersion + "]";
    }
}
