// Stand-in for Brigadier's ArgumentType (not served here): reads one argument's value off the line.
package com.mojang.brigadier;

@FunctionalInterface
public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;
}
