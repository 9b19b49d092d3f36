// Stand-in for Brigadier's node builders (not served here): a literal or argument node of the
// command tree, with its children, its requirement and the command it runs.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class ArgumentBuilder<S> {
    private final String name;
    /** Null for a literal node, whose name is the word to type. */
    private final ArgumentType<?> type;
    private final List<ArgumentBuilder<S>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    Command<S> command;

    public ArgumentBuilder(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    public ArgumentBuilder<S> then(ArgumentBuilder<S> child) {
        children.add(child);
        return this;
    }

    public ArgumentBuilder<S> requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    public ArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    /** Reads the next word or argument; a child the source may not use is as if it were not there. */
    ArgumentBuilder<S> next(StringReader reader, CommandContext<S> context) throws CommandSyntaxException {
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        for (ArgumentBuilder<S> child : children) {
            if (child.type == null && child.name.equals(word) && child.requirement.test(context.getSource())) {
                return child;
            }
        }
        for (ArgumentBuilder<S> child : children) {
            if (child.type != null && child.requirement.test(context.getSource())) {
                reader.setCursor(start);
                context.arguments.put(child.name, child.type.parse(reader));
                if (reader.getCursor() == start) {
                    throw new CommandSyntaxException("Expected a value for <" + child.name + "> at position " + start);
                }
                return child;
            }
        }
        throw new CommandSyntaxException("Unknown command '" + word + "' at position " + start);
    }
}
