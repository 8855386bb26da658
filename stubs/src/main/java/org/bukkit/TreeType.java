// Stand-in for the Paper API (org.bukkit.TreeType): the kinds of tree World.generateTree grows.
package org.bukkit;

public enum TreeType {
    TREE, BIG_TREE
}
