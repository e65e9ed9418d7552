/*
 * Keeps the OSGi Configuration Admin store in step with jonas.properties. Each service named in
 * "jonas.services", plus the fixed mandatory "registry" and "jmx", gets one factory configuration.
 * Its factory PID is the value of "jonas.service.<name>.class", and its properties are the
 * "jonas.service.<name>." entries with that prefix removed. A separate configuration under PID
 * "org.ow2.jonas.server" stores the file's last-modified time, and doUpdateServiceConfigurations
 * compares it with the file to decide whether a full resync is due. configure runs at startup,
 * updateServiceConfigurations and deleteServiceConfigurations start and stop the optional services
 * as a group, and modifyConfiguration lets Configuration Admin trigger a resync as a plugin. Every
 * method call and field access passes through a wrapper that reports to an iPOJO InstanceManager
 * when that member is registered with it.
 */
package org.ow2.jonas.services.bootstrap;

import java.io.File;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationPlugin;
import org.ow2.jonas.configuration.ConfigurationManager;
import org.ow2.jonas.lib.bootstrap.JProp;
import org.ow2.jonas.management.ServiceManager;
import org.ow2.jonas.properties.ServerProperties;
import org.ow2.util.log.Log;
import org.ow2.util.log.LogFactory;

/**
 * This class is used to create OSGi configuration. An OSGi configuration
 * specifies the startup of each JOnAS service.
 */
public class JOnASConfiguration implements ConfigurationManager, ConfigurationPlugin, Pojo {

    /**
     * Key for the modification date property
     */
    private static final String DATE = "date";

    /**
     * Property prefix which contains OSGi factory pids
     */
    private static final String JONAS_SERVICE = "jonas.service";

    /**
     * JOnAS system property to bootstrap JOnAS. When set, the configurations
     * of the optional services are deleted and not created at startup.
     */
    private static final String JONAS_BOOTSTRAP = "jonas.bootstrap";

    /**
     * PID of the JOnAS server configuration
     */
    private static final String SERVER_CONFIG = "org.ow2.jonas.server";

    /**
     * Configuration Admin of the OSGi Container
     */
    private ConfigurationAdmin configurationAdmin;
    /**
     * Configuration Properties of JOnAS
     */
    private JProp serverProperties;
    /**
     * Bundle Context bound to the OSGi framework
     */
    private BundleContext bc;
    /**
     * List of mandatory services
     */
    private List<String> mandatoryServices;
    /**
     * If the JOnAS server is running or not.
     */
    private boolean isRunnable = false;
    /**
     * The JOnAS Logger
     */
    private Log logger;
    /**
     * The management service manager
     */
    private ServiceManager serviceManager;

    /**
     * Builds the instance with no InstanceManager, so every intercepted and wrapped flag stays
     * false and each wrapper goes straight to its Impl method and the plain field.
     */
    public JOnASConfiguration(BundleContext bc) {
        this(null, bc);
    }

    /**
     * Calls configureImpl directly unless the instance manager registered this method. When it
     * did, onEntry and onExit bracket the call, and any throwable goes to onError and is then
     * rethrown, so onExit is not reached on failure. Every wrapper below follows this same
     * pattern.
     */
    public void configure() throws Exception {
        if (! configureWrapped) {
            configureImpl();
            return;
        }
        try {
            instanceManager.onEntry(this, "configure", new Object[0]);
            configureImpl();
            instanceManager.onExit(this, "configure", null);
        } catch (Throwable e) {
            instanceManager.onError(this, "configure", e);
            throw e;
        }
    }

    /**
     * Synchronized like the other public methods that create or delete configurations, so calls to
     * these methods on one instance run one at a time and their create and delete steps cannot
     * interleave.
     */
    public synchronized void updateServiceConfigurations() throws Exception {
        if (! updateServiceConfigurationsWrapped) {
            updateServiceConfigurationsImpl();
            return;
        }
        try {
            instanceManager.onEntry(this, "updateServiceConfigurations", new Object[0]);
            updateServiceConfigurationsImpl();
            instanceManager.onExit(this, "updateServiceConfigurations", null);
        } catch (Throwable e) {
            instanceManager.onError(this, "updateServiceConfigurations", e);
            throw e;
        }
    }

    public synchronized void deleteServiceConfigurations() throws Exception {
        if (! deleteServiceConfigurationsWrapped) {
            deleteServiceConfigurationsImpl();
            return;
        }
        try {
            instanceManager.onEntry(this, "deleteServiceConfigurations", new Object[0]);
            deleteServiceConfigurationsImpl();
            instanceManager.onExit(this, "deleteServiceConfigurations", null);
        } catch (Throwable e) {
            instanceManager.onError(this, "deleteServiceConfigurations", e);
            throw e;
        }
    }

    public void haltServer() throws Exception {
        if (! haltServerWrapped) {
            haltServerImpl();
            return;
        }
        try {
            instanceManager.onEntry(this, "haltServer", new Object[0]);
            haltServerImpl();
            instanceManager.onExit(this, "haltServer", null);
        } catch (Throwable e) {
            instanceManager.onError(this, "haltServer", e);
            throw e;
        }
    }

    public synchronized void updateServiceConfiguration(String service) throws Exception {
        if (! updateServiceConfigurationWrapped) {
            updateServiceConfigurationImpl(service);
            return;
        }
        try {
            // The interception id is the method name followed by $ and each parameter type with
            // dots replaced by underscores. It must match the string checked in
            // setInstanceManager, or this wrapper is never enabled.
            instanceManager.onEntry(this, "updateServiceConfiguration$java_lang_String", new Object[] {service});
            updateServiceConfigurationImpl(service);
            instanceManager.onExit(this, "updateServiceConfiguration$java_lang_String", null);
        } catch (Throwable e) {
            instanceManager.onError(this, "updateServiceConfiguration$java_lang_String", e);
            throw e;
        }
    }

