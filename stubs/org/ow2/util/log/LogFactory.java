/*
 * Stand-in for LogFactory of org.ow2.util.log, an outside logging library that is not to be had
 * here: just what JOnASConfiguration calls.
 */
package org.ow2.util.log;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getName());
    }
}
