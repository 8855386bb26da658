/*
 * Builds a pruned and renumbered copy of a Brigadier command graph held as a flat node list with a
 * root index. filter keeps only root children that are not in removed and whose normalised names
 * pass visible. It rewires the server-completion roots among them to one appended free-text
 * argument. copyReachable then walks the graph from the root, copying each reachable node once
 * into a compacted list and dropping removed indices from children and redirects. The returned
 * Result holds that list and the new root index.
 */
package codes.castled.allium.packetevents;

import codes.castled.allium.listeners.security.CommandPath;

import com.github.retrooper.packetevents.protocol.chat.Node;
import com.github.retrooper.packetevents.protocol.chat.Parsers;
import com.github.retrooper.packetevents.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

final class CommandTreeFilter {
    record Result(List<Node> nodes, int rootIndex) {}

    private CommandTreeFilter() {}

    static Result filter(
            List<Node> source,
            int rootIndex,
            Set<Integer> removed,
            Predicate<String> visible,
            Set<String> serverCompletionRoots
    ) {
        // The list is copied and the root is replaced by a copy before its children are set, so
        // the caller's list and root node are left unchanged.
        List<Node> nodes = new ArrayList<>(source);
        Node root = copy(nodes.get(rootIndex));
        nodes.set(rootIndex, root);

        List<Integer> allowedChildren = new ArrayList<>();
        // Only direct children of the root pass through visible; deeper nodes are pruned only
        // through removed.
        for (int child : root.getChildren()) {
            if (removed.contains(child)) {
                continue;
            }
            Node node = nodes.get(child);
            String name = CommandPath.normalize(node.getName().orElse(""));
            if (!visible.test(name)) {
                continue;
            }
            allowedChildren.add(child);
            // The namespace is stripped so that a bare name in serverCompletionRoots also covers
            // namespaced forms such as "plugin:name".
            String plainName = name.contains(":") ? name.substring(name.indexOf(':') + 1) : name;
            if (serverCompletionRoots.contains(name) || serverCompletionRoots.contains(plainName)) {
                node = copy(node);
                // Replace any redirect with a greedy string argument whose suggestions come from the server.
                node.setFlags((byte) (node.getFlags() & ~0x08));
                node.setRedirectNodeIndex(0);
                // nodes.size() is read before the add below, so this child index points at the
                // argument node appended next.
                node.setChildren(List.of(nodes.size()));
                nodes.set(child, node);
                nodes.add(new Node((byte) 22, List.of(), 0, "args",
                        Parsers.BRIGADIER_STRING, List.of(2), new ResourceLocation("minecraft:ask_server")));
            }
        }
        root.setChildren(allowedChildren);

        List<Node> compacted = new ArrayList<>();
        // The output starts empty and the root is copied first, so newRoot is always 0.
        int newRoot = copyReachable(rootIndex, nodes, removed, new HashMap<>(), compacted);
        return new Result(compacted, newRoot);
    }

    private static int copyReachable(
            int index,
            List<Node> source,
            Set<Integer> removed,
            Map<Integer, Integer> indices,
            List<Node> output
    ) {
        // Each old index is mapped before its children are visited, so a redirect back to an
        // ancestor returns the mapped index instead of recursing forever. A node shared by several
        // parents is also emitted only once.
        Integer existing = indices.get(index);
        if (existing != null) {
            return existing;
        }
        Node node = copy(source.get(index));
        int newIndex = output.size();
        indices.put(index, newIndex);
        output.add(node);

        List<Integer> children = new ArrayList<>();
        for (int child : node.getChildren()) {
            if (!removed.contains(child)) {
                children.add(copyReachable(child, source, removed, indices, output));
            }
        }
        node.setChildren(children);

        if ((node.getFlags() & 0x08) != 0) {
            int redirect = node.getRedirectNodeIndex();
            // A redirect into a removed node is dropped by clearing its flag instead of leaving an
            // index that no longer exists.
            if (removed.contains(redirect)) {
                node.setFlags((byte) (node.getFlags() & ~0x08));
                node.setRedirectNodeIndex(0);
            } else {
                node.setRedirectNodeIndex(copyReachable(redirect, source, removed, indices, output));
            }
        }
        return newIndex;
    }

    /**
     * Callers change flags, children and redirects only on these copies, so nodes in the source
     * list keep their original values.
     */
    private static Node copy(Node node) {
        return new Node(
                node.getFlags(),
                node.getChildren(),
                node.getRedirectNodeIndex(),
                node.getName().orElse(null),
                node.getParser().orElse(null),
                node.getProperties().orElse(null),
                node.getSuggestionsType().orElse(null)
        );
    }
}
