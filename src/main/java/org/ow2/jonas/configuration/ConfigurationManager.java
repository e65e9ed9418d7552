/*
 * Declares how the per-service configurations taken from jonas.properties are created, updated and
 * deleted, how the server is halted, and how the mandatory, optional and combined service lists
 * are reported.
 */
package org.ow2.jonas.configuration;

import java.util.List;

/**
 * Manages the OSGi configurations of the server services, as declared in jonas.properties.
 */
public interface ConfigurationManager {

    void configure() throws Exception;

    void updateServiceConfigurations() throws Exception;

    void deleteServiceConfigurations() throws Exception;

    void haltServer() throws Exception;

    void updateServiceConfiguration(String service) throws Exception;

    void deleteServiceConfiguration(String service) throws Exception;

    boolean matchService(String service);

    List<String> getMandatoryServices();

    List<String> getAllServices();

    List<String> getOptionalServices();
}
