// Stand-in for Brigadier's StringReader (not served here): a cursor over a typed command line.
package com.mojang.brigadier;

public class StringReader {
    private final String string;
    private int cursor;

    StringReader(String string) {
        this.string = string;
    }

    boolean canRead() {
        return cursor < string.length();
    }

    char peek() {
        return string.charAt(cursor);
    }

    int getCursor() {
        return cursor;
    }

    void setCursor(int cursor) {
        this.cursor = cursor;
    }

    /** Reads up to the next space or the end of the line. */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && peek() != ' ') {
            cursor++;
        }
        return string.substring(start, cursor);
    }

    /** Reads a "quoted phrase", where \ escapes the next character, or else one word. */
    public String readString() throws CommandSyntaxException {
        if (!canRead() || peek() != '"') {
            return readUnquotedString();
        }
        int start = cursor++;
        StringBuilder result = new StringBuilder();
        while (canRead()) {
            char next = string.charAt(cursor++);
            if (next == '"') {
                return result.toString();
            }
            result.append(next == '\\' && canRead() ? string.charAt(cursor++) : next);
        }
        throw new CommandSyntaxException("Unclosed quoted string at position " + start);
    }

    public String readRemaining() {
        String rest = string.substring(cursor);
        cursor = string.length();
        return rest;
    }
}
