package com.cydalor.torrofen.os;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs an operating system command and keeps its output.
 */
public class Command {

    /**
     * A command that cannot be started, or that exits with a non-zero code, is not a success.
     */
    public static CommandResult run(String... command) {
        List<String> lines = new ArrayList<>();
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }
            return new CommandResult(process.waitFor() == 0, lines);
        } catch (Exception e) {
            return new CommandResult(false, lines);
        }
    }
}
