/*
 * Stand-in for org.zoolu.util.LoggerLevel of the zoolu utility library (shipped with MJCoAP, not
 * served by any package registry). Only the levels the project uses: INFO, DEBUG, TRACE.
 */
package org.zoolu.util;

public class LoggerLevel {
    public static final LoggerLevel INFO = new LoggerLevel("INFO", 1);
    public static final LoggerLevel DEBUG = new LoggerLevel("DEBUG", 2);
    public static final LoggerLevel TRACE = new LoggerLevel("TRACE", 3);

    private final String name;
    final int value;

    private LoggerLevel(String name, int value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
