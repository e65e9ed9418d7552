package org.ow2.jonas.properties;

/**
 * The server properties, read from jonas.properties.
 */
public interface ServerProperties {

    /**
     * @return the value of the property, null when it is absent
     */
    String getValue(String key);

    /**
     * @return the comma-separated values of the property, in their order
     */
    String[] getValueAsArray(String key);
}
