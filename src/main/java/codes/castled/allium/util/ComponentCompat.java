package codes.castled.allium.util;

import java.lang.reflect.Method;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentBuilder;
import net.kyori.adventure.text.JoinConfiguration;

/**
 * Adventure-text helpers for joining and wrapping components.
 *
 * <p>{@link #join} concatenates components directly. {@link #wrap} combines a list of children into one component, using a
 * reflectively invoked builder {@code build()} for a single child.
 */
public final class ComponentCompat {

	private ComponentCompat() {}

	private static final JoinConfiguration NO_SEPARATOR = JoinConfiguration.noSeparators();
	/** Resolved once; null when {@code ComponentBuilder.build()} can't be looked up. */
	private static final Method COMPONENT_BUILDER_BUILD = componentBuilderBuild();

	private static Method componentBuilderBuild() {
		try {
			// Both failure kinds are caught so class initialization never fails on a missing
			// method.
			return ComponentBuilder.class.getMethod("build");
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return null;
		}
	}

	/** Concatenates two components with no separator, preserving each one's own formatting. */
	public static Component join(Component first, Component second) {
		return Component.join(NO_SEPARATOR, first, second);
	}

	/** Concatenates components (each kept as a unit) with no separator, preserving each one's own formatting. */
	public static Component join(List<? extends Component> parts) {
		return Component.join(NO_SEPARATOR, parts);
	}

	/** Concatenates components (each kept as a unit) joined by {@code separator}, preserving each one's own formatting. */
	public static Component join(JoinConfiguration separator, List<? extends Component> parts) {
		return Component.join(separator, parts);
	}

	/**
	 * Combines children into one component: empty for no children, joined with no separator for several, and wrapped in a
	 * built parent for a single child, falling back to the child itself if the builder can't be driven.
	 */
	public static Component wrap(List<? extends Component> children) {
		if (children.isEmpty()) {
			return Component.empty();
		}
		// Several children are joined flat rather than nested under a built parent.
		if (children.size() > 1) {
			return Component.join(NO_SEPARATOR, children);
		}
		return buildParent(children.get(0));
	}

	private static Component buildParent(Component only) {
		// The lookup result is cached once per class load, so a missing build method costs one
		// failed lookup rather than one per call.
		Method build = COMPONENT_BUILDER_BUILD;
		if (build == null) {
			return only;
		}
		try {
			// Raw cast so the text builder can be handled as a generic ComponentBuilder and built reflectively.
			ComponentBuilder<?, ?> builder = (ComponentBuilder) Component.text();
			builder.append(only);
			// The built parent has empty text and the child as its only child, so the child keeps
			// its own formatting.
			return (Component) build.invoke(builder);
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			// Any failure while appending or building falls back to the bare child, so wrap never
			// throws for a single element.
			return only;
		}
	}
}
