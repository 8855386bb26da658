package codes.castled.allium.tool.powertool;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.random.RandomGenerator;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Weighted permission grants.
 *
 * <p>A grant list is a plain param string such as {@code "allium.fly example.secret:5
 * stats.*"}. Each token is {@code <node>} or {@code <weight>:<node>}; an unweighted
 * node weighs 1. The node shape is permissive so dotted keys like
 * {@code example.secret} and wildcards like {@code command.biome.*} survive parsing.
 *
 * <p>Selection draws a single entry weighted across the nodes in the list that the
 * player does not already hold. {@code pick=all} grants every entry the player is
 * missing instead. Parsing and {@link #select} are pure.
 */
public final class PowerToolGrants {

	public static final String PARAM_PICK = "pick";
	public static final String PICK_RANDOM = "random";
	public static final String PICK_ALL = "all";

	public static final int MAX_WEIGHT = 1_000_000;

	/** One grantable entry from the list. */
	public record Choice(int weight, String node) {}

	/** Allowed shape of a permission node. */
	private static final Pattern NODE = Pattern.compile("^[a-z0-9][a-z0-9_.*-]{0,127}$");

	private PowerToolGrants() {}

	/**
	 * Parses a whitespace/comma separated grant list into its entries, first
	 * definition of a node winning. Tokens that do not parse are dropped here; use
	 * {@link #firstInvalid} to reject them up front.
	 */
	public static List<Choice> parse(@Nullable String value) {
		Map<String, Choice> choices = new LinkedHashMap<>();
		for (String token : tokens(value)) {
			Choice choice = choice(token);
			if (choice != null) {
				// putIfAbsent keeps the first weight, so "a 5:a" gives a weight of 1.
				choices.putIfAbsent(choice.node(), choice);
			}
		}
		return List.copyOf(choices.values());
	}

	/**
	 * The first token that is not a valid grant entry, or null when the whole list is
	 * parseable. A blank list counts as unparseable.
	 */
	public static @Nullable String firstInvalid(@Nullable String value) {
		List<String> tokens = tokens(value);
		if (tokens.isEmpty()) {
			// A blank or null list returns a non-null value so callers treat it as invalid; null
			// is reserved for a valid list.
			return value == null ? "" : value.trim();
		}
		for (String token : tokens) {
			if (choice(token) == null) {
				return token;
			}
		}
		return null;
	}

	/** True when {@code pick=all} asks for every missing entry instead of a draw. */
	public static boolean pickAll(Map<String, Object> params) {
		Object pick = params.get(PARAM_PICK);
		return pick != null && PICK_ALL.equalsIgnoreCase(String.valueOf(pick).trim());
	}

	/**
	 * Picks the nodes to grant from a parsed list.
	 *
	 * <p>Entries the player already holds are excluded first. With none missing the
	 * result is empty; otherwise a single entry is drawn proportionally to weight.
	 * When all is set every missing entry is returned and no roll happens.
	 *
	 * @param held   true when the player already has the node
	 * @param random the draw source
	 */
	public static List<Choice> select(
			List<Choice> choices,
			Predicate<String> held,
			boolean all,
			RandomGenerator random) {
		List<Choice> missing = new ArrayList<>();
		// Total fits a long: each weight is at most 1,000,000.
		long total = 0L;
		for (Choice choice : choices) {
			if (held.test(choice.node())) {
				continue;
			}
			missing.add(choice);
			total += choice.weight();
		}
		// With all set, every missing entry is returned in list order and no random draw is made.
		if (missing.isEmpty() || all) {
			return List.copyOf(missing);
		}
		// Draw in [0,total): with weights 1 and 3, rolls 0 pick the first and 1 to 3 the second.
		long roll = random.nextLong(total);
		for (Choice choice : missing) {
			roll -= choice.weight();
			if (roll < 0L) {
				return List.of(choice);
			}
		}
		// Reached only if weights sum inconsistently; it keeps the method from returning nothing.
		return List.of(missing.get(missing.size() - 1));
	}

	private static List<String> tokens(@Nullable String value) {
		List<String> tokens = new ArrayList<>();
		if (value == null) {
			return tokens;
		}
		// Commas and any whitespace both separate; leading separators yield an empty first token,
		// which is skipped.
		for (String token : value.trim().split("[\\s,]+")) {
			if (!token.isEmpty()) {
				tokens.add(token);
			}
		}
		return tokens;
	}

	private static @Nullable Choice choice(String token) {
		int weight = 1;
		String node = token;
		int colon = token.indexOf(':');
		// Only the first colon splits weight from node, so a node holding a colon fails the node
		// pattern.
		if (colon >= 0) {
			try {
				weight = Integer.parseInt(token.substring(0, colon).trim());
			} catch (NumberFormatException notWeighted) {
				// A non-numeric prefix before ':' makes the token invalid.
				return null;
			}
			node = token.substring(colon + 1);
		}
		// Nodes are lowercased before matching, so "Allium.Fly" is accepted as "allium.fly".
		node = node.trim().toLowerCase(Locale.ROOT);
		if (weight < 1 || weight > MAX_WEIGHT || !NODE.matcher(node).matches()) {
			return null;
		}
		return new Choice(weight, node);
	}
}
