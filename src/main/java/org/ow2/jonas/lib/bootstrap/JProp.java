/*
 * Reads jonas.properties once, when the object is built, from the conf folder under the directory
 * named by the jonas.base system property. All lookups are then served from that in-memory copy,
 * so later changes to the file are not seen by an existing instance.
 */
package org.ow2.jonas.lib.bootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.ow2.jonas.properties.ServerProperties;

/**
 * The properties of JONAS_BASE/conf/jonas.properties.
 */
public class JProp implements ServerProperties {

    /**
     * System property which gives JONAS_BASE
     */
    private static final String JONAS_BASE = "jonas.base";

    /**
     * Content of jonas.properties
     */
    private Properties configFileEnv = new Properties();

    /**
     * Loads JONAS_BASE/conf/jonas.properties.
     */
    public JProp() {
        // When jonas.base is unset the parent is null, so the path resolves as
        // conf/jonas.properties under the working directory.
        File file = new File(new File(getJonasBase(), "conf"), "jonas.properties");
        try (InputStream in = new FileInputStream(file)) {
            configFileEnv.load(in);
        } catch (IOException e) {
            // A missing or unreadable file makes construction fail with an unchecked exception
            // that carries the path and the cause.
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    /**
     * @return JONAS_BASE, given by the jonas.base system property
     */
    public static String getJonasBase() {
        return System.getProperty(JONAS_BASE);
    }

    public Properties getConfigFileEnv() {
        // Returns the live Properties object itself, so a caller's changes alter what getValue
        // returns afterwards.
        return configFileEnv;
    }

    public String getValue(String key) {
        return configFileEnv.getProperty(key);
    }

    public String[] getValueAsArray(String key) {
        List<String> values = new ArrayList<String>();
        // An absent key tokenizes the empty default and gives an empty array. For example, "jmx,
        // web,,ejb,web" gives [jmx, web, ejb, web]: empty tokens are dropped, spaces are trimmed,
        // and order and duplicates are kept.
        StringTokenizer tokens = new StringTokenizer(configFileEnv.getProperty(key, ""), ",");
        while (tokens.hasMoreTokens()) {
            String value = tokens.nextToken().trim();
            if (value.length() > 0) {
                values.add(value);
            }
        }
        return values.toArray(new String[values.size()]);
    }
}
