package org.ow2.jonas.management;

/**
 * Management of the server services, provided by other bundles of the server.
 */
public interface ServiceManager {

    /**
     * Called when jonas.properties has changed.
     */
    void update();
}
