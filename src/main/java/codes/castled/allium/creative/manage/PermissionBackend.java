package codes.castled.allium.creative.manage;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Reads and writes the creative flags for a holder.
 */
public interface PermissionBackend {

    /** Human label. */
    String name();

    /** May this backend write? */
    boolean canWrite();

    /** Can unset-but-inherited be told apart from unset entirely? */
    boolean knowsSetNodes();

    /** The known groups. */
    List<String> groups();

    /** The group's canonical name, or null. */
    String group(String name);

    /** Resolve every managed flag for the holder in ONE read. */
    CompletableFuture<Map<CreativeFlag, FlagValue>> read(CreativeHolder holder);

    /**
     * Set or unset one flag on the holder.
     *
     * @return a future that completes when the change is done
     */
    default CompletableFuture<Void> write(CreativeHolder holder, CreativeFlag flag, boolean give, Actor actor) {
        // A flag write is a node write on the flag's node, so backends implement only writeNode.
        return writeNode(holder, flag.node(), give, actor);
    }

    /**
     * Set or unset one node on the holder.
     *
     * @return a future that completes when the change is done
     */
    CompletableFuture<Void> writeNode(CreativeHolder holder, String node,
                                      boolean give, Actor actor);

    /** Does the holder have this node? Null when the backend cannot tell. */
    default Boolean holds(CreativeHolder holder, String node) {
        // Null means unknown and must not be read as false; backends that can tell override this.
        return null;
    }

    /** The attribution a write is recorded under. */
    record Actor(UUID uuid, String name) {
    }
}
