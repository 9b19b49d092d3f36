// Stand-in for Brigadier's CommandSyntaxException (not served here): a line that does not parse.
package com.mojang.brigadier;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
