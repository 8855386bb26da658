// Stand-in for the Paper API (org.bukkit.inventory.RecipeChoice): what a recipe slot accepts: any of some materials, or exact stacks.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import org.bukkit.Material;

public interface RecipeChoice extends Predicate<ItemStack> {
    /** A representative stack for display. */
    ItemStack getItemStack();

    @Override
    boolean test(ItemStack item);

    final class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(Material... choices) {
            this(List.of(choices));
        }

        /**
         * Unlike Bukkit, which also rejects air among the choices, this stub only checks that the
         * list is not empty, though List.copyOf still throws on a null entry.
         */
        public MaterialChoice(List<Material> choices) {
            if (choices.isEmpty()) {
                throw new IllegalArgumentException("Must have at least one choice");
            }
            this.choices = List.copyOf(choices);
        }

        public List<Material> getChoices() {
            return new ArrayList<>(choices);
        }

        @Override
        public ItemStack getItemStack() {
            return new ItemStack(choices.get(0), 1);
        }

        @Override
        public boolean test(ItemStack item) {
            // A null item gives false here, where Bukkit's test reads its type and throws.
            return item != null && choices.contains(item.getType());
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof MaterialChoice o && choices.equals(o.choices);
        }

        @Override
        public int hashCode() {
            return choices.hashCode();
        }
    }

    final class ExactChoice implements RecipeChoice {
        private final List<ItemStack> choices;

        public ExactChoice(ItemStack... choices) {
            this(List.of(choices));
        }

        public ExactChoice(List<ItemStack> choices) {
            if (choices.isEmpty()) {
                throw new IllegalArgumentException("Must have at least one choice");
            }
            List<ItemStack> copies = new ArrayList<>();
            for (ItemStack choice : choices) {
                copies.add(Objects.requireNonNull(choice, "choice").clone());
            }
            this.choices = List.copyOf(copies);
        }

        public List<ItemStack> getChoices() {
            List<ItemStack> out = new ArrayList<>();
            for (ItemStack choice : choices) {
                out.add(choice.clone());
            }
            return out;
        }

        @Override
        public ItemStack getItemStack() {
            return choices.get(0).clone();
        }

        /** The same item with the same data; the amount does not matter. */
        @Override
        public boolean test(ItemStack item) {
            for (ItemStack choice : choices) {
                if (choice.isSimilar(item)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof ExactChoice o && choices.equals(o.choices);
        }

        @Override
        public int hashCode() {
            return choices.hashCode();
        }
    }
}
