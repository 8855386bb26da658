// Stand-in for the Paper API (org.bukkit.inventory.meta.KnowledgeBookMeta): the recipes a knowledge book unlocks.
package org.bukkit.inventory.meta;

public interface KnowledgeBookMeta extends ItemMeta {
    boolean hasRecipes();
}