    public synchronized void deleteServiceConfiguration(String service) throws Exception {
        if (! deleteServiceConfigurationWrapped) {
            deleteServiceConfigurationImpl(service);
            return;
        }
        try {
            instanceManager.onEntry(this, "deleteServiceConfiguration$java_lang_String", new Object[] {service});
            deleteServiceConfigurationImpl(service);
            instanceManager.onExit(this, "deleteServiceConfiguration$java_lang_String", null);
        } catch (Throwable e) {
            instanceManager.onError(this, "deleteServiceConfiguration$java_lang_String", e);
            throw e;
        }
    }

    public boolean matchService(String service) {
        if (! matchServiceWrapped) {
            return matchServiceImpl(service);
        }
        try {
            instanceManager.onEntry(this, "matchService$java_lang_String", new Object[] {service});
            boolean result = matchServiceImpl(service);
            // The primitive result is boxed because onExit takes an Object; the same is done for
            // the boolean and long wrappers below.
            instanceManager.onExit(this, "matchService$java_lang_String", Boolean.valueOf(result));
            return result;
        } catch (Throwable e) {
            instanceManager.onError(this, "matchService$java_lang_String", e);
            throw e;
        }
    }

    /**
     * @return true if properties of all services must be updated. False otherwise
     */
    private boolean doUpdateServiceConfigurations() throws Exception {
        if (! doUpdateServiceConfigurationsWrapped) {
            return doUpdateServiceConfigurationsImpl();
        }
        try {
            instanceManager.onEntry(this, "doUpdateServiceConfigurations", new Object[0]);
            boolean result = doUpdateServiceConfigurationsImpl();
            instanceManager.onExit(this, "doUpdateServiceConfigurations", Boolean.valueOf(result));
            return result;
        } catch (Throwable e) {
            instanceManager.onError(this, "doUpdateServiceConfigurations", e);
            throw e;
        }
    }

    private void manageServiceConfigurations(List<String> list, boolean delete) throws Exception {
        if (! manageServiceConfigurationsWrapped) {
            manageServiceConfigurationsImpl(list, delete);
            return;
        }
        try {
            // The boolean argument is boxed so both arguments fit the Object array passed to
            // onEntry.
            instanceManager.onEntry(this, "manageServiceConfigurations$java_util_List$boolean",
                    new Object[] {list, Boolean.valueOf(delete)});
            manageServiceConfigurationsImpl(list, delete);
            instanceManager.onExit(this, "manageServiceConfigurations$java_util_List$boolean", null);
        } catch (Throwable e) {
            instanceManager.onError(this, "manageServiceConfigurations$java_util_List$boolean", e);
            throw e;
        }
    }

    private List<String> removeDuplicateServices(List<String> list) {
        if (! removeDuplicateServicesWrapped) {
            return removeDuplicateServicesImpl(list);
        }
        try {
            instanceManager.onEntry(this, "removeDuplicateServices$java_util_List", new Object[] {list});
            List<String> result = removeDuplicateServicesImpl(list);
            instanceManager.onExit(this, "removeDuplicateServices$java_util_List", result);
            return result;
        } catch (Throwable e) {
            instanceManager.onError(this, "removeDuplicateServices$java_util_List", e);
            throw e;
        }
    }

    public List<String> getMandatoryServices() {
        if (! getMandatoryServicesWrapped) {
            return getMandatoryServicesImpl();
        }
        try {
            instanceManager.onEntry(this, "getMandatoryServices", new Object[0]);
            List<String> result = getMandatoryServicesImpl();
            instanceManager.onExit(this, "getMandatoryServices", result);
            return result;
        } catch (Throwable e) {
            instanceManager.onError(this, "getMandatoryServices", e);
            throw e;
        }
    }

    public List<String> getAllServices() {
        if (! getAllServicesWrapped) {
            return getAllServicesImpl();
        }
        try {
            instanceManager.onEntry(this, "getAllServices", new Object[0]);
            List<String> result = getAllServicesImpl();
            instanceManager.onExit(this, "getAllServices", result);
            return result;
        } catch (Throwable e) {
            instanceManager.onError(this, "getAllServices", e);
            throw e;
        }
    }

    public List<String> getOptionalServices() {
        if (! getOptionalServicesWrapped) {
            return getOptionalServicesImpl();
        }
        try {
            instanceManager.onEntry(this, "getOptionalServices", new Object[0]);
            List<String> result = getOptionalServicesImpl();
            instanceManager.onExit(this, "getOptionalServices", result);
            return result;
        } catch (Throwable e) {
            instanceManager.onError(this, "getOptionalServices", e);
            throw e;
        }
    }

    /**
     * Check is the configuration has been modified since the services properties were loaded to the OSGi Registry
     */
    private boolean isConfigurationModified(Dictionary<String, String> storedProperties,
            Dictionary<String, String> newProperties) {
        if (! isConfigurationModifiedWrapped) {
            return isConfigurationModifiedImpl(storedProperties, newProperties);
        }
        try {
            instanceManager.onEntry(this, "isConfigurationModified$java_util_Dictionary$java_util_Dictionary",
                    new Object[] {storedProperties, newProperties});
            boolean result = isConfigurationModifiedImpl(storedProperties, newProperties);
            instanceManager.onExit(this, "isConfigurationModified$java_util_Dictionary$java_util_Dictionary",
                    Boolean.valueOf(result));
            return result;
        } catch (Throwable e) {
            instanceManager.onError(this, "isConfigurationModified$java_util_Dictionary$java_util_Dictionary", e);
            throw e;
        }
    }

