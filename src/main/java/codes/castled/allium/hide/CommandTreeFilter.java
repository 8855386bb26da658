/*
 * Rewrites a Brigadier command graph on copies of its nodes, keeping only the top-level literals
 * the predicate accepts. Some kept roots are collapsed into a single server-suggested argument.
 * Only nodes still reachable from the root are kept, and they are renumbered densely. Child and
 * redirect indices are checked against the node list, and bad input throws
 * IllegalArgumentException.
 */
package codes.castled.allium.hide;

import com.github.retrooper.packetevents.protocol.chat.Node;
import com.github.retrooper.packetevents.protocol.chat.Parsers;
import com.github.retrooper.packetevents.resources.ResourceLocation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/** Removes hidden roots from Brigadier command metadata and drops nodes that are no longer reachable. */
public final class CommandTreeFilter {
    /**
     * The filtered node list together with the root node's new index.
     */
    public record Tree(List<Node> nodes, int root) {}

    private CommandTreeFilter() {}

    /**
     * {@code serverSuggestedRoots} names top-level roots whose arguments are left for the server to suggest.
     */
    public static Tree filter(
            final List<Node> source,
            final int root,
            final Predicate<String> visibleRoot,
            final Set<String> serverSuggestedRoots) {
        // Graphs over 100000 nodes, or with a root index outside the list, are refused up front.
        if (source == null || source.isEmpty() || source.size() > 100000 || root < 0 || root >= source.size()) {
            throw new IllegalArgumentException("invalid command graph");
        }
        ArrayList<Node> nodes = new ArrayList<>();
        for (Node node : source) {
            if (node == null) {
                throw new IllegalArgumentException("null command node");
            }
            // Nodes are copied along with their children and properties lists, so the setChildren
            // and setFlags calls below never touch the caller's nodes.
            nodes.add(copy(node));
        }

        Node rootNode = nodes.get(root);
        ArrayList<Integer> allowedTopLevel = new ArrayList<>();
        for (int child : rootNode.getChildren()) {
            if (child < 0 || child >= nodes.size()) {
                throw new IllegalArgumentException("invalid command child");
            }
            Node node = nodes.get(child);
            String name = node.getName().orElse("");
            // flags & 3 == 1: a literal node
            if ((node.getFlags() & 3) == 1
                    && !name.isEmpty()
                    && visibleRoot.test(name)) {
                allowedTopLevel.add(child);
                // Roots the server completes itself, or whose branch contains a redirect, are collapsed to a
                // single greedy "args" argument that asks the server for suggestions.
                if (serverSuggestedRoots.contains(HidePolicy.root(name))
                        || serverSuggestedRoots.contains(HidePolicy.plain(HidePolicy.root(name)))
                        || hasRedirect(nodes, child)) {
                    // The placeholder is appended after all existing nodes, so its index is the
                    // current list size and no earlier index moves.
                    int placeholder = nodes.size();
                    // 22: argument node, executable, with a suggestions type
                    nodes.add(new Node((byte) 22, new ArrayList<>(), 0, "args",
                            Parsers.BRIGADIER_STRING, List.of(2), new ResourceLocation("minecraft:ask_server")));
                    // This is the copied node itself, so the root keeps its name but loses its old
                    // children. Anything reached only through them drops out in the reachability
                    // pass below.
                    Node replacement = node;
                    replacement.setChildren(new ArrayList<>(List.of(placeholder)));
                    // clear the redirect flag
                    replacement.setFlags((byte) (replacement.getFlags() & ~8));
                    // With the redirect flag cleared, neither the traversal nor the remapping
                    // reads this redirect index any more.
                    replacement.setRedirectNodeIndex(0);
                }
            }
        }
        // Top-level children that failed the checks are removed here, and their subtrees vanish
        // unless another path reaches them.
        rootNode.setChildren(allowedTopLevel);

        // Breadth-first walk from the root over children and, for nodes with the redirect flag,
        // over the redirect target. The insertion-ordered set records each node once even when
        // there are cycles.
        LinkedHashSet<Integer> reachable = new LinkedHashSet<>();
        ArrayDeque<Integer> pending = new ArrayDeque<>();
        pending.add(root);
        while (!pending.isEmpty()) {
            int index = pending.remove();
            if (index < 0 || index >= nodes.size()) {
                throw new IllegalArgumentException("invalid command reference");
            }
            if (!reachable.add(index)) {
                continue;
            }
            Node node = nodes.get(index);
            pending.addAll(node.getChildren());
            if ((node.getFlags() & 8) != 0) {
                pending.add(node.getRedirectNodeIndex());
            }
        }

        // New indices follow discovery order, so the root becomes 0; e.g. reachable 5, 2, 9 map to
        // 0, 1, 2. Every child and redirect of a reachable node was itself visited, so the lookups
        // below always find an entry.
        Map<Integer, Integer> remap = new HashMap<>();
        for (int index : reachable) {
            remap.put(index, remap.size());
        }
        ArrayList<Node> result = new ArrayList<>();
        for (int index : reachable) {
            Node node = nodes.get(index);
            node.setChildren(node.getChildren().stream().map(remap::get).toList());
            if ((node.getFlags() & 8) != 0) {
                node.setRedirectNodeIndex(remap.get(node.getRedirectNodeIndex()));
            }
            result.add(node);
        }
        return new Tree(List.copyOf(result), remap.get(root));
    }

    /**
     * Searches the subtree under one top-level node for any node carrying the redirect flag,
     * following children only and not redirect targets.
     */
    private static boolean hasRedirect(List<Node> nodes, int root) {
        HashSet<Integer> seen = new HashSet<>();
        ArrayDeque<Integer> pending = new ArrayDeque<>();
        pending.add(root);
        while (!pending.isEmpty()) {
            int index = pending.remove();
            if (index < 0 || index >= nodes.size()) {
                throw new IllegalArgumentException("invalid command reference");
            }
            if (!seen.add(index)) {
                continue;
            }
            Node node = nodes.get(index);
            if ((node.getFlags() & 8) != 0) {
                return true;
            }
            pending.addAll(node.getChildren());
        }
        return false;
    }

    private static Node copy(Node node) {
        return new Node(node.getFlags(), new ArrayList<>(node.getChildren()), node.getRedirectNodeIndex(), node.getName().orElse(null),
                node.getParser().orElse(null), node.getProperties().map(ArrayList::new).orElse(null),
                node.getSuggestionsType().orElse(null));
    }
}
