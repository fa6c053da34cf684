package com.cydalor.torrofen.os;

import java.util.List;

/**
 * The exit state and output lines of a {@link Command}.
 */
public class CommandResult {
    private final boolean success;
    private final List<String> lines;

    CommandResult(boolean success, List<String> lines) {
        this.success = success;
        this.lines = lines;
    }

    public boolean success() {
        return success;
    }

    /**
     * @return the first output line holding text, or "" when none does
     */
    public String find(String text) {
        for (String line : lines) {
            if (line.contains(text)) {
                return line;
            }
        }
        return "";
    }
}