    private Dictionary<String, String> getServiceProperties(String service) {
        if (! getServicePropertiesWrapped) {
            return getServicePropertiesImpl(service);
        }
        try {
            instanceManager.onEntry(this, "getServiceProperties$java_lang_String", new Object[] {service});
            Dictionary<String, String> result = getServicePropertiesImpl(service);
            instanceManager.onExit(this, "getServiceProperties$java_lang_String", result);
            return result;
        } catch (Throwable e) {
            instanceManager.onError(this, "getServiceProperties$java_lang_String", e);
            throw e;
        }
    }

    /**
     * Get last modification of JOnAS configuration file
     */
    private long getLastModification() {
        if (! getLastModificationWrapped) {
            return getLastModificationImpl();
        }
        try {
            instanceManager.onEntry(this, "getLastModification", new Object[0]);
            long result = getLastModificationImpl();
            instanceManager.onExit(this, "getLastModification", Long.valueOf(result));
            return result;
        } catch (Throwable e) {
            instanceManager.onError(this, "getLastModification", e);
            throw e;
        }
    }

    /**
     * Reverse list elements
     */
    private List<String> reverseList(List<String> list) {
        if (! reverseListWrapped) {
            return reverseListImpl(list);
        }
        try {
            instanceManager.onEntry(this, "reverseList$java_util_List", new Object[] {list});
            List<String> result = reverseListImpl(list);
            instanceManager.onExit(this, "reverseList$java_util_List", result);
            return result;
        } catch (Throwable e) {
            instanceManager.onError(this, "reverseList$java_util_List", e);
            throw e;
        }
    }

    /**
     * Delete configurations of services which are not allowed any more.
     */
    private void deleteOldConfigurations() throws Exception {
        if (! deleteOldConfigurationsWrapped) {
            deleteOldConfigurationsImpl();
            return;
        }
        try {
            instanceManager.onEntry(this, "deleteOldConfigurations", new Object[0]);
            deleteOldConfigurationsImpl();
            instanceManager.onExit(this, "deleteOldConfigurations", null);
        } catch (Throwable e) {
            instanceManager.onError(this, "deleteOldConfigurations", e);
            throw e;
        }
    }

    /**
     * Load the jonas.properties file
     */
    private void loadServerProperties() {
        if (! loadServerPropertiesWrapped) {
            loadServerPropertiesImpl();
            return;
        }
        try {
            instanceManager.onEntry(this, "loadServerProperties", new Object[0]);
            loadServerPropertiesImpl();
            instanceManager.onExit(this, "loadServerProperties", null);
        } catch (Throwable e) {
            instanceManager.onError(this, "loadServerProperties", e);
            throw e;
        }
    }

    /**
     * Called when the ConfigurationAdmin is modified
     *
     * @param reference Service Reference
     * @param dictionary Configuration Properties of the service
     */
    public void modifyConfiguration(ServiceReference reference, Dictionary dictionary) {
        if (! modifyConfigurationWrapped) {
            modifyConfigurationImpl(reference, dictionary);
            return;
        }
        try {
            instanceManager.onEntry(this, "modifyConfiguration$org_osgi_framework_ServiceReference$java_util_Dictionary",
                    new Object[] {reference, dictionary});
            modifyConfigurationImpl(reference, dictionary);
            instanceManager.onExit(this, "modifyConfiguration$org_osgi_framework_ServiceReference$java_util_Dictionary", null);
        } catch (Throwable e) {
            instanceManager.onError(this, "modifyConfiguration$org_osgi_framework_ServiceReference$java_util_Dictionary", e);
            throw e;
        }
    }

