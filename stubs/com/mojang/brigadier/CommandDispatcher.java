// Stand-in for Brigadier's CommandDispatcher (not served here): holds the command tree and runs a
// typed line through it for a source.
package com.mojang.brigadier;

public class CommandDispatcher<S> {
    private final ArgumentBuilder<S> root = new ArgumentBuilder<>("", null);

    public void register(ArgumentBuilder<S> command) {
        root.then(command);
    }

    public int execute(String line, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(line);
        CommandContext<S> context = new CommandContext<>(source);
        ArgumentBuilder<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected a space at position " + reader.getCursor());
                }
                reader.setCursor(reader.getCursor() + 1);
            }
            node = node.next(reader, context);
        }
        if (node.command == null) {
            throw new CommandSyntaxException("Incomplete command: '" + line + "'");
        }
        return node.command.run(context);
    }
}
