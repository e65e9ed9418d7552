/*
 * Stand-in for the LogFactory of the OW2 logging library, which is not to be had here: just what
 * JOnASConfiguration calls.
 */
package org.ow2.util.log;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getName());
    }
}
