/*
 * Stand-in for Log of org.ow2.util.log, an outside logging library that is not to be had
 * here: just what JOnASConfiguration calls. Messages are formatted as java.text.MessageFormat does
 * and printed on the standard error stream.
 */
package org.ow2.util.log;

import java.text.MessageFormat;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void warn(String message, Object... args) {
        System.err.println("WARN " + name + ": " + MessageFormat.format(message, args));
    }
}
