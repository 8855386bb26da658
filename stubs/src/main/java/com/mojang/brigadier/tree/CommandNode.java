// Stand-in for Brigadier (com.mojang.brigadier.tree.CommandNode): a node of a command tree: its requirement, what it runs and its children.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

public abstract class CommandNode<S> {

    private final Predicate<S> requirement;
    private final Command<S> command;
    private final List<CommandNode<S>> children = new ArrayList<>();

    protected CommandNode(Predicate<S> requirement, Command<S> command) {
        this.requirement = requirement;
        this.command = command;
    }

    public abstract String getName();

    public Command<S> getCommand() {
        return command;
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Collection<CommandNode<S>> getChildren() {
        return List.copyOf(children);
    }

    /**
     * Appends even beside a child of the same name, where Brigadier merges the new node's command
     * and children into that child.
     */
    public void addChild(CommandNode<S> child) {
        children.add(child);
    }
}