    /**
     * Called when the ConfigurationAdmin is started
     *
     * @param configurationAdmin Configuration Admin instance
     */
    public void setConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
        if (! setConfigurationAdminWrapped) {
            setConfigurationAdminImpl(configurationAdmin);
            return;
        }
        try {
            instanceManager.onEntry(this, "setConfigurationAdmin$org_osgi_service_cm_ConfigurationAdmin",
                    new Object[] {configurationAdmin});
            setConfigurationAdminImpl(configurationAdmin);
            instanceManager.onExit(this, "setConfigurationAdmin$org_osgi_service_cm_ConfigurationAdmin", null);
        } catch (Throwable e) {
            instanceManager.onError(this, "setConfigurationAdmin$org_osgi_service_cm_ConfigurationAdmin", e);
            throw e;
        }
    }

    /**
     * Called when the management ServiceManager is started
     *
     * @param serviceManager Service Manager instance
     */
    public void bindServiceManager(ServiceManager serviceManager) {
        if (! bindServiceManagerWrapped) {
            bindServiceManagerImpl(serviceManager);
            return;
        }
        try {
            instanceManager.onEntry(this, "bindServiceManager$org_ow2_jonas_management_ServiceManager",
                    new Object[] {serviceManager});
            bindServiceManagerImpl(serviceManager);
            instanceManager.onExit(this, "bindServiceManager$org_ow2_jonas_management_ServiceManager", null);
        } catch (Throwable e) {
            instanceManager.onError(this, "bindServiceManager$org_ow2_jonas_management_ServiceManager", e);
            throw e;
        }
    }

    /**
     * Called when the management ServiceManager is stopped
     *
     * @param serviceManager Service Manager instance
     */
    public void unbindServiceManager(ServiceManager serviceManager) {
        if (! unbindServiceManagerWrapped) {
            unbindServiceManagerImpl(serviceManager);
            return;
        }
        try {
            instanceManager.onEntry(this, "unbindServiceManager$org_ow2_jonas_management_ServiceManager",
                    new Object[] {serviceManager});
            unbindServiceManagerImpl(serviceManager);
            instanceManager.onExit(this, "unbindServiceManager$org_ow2_jonas_management_ServiceManager", null);
        } catch (Throwable e) {
            instanceManager.onError(this, "unbindServiceManager$org_ow2_jonas_management_ServiceManager", e);
            throw e;
        }
    }

    /**
     * Null when the object was built through the public constructor; the wrappers never touch it
     * then, because every flag that leads to it stays false.
     */
    private InstanceManager instanceManager; //The instance manager
    /**
     * Set once in setInstanceManager. When true, the configurationAdmin field itself is neither
     * read nor written, and the instance manager holds the value.
     */
    private boolean configurationAdminIntercepted; //Is ConfigurationAdmin intercepted ?
    /**
     * All reads of configurationAdmin in this class go through this getter, so interception
     * applies to every use and not only to external access.
     */
    ConfigurationAdmin fieldGetConfigurationAdmin() {
        //if it is not intercepted
        if (! configurationAdminIntercepted) {
            return this.configurationAdmin;
        } else {
            return (ConfigurationAdmin) instanceManager.onGet(this, "configurationAdmin");
        }
    }

    /**
     * When intercepted, only onSet receives the value and the local field keeps its old contents,
     * so reads must go through fieldGetConfigurationAdmin to see it.
     */
    void fieldSetConfigurationAdmin(ConfigurationAdmin d) {
        if (! configurationAdminIntercepted) {
        	this.configurationAdmin = d;
            return;
        } else {
            instanceManager.onSet(this, "configurationAdmin", d);
        }
    }
    /**
     * Same scheme for serverProperties, which loadServerProperties replaces whenever
     * jonas.properties is reloaded.
     */
    private boolean serverPropertiesIntercepted; //Is ServerProperties intercepted ?
    JProp fieldGetServerProperties() {
        //if it is not intercepted
        if (! serverPropertiesIntercepted) {
            return this.serverProperties;
        } else {
            return (JProp) instanceManager.onGet(this, "serverProperties");
        }
    }

    void fieldSetServerProperties(JProp d) {
        if (! serverPropertiesIntercepted) {
        	this.serverProperties = d;
            return;
        } else {
            instanceManager.onSet(this, "serverProperties", d);
        }
    }
    /**
     * Same scheme for the bundle context used in configure and haltServer.
     */
    private boolean bcIntercepted; //Is BundleContext intercepted ?
    BundleContext fieldGetBc() {
        //if it is not intercepted
        if (! bcIntercepted) {
            return this.bc;
        } else {
            return (BundleContext) instanceManager.onGet(this, "bc");
        }
    }

    void fieldSetBc(BundleContext d) {
        if (! bcIntercepted) {
        	this.bc = d;
            return;
        } else {
            instanceManager.onSet(this, "bc", d);
        }
    }
    /**
     * Same scheme for the list of mandatory service names filled in by the constructor.
     */
    private boolean mandatoryServicesIntercepted; //Is MandatoryServices intercepted ?
    @SuppressWarnings("unchecked")
    List<String> fieldGetMandatoryServices() {
        //if it is not intercepted
        if (! mandatoryServicesIntercepted) {
            return this.mandatoryServices;
        } else {
            return (List<String>) instanceManager.onGet(this, "mandatoryServices");
        }
    }

    void fieldSetMandatoryServices(List<String> d) {
        if (! mandatoryServicesIntercepted) {
        	this.mandatoryServices = d;
            return;
        } else {
            instanceManager.onSet(this, "mandatoryServices", d);
        }
    }
    /**
     * Same scheme for the flag that records whether the optional services currently have
     * configurations.
     */
    private boolean isRunnableIntercepted; //Is IsRunnable intercepted ?
    boolean fieldGetIsRunnable() {
        //if it is not intercepted
        if (! isRunnableIntercepted) {
            return this.isRunnable;
        } else {
            // onGet returns an Object, so the value comes back as a Boolean and is unboxed here.
            return (Boolean) instanceManager.onGet(this, "isRunnable");
        }
    }

    void fieldSetIsRunnable(boolean d) {
        if (! isRunnableIntercepted) {
        	this.isRunnable = d;
            return;
        } else {
            // Boxed so the primitive can be handed to onSet as an Object.
            instanceManager.onSet(this, "isRunnable", Boolean.valueOf(d));
        }
    }
    /**
     * Same scheme for the logger used to warn about duplicate service names.
     */
    private boolean loggerIntercepted; //Is Logger intercepted ?
    Log fieldGetLogger() {
        //if it is not intercepted
        if (! loggerIntercepted) {
            return this.logger;
        } else {
            return (Log) instanceManager.onGet(this, "logger");
        }
    }

    void fieldSetLogger(Log d) {
        if (! loggerIntercepted) {
        	this.logger = d;
            return;
        } else {
            instanceManager.onSet(this, "logger", d);
        }
    }
    /**
     * Same scheme for the optional management ServiceManager, which is null until bound.
     */
    private boolean serviceManagerIntercepted; //Is ServiceManager intercepted ?
    ServiceManager fieldGetServiceManager() {
        //if it is not intercepted
        if (! serviceManagerIntercepted) {
            return this.serviceManager;
        } else {
            return (ServiceManager) instanceManager.onGet(this, "serviceManager");
        }
    }

    void fieldSetServiceManager(ServiceManager d) {
        if (! serviceManagerIntercepted) {
        	this.serviceManager = d;
            return;
        } else {
            instanceManager.onSet(this, "serviceManager", d);
        }
    }

    /**
     * Gives every field its starting value through the setters, so an intercepted field hands its
     * initial value to the instance manager through onSet. Only the logger starts non-null.
     */
    private void constructorInject() {
        fieldSetConfigurationAdmin(null);
        fieldSetServerProperties(null);
        fieldSetBc(null);
        fieldSetMandatoryServices(null);
        fieldSetIsRunnable(false);
        fieldSetLogger(LogFactory.getLog(JOnASConfiguration.class));
        fieldSetServiceManager(null);
    }
    /**
     * setInstanceManager must run first, because the flags it sets decide whether
     * constructorInject and the later setters write the fields or the instance manager.
     */
    private JOnASConfiguration(InstanceManager manager, BundleContext bc) {
        setInstanceManager(manager);
        constructorInject();
        fieldSetBc(bc);
        // Loads the server properties during construction, so matchService and getOptionalServices
        // already work before configure is called.
        loadServerProperties();
        // Mandatory services are fixed to registry then jmx. This is the order getAllServices puts
        // first and the order in which configure creates their configurations.
        fieldSetMandatoryServices(new ArrayList<String>());
        fieldGetMandatoryServices().add("registry");
        fieldGetMandatoryServices().add("jmx");
    }
    /**
     * Each Wrapped flag starts false and is turned on in setInstanceManager when the matching
     * method id is registered. While false, the wrapper calls its Impl directly.
     */
    private boolean configureWrapped;
    private boolean updateServiceConfigurationsWrapped;
    private boolean deleteServiceConfigurationsWrapped;
    private boolean haltServerWrapped;
    private boolean updateServiceConfigurationWrapped;
    private boolean deleteServiceConfigurationWrapped;
    private boolean matchServiceWrapped;
    private boolean doUpdateServiceConfigurationsWrapped;
    private boolean manageServiceConfigurationsWrapped;
    private boolean removeDuplicateServicesWrapped;
    private boolean getMandatoryServicesWrapped;
    private boolean getAllServicesWrapped;
    private boolean getOptionalServicesWrapped;
    private boolean isConfigurationModifiedWrapped;
    private boolean getServicePropertiesWrapped;
    private boolean getLastModificationWrapped;
    private boolean reverseListWrapped;
    private boolean deleteOldConfigurationsWrapped;
    private boolean loadServerPropertiesWrapped;
    private boolean modifyConfigurationWrapped;
    private boolean setConfigurationAdminWrapped;
    private boolean bindServiceManagerWrapped;
    private boolean unbindServiceManagerWrapped;
        private void configureImpl() throws Exception {
        // Boolean.getBoolean is true only when the system property jonas.bootstrap equals "true",
        // ignoring case. If it is unset or holds any other value, startup is normal.
        boolean bootstrapMode = Boolean.getBoolean(JONAS_BOOTSTRAP);
        if (bootstrapMode) {
            // In bootstrap mode the optional services' configurations are deleted up front,
            // whether or not jonas.properties changed.
            manageServiceConfigurations(getOptionalServices(), true);
        }

        // Needs configurationAdmin to be set already. Returns true on a first start, when no
        // server configuration is stored, or when the file's timestamp differs from the stored
        // one; in both cases the stored timestamp has already been refreshed.
        if (doUpdateServiceConfigurations()) {
            // Delete olds optional services
            deleteOldConfigurations();
            // Mandatory services are handled before optional ones, so registry and jmx receive
            // their configurations first.
            manageServiceConfigurations(fieldGetMandatoryServices(), false);
            // In bootstrap mode optional services stay without configurations. When the timestamp
            // is unchanged, nothing is written here, and updateServiceConfigurations deals with
            // optional services later.
            if (! bootstrapMode) {
                manageServiceConfigurations(getOptionalServices(), false);
            }
        }
        // Register ServerProperties in the Service Registry
        ServiceReference sr = fieldGetBc().getServiceReference(ServerProperties.class.getName());
        // Registers the server properties under ServerProperties only if no such service exists
        // yet, so calling configure again does not register a second one.
        if (sr == null) {
            fieldGetBc().registerService(ServerProperties.class.getName(), fieldGetServerProperties(), null);
        }
    }

    
    private void updateServiceConfigurationsImpl() throws Exception {
        // Evaluated left to right, so the timestamp check always runs and may refresh the stored
        // date. Optional configurations are then written when the file changed or when the
        // services are not marked runnable, for example right after deleteServiceConfigurations.
        if (doUpdateServiceConfigurations() || ! fieldGetIsRunnable()) {
            manageServiceConfigurations(getOptionalServices(), false);
            // Once marked runnable, a later call with an unchanged file does nothing.
            fieldSetIsRunnable(true);
        }
    }

    
    private void deleteServiceConfigurationsImpl() throws Exception {
        // stop optional services properly (reverse order)
        manageServiceConfigurations(reverseList(getOptionalServices()), true);
        // Clearing the flag lets the next updateServiceConfigurations recreate the optional
        // configurations even when jonas.properties is unchanged.
        fieldSetIsRunnable(false);
    }

    
    private void haltServerImpl() throws Exception {
        // Delete the JOnAS server configuration
        Configuration serverConfiguration = fieldGetConfigurationAdmin().getConfiguration(SERVER_CONFIG);
        // Deleting the server configuration also drops the stored timestamp, so on the next start
        // doUpdateServiceConfigurations finds no properties and forces a full resync.
        serverConfiguration.delete();
        // Stop the OSGi framework (system bundle)
        fieldGetBc().getBundle(Constants.SYSTEM_BUNDLE_ID).stop();
    }

    
    private void updateServiceConfigurationImpl(String service) throws Exception {
        // Wraps the single name in a list so it takes the same duplicate removal, lookup and
        // create-or-update path as a full resync. An unknown name makes
        // manageServiceConfigurations throw.
        List<String> services = new ArrayList<String>();
        services.add(service);
        manageServiceConfigurations(services, false);
    }

    
    private void deleteServiceConfigurationImpl(String service) throws Exception {
        // Same single-element path as updateServiceConfiguration, but with delete set, so an
        // existing configuration is removed and a missing one is left alone.
        List<String> services = new ArrayList<String>();
        services.add(service);
        manageServiceConfigurations(services, true);
    }

    
    private boolean matchServiceImpl(String service) {
        // For service "ejb" the key is "jonas.service.ejb.class". The service counts as known only
        // when jonas.properties gives that key a value, and that value is the factory PID for its
        // configurations.
        String serviceClass = JONAS_SERVICE + "." + service + ".class";
        String factoryPID = fieldGetServerProperties().getValue(serviceClass);
        // Test if the service class exists in the jonas.properties
        if (factoryPID == null) {
            return false;
        }
        return true;
    }

    
    private boolean doUpdateServiceConfigurationsImpl() throws Exception {
        // Get JOnAS configuration properties
        Configuration serverConfiguration = fieldGetConfigurationAdmin().getConfiguration(SERVER_CONFIG);
        Dictionary serverProps = serverConfiguration.getProperties();
        // Properties are null when getConfiguration has just created the server configuration,
        // which happens on a first start or after haltServer deleted it.
        if (serverProps == null) {
            serverProps = new Hashtable();
            // No properties in it: update
            serverProps.put(DATE, getLastModification());
            serverConfiguration.update(serverProps);
            return true;
        } else {
            // Example: stored 1000 and file now 2000 means the file was edited, so properties are
            // reloaded, 2000 is stored and true is returned; the next call sees equal values and
            // returns false.
            long currentModification = (Long) serverProps.get(DATE);
            long lastModification = getLastModification();
            if (currentModification != lastModification) {
                // Reload server properties and update services configurations 
                loadServerProperties();
                // The management ServiceManager may not be bound, or may have been unbound, hence
                // the check before telling it to update.
                if (fieldGetServiceManager() != null) {
                    fieldGetServiceManager().update();
                }
                // Jonas already running, jonas.properties file changes
                serverProps.put(DATE, lastModification);
                serverConfiguration.update(serverProps);
                return true;
            }
        }
        // Unchanged timestamp: nothing is written, and callers skip their resync.
        return false;
    }

    
    private void manageServiceConfigurationsImpl(List<String> list, boolean delete) throws Exception {
        // Duplicates are dropped first, keeping the first occurrence, so each service's
        // configuration is touched at most once per call.
        Iterator<String> it = removeDuplicateServices(list).iterator();
        // Create, update or delete the configuration of each service
        while (it.hasNext()) {
            String service = it.next();
            String serviceClass = JONAS_SERVICE + "." + service + ".class";
            // Null for an unknown service, but in that case the else branch below throws before
            // the PID is used.
            String factoryPID = fieldGetServerProperties().getValue(serviceClass);
            // Test if the service class exists in the jonas.properties
            if (matchService(service)) {
                // Get service properties if there are some
                Dictionary<String, String> newProperties = null;
                // When deleting, newProperties stays null; it is only needed on the create and
                // update paths.
                if (! delete) {
                    newProperties = getServiceProperties(service);
                    // Tags the configuration with its service name; deleteOldConfigurations and
                    // modifyConfiguration read this key back.
                    newProperties.put(JONAS_SERVICE, service);
                }
                // Check if the service is already configured
                Configuration[] storedConfigurations = fieldGetConfigurationAdmin().listConfigurations("(service.factoryPid=" + factoryPID + ")");
                Configuration configuration = null;
                // A configuration is created only when not deleting and nothing is stored, and the
                // next branch acts only when exactly one is stored. Deleting when none exists, or
                // finding more than one, leaves the store unchanged.
                if (! delete && (storedConfigurations == null || storedConfigurations.length == 0)) {
                    // The service is not yet configured: create new configuration
                    configuration = fieldGetConfigurationAdmin().createFactoryConfiguration(factoryPID, null);
                    // Update the service
                    configuration.update(newProperties);
                } else if (storedConfigurations != null && storedConfigurations.length == 1) {
                    // Try to update the service properties if the configuration has been modified
                    configuration = fieldGetConfigurationAdmin().getConfiguration(storedConfigurations[0].getPid(), null);
                    if (delete) {
                        configuration.delete();
                    } else {
                        Dictionary storedProperties = configuration.getProperties();
                        // Check if the configuration has been modified
                        if (isConfigurationModified(storedProperties, newProperties)) {
                            configuration.update(newProperties);
                        }
                    }
                }
            } else {
                // Thrown for the first unknown service. Services earlier in the list have already
                // been written or deleted, and later ones are not processed.
                throw new Exception("Cannot create configuration for the '" + service + "' service");
            }
        }
    }

    
    private List<String> removeDuplicateServicesImpl(List<String> list) {
        // Keeps the original order and only logs later repeats: [jmx, ejb, jmx] becomes [jmx, ejb]
        // with one warning.
        List<String> result = new LinkedList<String>();
        Iterator<String> it = list.iterator();
        while (it.hasNext()) {
            String service = it.next();
            if (! result.contains(service)) {
                result.add(service);
            } else {
                // Print warning
                fieldGetLogger().warn("Service ''{0}'' declared many times in jonas.properties", service);
            }
        }
        return result;
    }

    
    private List<String> getMandatoryServicesImpl() {
        // Returns the live list itself, so a caller that changes it changes which services count
        // as mandatory for every later call.
        return fieldGetMandatoryServices();
    }

    
    private List<String> getAllServicesImpl() {
        // getOptionalServices builds a new list on each call, so inserting into it here does not
        // affect other callers.
        List<String> allServices = getOptionalServices();
        // Mandatory service i is inserted at index i, which keeps them in order ahead of the
        // optional ones: jonas.services "jmx,ejb,web" gives [registry, jmx, ejb, web].
        for (int i = 0; i < fieldGetMandatoryServices().size(); i++) {
            allServices.add(i, fieldGetMandatoryServices().get(i));
        }
        return allServices;
    }

    
    private List<String> getOptionalServicesImpl() {
        String[] declaredServices = fieldGetServerProperties().getValueAsArray("jonas.services");
        List<String> optionalServices = new ArrayList<String>();
        for (int i = 0; i < declaredServices.length; i++) {
            String declaredService = declaredServices[i];
            // Order follows jonas.services, and mandatory names listed there are skipped because
            // they are handled separately: "registry,ejb,web" yields [ejb, web].
            if (! fieldGetMandatoryServices().contains(declaredService)) {
                optionalServices.add(declaredService);
            }
        }
        return optionalServices;
    }

    
    private boolean isConfigurationModifiedImpl(Dictionary<String, String> storedProperties,
            Dictionary<String, String> newProperties) {
        // Remove OSGi configuration properties before comparing
        storedProperties.remove("service.pid");
        storedProperties.remove("service.factoryPid");
        storedProperties.remove("service.bundleLocation");

        // New or deleted properties for the service
        if (storedProperties.size() != newProperties.size()) {
            return true;
        }
        // Parse all properties of the service currently stored in the OSGi Registry
        Enumeration<String> enProps = storedProperties.keys();
        // With equal sizes, finding every stored key in newProperties with an equal value proves
        // that both hold the same pairs; the first difference returns true.
        while (enProps.hasMoreElements()) {
            String key = enProps.nextElement();
            // Check if the property has been deleted
            if (newProperties.get(key) == null) {
                return true;
            }
            // Compare stored and new values
            if (! storedProperties.get(key).equals(newProperties.get(key))) {
                return true;
            }
        }
        return false;
    }

    
    private Dictionary<String, String> getServicePropertiesImpl(String service) {
        Dictionary<String, String> props = new Hashtable<String, String>();
        // Only the keys come from getConfigFileEnv; each value is read back through getValue.
        Iterator<?> it = fieldGetServerProperties().getConfigFileEnv().keySet().iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            String servicePrefix = JONAS_SERVICE + "." + service + ".";
            // The prefix ends with a dot, so for "ejb" the key "jonas.service.ejb.pool" becomes
            // "pool" and "jonas.service.ejb.class" becomes "class", while "jonas.service.ejbx.a"
            // does not match.
            if (name.startsWith(servicePrefix)) {
                String value = fieldGetServerProperties().getValue(name);
                name = name.substring(servicePrefix.length());
                props.put(name, value);
            }
        }
        return props;
    }

    
    private long getLastModificationImpl() {
        // The file checked is conf/jonas.properties under the JOnAS base directory.
        File conf = new File(JProp.getJonasBase(), "conf");
        File jonasPropertyFile = new File(conf, "jonas.properties");
        // File.lastModified returns 0 when the file does not exist, so a missing file yields a
        // timestamp of 0, which is compared like any other.
        return jonasPropertyFile.lastModified();
    }

    
    private List<String> reverseListImpl(List<String> list) {
        List<String> reversedList = new ArrayList<String>();
        Iterator<String> it = list.iterator();
        while (it.hasNext()) {
            String element = it.next();
            // Inserting each element at index 0 reverses the order: [a, b, c] becomes [c, b, a].
            // The input list is not changed.
            reversedList.add(0, element);
        }
        return reversedList;
    }

    
    /**
     * Lists every stored configuration. The server configuration is always kept, and so are
     * configurations with no "jonas.service" value, which belong to others. A configuration whose
     * "jonas.service" value is not a current mandatory or optional service is deleted.
     */
    private void deleteOldConfigurationsImpl() throws Exception {
        Configuration[] storedConfigurations = fieldGetConfigurationAdmin().listConfigurations(null);
        // There are stored configurations
        for (int i = 0 ; i < storedConfigurations.length ; i++) {
            Configuration configuration = storedConfigurations[i];
            String serviceName = (String) configuration.getProperties().get(JONAS_SERVICE);
            // Delete old configurations (but do not remove jonas server configuration)
            if (serviceName != null && ! configuration.getPid().equals(SERVER_CONFIG) && ! getAllServices().contains(serviceName)) {
                configuration.delete();
            }
        }
    }

    
    private void loadServerPropertiesImpl() {
        // Creates a new JProp in place of the old one; doUpdateServiceConfigurations calls this to
        // pick up an edited jonas.properties.
        fieldSetServerProperties(new JProp());
    }

    
    /**
     * Called by Configuration Admin as a plugin before a configuration is delivered. When
     * jonas.properties has changed, the current properties of the service named by "jonas.service"
     * are written into the dictionary being delivered, and then all services are brought up to
     * date. A failure is thrown to Configuration Admin, which logs it.
     */
    private void modifyConfigurationImpl(ServiceReference serviceReference, Dictionary storedProperties) {
        try {
            // doUpdateServiceConfigurations stores the new timestamp when it returns true. As a
            // result, only the first plugin call after the file changes does this work, and later
            // calls leave the dictionary as delivered.
            if (doUpdateServiceConfigurations()) {
                String serviceName = (String) storedProperties.get(JONAS_SERVICE);
                Dictionary<String, String> newProperties = getServiceProperties(serviceName);
                // Set properties in the modified configuration
                Enumeration<String> enProps = newProperties.keys();
                while (enProps.hasMoreElements()) {
                    String key = enProps.nextElement();
                    // Keys present in the file overwrite those in the delivered dictionary, while
                    // keys no longer in the file remain in it.
                    storedProperties.put(key, newProperties.get(key));
                }
                // Every service is then created or updated, mandatory ones first, so the other
                // stored configurations follow the new file.
                manageServiceConfigurations(getAllServices(), false);
            }
        } catch (Exception e) {
            // Rethrown unchecked because modifyConfiguration cannot declare checked exceptions; an
            // unknown service name also ends up here.
            throw new IllegalStateException("Cannot update the service configurations", e);
        }
    }

    
    private void setConfigurationAdminImpl(ConfigurationAdmin configurationAdmin) {
        // Must run before configure and any other method that reads or writes configurations,
        // since they all use this reference directly.
        fieldSetConfigurationAdmin(configurationAdmin);
    }

    
    private void bindServiceManagerImpl(ServiceManager serviceManager) {
        // The stored manager is told to update whenever doUpdateServiceConfigurations sees a
        // changed jonas.properties.
        fieldSetServiceManager(serviceManager);
    }

    
    private void unbindServiceManagerImpl(ServiceManager serviceManager) {
        // Clears the reference whatever instance is passed, so doUpdateServiceConfigurations skips
        // the update notice from then on.
        fieldSetServiceManager(null);
    }
