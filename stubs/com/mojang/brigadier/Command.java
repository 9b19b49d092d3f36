// Stand-in for Brigadier's Command (not served here): what a command node runs.
package com.mojang.brigadier;

@FunctionalInterface
public interface Command<S> {
    int SINGLE_SUCCESS = 1;

    int run(CommandContext<S> context) throws CommandSyntaxException;
}
