/*
 * Stand-in for org.zoolu.util.LoggerWriter of the zoolu utility library (shipped with MJCoAP, not
 * served by any package registry). Writes messages up to its level to a stream.
 */
package org.zoolu.util;

import java.io.PrintStream;

public class LoggerWriter {
    private final PrintStream out;
    private final LoggerLevel level;

    public LoggerWriter(PrintStream out, LoggerLevel level) {
        this.out = out;
        this.level = level;
    }

    void log(LoggerLevel level, String message) {
        if (level.value <= this.level.value) {
            this.out.println(level + ": " + message);
        }
    }
}