/**
 * Sets the instance manager and records which fields and methods it intercepts.
 *
 * @param manager Instance manager.
 */
    private void setInstanceManager(InstanceManager manager) {
        // With no manager, nothing is intercepted or wrapped: every flag keeps its false default
        // and the object works as a plain class.
        if (manager == null) {
            return;
        }
        instanceManager=manager;
        // Each registered field name turns on its intercepted flag, so that field's getter and
        // setter go through onGet and onSet from then on.
        Set registredFields = instanceManager.getRegistredFields();
        if (registredFields != null) {
            if (registredFields.contains("serverProperties")) {
                this.serverPropertiesIntercepted = true;
                }
            if (registredFields.contains("serviceManager")) {
                this.serviceManagerIntercepted = true;
                }
            if (registredFields.contains("bc")) {
                this.bcIntercepted = true;
                }
            if (registredFields.contains("configurationAdmin")) {
                this.configurationAdminIntercepted = true;
                }
            if (registredFields.contains("isRunnable")) {
                this.isRunnableIntercepted = true;
                }
            if (registredFields.contains("logger")) {
                this.loggerIntercepted = true;
                }
            if (registredFields.contains("mandatoryServices")) {
                this.mandatoryServicesIntercepted = true;
                }
        }
        // The method ids checked here must match, character for character, the ids the wrappers
        // pass to onEntry, onExit and onError.
        Set registredMethods = instanceManager.getRegistredMethods();
        if (registredMethods != null) {
            if (registredMethods.contains("configure")) {
                this.configureWrapped=true;
            }
            if (registredMethods.contains("updateServiceConfigurations")) {
                this.updateServiceConfigurationsWrapped=true;
            }
            if (registredMethods.contains("deleteServiceConfigurations")) {
                this.deleteServiceConfigurationsWrapped=true;
            }
            if (registredMethods.contains("haltServer")) {
                this.haltServerWrapped=true;
            }
            if (registredMethods.contains("updateServiceConfiguration$java_lang_String")) {
                this.updateServiceConfigurationWrapped=true;
            }
            if (registredMethods.contains("deleteServiceConfiguration$java_lang_String")) {
                this.deleteServiceConfigurationWrapped=true;
            }
            if (registredMethods.contains("matchService$java_lang_String")) {
                this.matchServiceWrapped=true;
            }
            if (registredMethods.contains("doUpdateServiceConfigurations")) {
                this.doUpdateServiceConfigurationsWrapped=true;
            }
            if (registredMethods.contains("manageServiceConfigurations$java_util_List$boolean")) {
                this.manageServiceConfigurationsWrapped=true;
            }
            if (registredMethods.contains("removeDuplicateServices$java_util_List")) {
                this.removeDuplicateServicesWrapped=true;
            }
            if (registredMethods.contains("getMandatoryServices")) {
                this.getMandatoryServicesWrapped=true;
            }
            if (registredMethods.contains("getAllServices")) {
                this.getAllServicesWrapped=true;
            }
            if (registredMethods.contains("getOptionalServices")) {
                this.getOptionalServicesWrapped=true;
            }
            if (registredMethods.contains("isConfigurationModified$java_util_Dictionary$java_util_Dictionary")) {
                this.isConfigurationModifiedWrapped=true;
            }
            if (registredMethods.contains("getServiceProperties$java_lang_String")) {
                this.getServicePropertiesWrapped=true;
            }
            if (registredMethods.contains("getLastModification")) {
                this.getLastModificationWrapped=true;
            }
            if (registredMethods.contains("reverseList$java_util_List")) {
                this.reverseListWrapped=true;
            }
            if (registredMethods.contains("deleteOldConfigurations")) {
                this.deleteOldConfigurationsWrapped=true;
            }
            if (registredMethods.contains("loadServerProperties")) {
                this.loadServerPropertiesWrapped=true;
            }
            if (registredMethods.contains("modifyConfiguration$org_osgi_framework_ServiceReference$java_util_Dictionary")) {
                this.modifyConfigurationWrapped=true;
            }
            if (registredMethods.contains("setConfigurationAdmin$org_osgi_service_cm_ConfigurationAdmin")) {
                this.setConfigurationAdminWrapped=true;
            }
            if (registredMethods.contains("bindServiceManager$org_ow2_jonas_management_ServiceManager")) {
                this.bindServiceManagerWrapped=true;
            }
            if (registredMethods.contains("unbindServiceManager$org_ow2_jonas_management_ServiceManager")) {
                this.unbindServiceManagerWrapped=true;
            }
        }
    }

        public ComponentInstance getComponentInstance() {
        // Null when the object was built through the public constructor.
        return this.instanceManager;
    }

}
