/*
 * Boots the built bundles in Felix over a temporary JONAS_BASE and checks, through Configuration
 * Admin, how jonas.properties becomes one stored configuration per service. Each test writes the
 * file with write(), boots with start(), and may call restart() on the same storage folder, so
 * stored configurations and the component's stored date survive between runs. A ServiceManager
 * registered by the test counts update() calls, and configuration() finds a service's
 * configuration by its jonas.service property. System properties are JVM-wide, so setUp and
 * tearDown reset them.
 */
package org.ow2.jonas.services.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationPlugin;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.util.tracker.ServiceTracker;
import org.ow2.jonas.configuration.ConfigurationManager;
import org.ow2.jonas.management.ServiceManager;

/**
 * Starts the built bundle as the server does: in Felix, with Configuration Admin and iPOJO, on a
 * jonas.properties written by each test.
 */
public class JOnASConfigurationTest {

    /**
     * Gives each test fresh directories, deleted afterwards, so no JONAS_BASE or framework storage
     * carries over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reused by every start() within one test, so the bundle cache and the stored configurations
     * persist across restart().
     */
    private File storage;
    private File jonasProperties;
    /**
     * Modification time given to jonas.properties, in milliseconds. It starts at 0 and grows by
     * 10000 on each write().
     */
    private long modification;
    private Framework framework;
    /**
     * Fetched again on every start(), because services of a stopped framework can no longer be
     * used.
     */
    private ConfigurationManager manager;
    private ConfigurationAdmin configurationAdmin;
    /** Calls of update() on the ServiceManager that stands in for the server's */
    private final AtomicInteger updates = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        storage = folder.newFolder("cache");
        File jonasBase = folder.newFolder("base");
        jonasProperties = new File(new File(jonasBase, "conf"), "jonas.properties");
        jonasProperties.getParentFile().mkdirs();
        System.setProperty("jonas.base", jonasBase.getPath());
        // A leftover jonas.bootstrap would put the component in bootstrap mode. The default file
        // lists web twice to exercise duplicates.
        System.clearProperty("jonas.bootstrap");
        write("jmx,web,ejb,web", "9000");
    }

    @After
    public void tearDown() throws Exception {
        // Cleared even when the test failed, so bootstrap mode cannot reach the next test.
        System.clearProperty("jonas.bootstrap");
        if (framework != null) {
            framework.stop();
            framework.waitForStop(10000);
        }
    }

    /** Writes jonas.properties with another modification time */
    private void write(String services, String webPort) throws Exception {
        // Only registry and jmx sit outside jonas.services, and only web gets a port chosen by the
        // caller. No entries exist for any other service name.
        Files.write(jonasProperties.toPath(), Arrays.asList("jonas.services=" + services,
                "jonas.service.registry.class=registry.Factory", "jonas.service.registry.port=1099",
                "jonas.service.jmx.class=jmx.Factory",
                "jonas.service.web.class=web.Factory", "jonas.service.web.port=" + webPort,
                "jonas.service.ejb.class=ejb.Factory"));
        // An explicit time 10 s past the previous one makes every write look changed, even within
        // the file system's timestamp granularity. For example, the first write dates the file
        // 10000 ms after the epoch and the second 20000 ms.
        modification += 10000;
        jonasProperties.setLastModified(modification);
    }

    /** Starts the framework on the kept storage and waits until configure() has run */
    private void start() throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        // The same storage on every start lets a restart see what the previous run stored.
        config.put(Constants.FRAMEWORK_STORAGE, storage.getPath());
        // The tests share these API packages with the bundles.
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.cm;version=1.6.0,"
                + "org.ow2.jonas.configuration;version=1.0.0,org.ow2.jonas.management;version=1.0.0");
        framework = new FrameworkFactory().newFramework(config);
        framework.init();
        BundleContext context = framework.getBundleContext();
        // Registered before any bundle is installed, so it exists when configure() runs. Each
        // update() call increments the counter.
        context.registerService(ServiceManager.class, updates::incrementAndGet, null);
        // The felix.bundles system property names the directory of bundle jars. Jars whose names
        // contain gogo are not installed.
        for (File jar : new File(System.getProperty("felix.bundles")).listFiles()) {
            if (! jar.getName().contains("gogo")) {
                context.installBundle(jar.toURI().toString());
            }
        }
        // framework.start() does not start newly installed bundles, so the loop starts each one.
        // Starting the already active system bundle does nothing.
        framework.start();
        for (Bundle bundle : context.getBundles()) {
            bundle.start();
        }
        // ServerProperties is registered at the end of configure().
        service("org.ow2.jonas.properties.ServerProperties");
        // The casts work because the extra system packages give the test and the bundles the same
        // interface classes.
        manager = (ConfigurationManager) service(ConfigurationManager.class.getName());
        configurationAdmin = (ConfigurationAdmin) service(ConfigurationAdmin.class.getName());
    }

    /**
     * The old framework must be fully stopped before a new one is built on the same storage.
     */
    private void restart() throws Exception {
        framework.stop();
        framework.waitForStop(10000);
        start();
    }

    private Object service(String name) throws Exception {
        ServiceTracker<?, ?> tracker = new ServiceTracker<Object, Object>(framework.getBundleContext(), name, null);
        // All services: the test's own class path holds another copy of ServerProperties.
        tracker.open(true);
        // Returns null after 10 s without a match, and the assertion reports the service name.
        Object service = tracker.waitForService(10000);
        assertNotNull(name + " is not registered", service);
        return service;
    }

    /** The one configuration of the service, or null */
    private Configuration configuration(String service) throws Exception {
        // Configuration Admin returns null, not an empty array, when nothing matches.
        Configuration[] configurations = configurationAdmin.listConfigurations("(jonas.service=" + service + ")");
        if (configurations == null) {
            return null;
        }
        // Exactly one is required, so web, listed twice by default, must still give a single
        // configuration.
        assertEquals(1, configurations.length);
        return configurations[0];
    }

    private Object property(String service, String key) throws Exception {
        // Assumes the configuration exists; an absent one ends in a NullPointerException.
        return configuration(service).getProperties().get(key);
    }

    /** Changes the stored configuration of the service behind the component's back */
    private void tamper(String service) throws Exception {
        // The new dictionary replaces every stored property. jonas.service is kept so
        // configuration() still finds it, and port 1 appears in no file written here.
        Hashtable<String, Object> properties = new Hashtable<String, Object>();
        properties.put("jonas.service", service);
        properties.put("port", "1");
        configuration(service).update(properties);
    }

    @Test
    public void startConfiguresEachServiceOnceAndRegistersServerProperties() throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            start();
        } finally {
            System.setErr(stderr);
        }
        assertEquals("1099", property("registry", "port"));
        // The class value becomes the factory PID and, as the ejb check shows, is also stored as a
        // plain property.
        assertEquals("registry.Factory", configuration("registry").getFactoryPid());
        assertEquals("jmx.Factory", configuration("jmx").getFactoryPid());
        assertEquals("9000", property("web", "port"));
        assertEquals("ejb.Factory", property("ejb", "class"));
        // The -1 limit keeps trailing empty parts, so parts minus one counts occurrences. For
        // example, one warning gives two parts, hence 1.
        assertEquals(1, err.toString().split("Service 'web' declared many times", -1).length - 1);
    }

    @Test
    public void bootstrapModeDeletesAndCreatesNoOptionalConfiguration() throws Exception {
        start();
        assertNotNull(configuration("web"));
        // Set after the first start, so only the restart runs in bootstrap mode. Although the file
        // changed, web and ejb are deleted rather than rewritten, while registry and jmx stay.
        System.setProperty("jonas.bootstrap", "true");
        write("web,ejb", "9001");
        restart();
        assertNull(configuration("web"));
        assertNull(configuration("ejb"));
        assertNotNull(configuration("registry"));
        assertNotNull(configuration("jmx"));
    }

    @Test
    public void restartUpdatesConfigurationsOnlyWhenJonasPropertiesChanged() throws Exception {
        start();
        // The file is unchanged, so the restart must keep port 1 and never call update().
        tamper("web");
        restart();
        assertEquals("1", property("web", "port"));
        assertEquals(0, updates.get());

        Hashtable<String, Object> other = new Hashtable<String, Object>();
        other.put("key", "value");
        // A configuration without a jonas.service property, which the cleanup after the change
        // must leave alone.
        configurationAdmin.getConfiguration("other.pid", null).update(other);
        // Drops ejb and changes the web port. The restart rewrites web, deletes ejb, keeps jmx,
        // and calls update() exactly once.
        write("web", "9001");
        restart();
        assertEquals("9001", property("web", "port"));
        assertEquals("web.Factory", property("web", "class"));
        assertNull(configuration("ejb"));
        // Another bundle's configuration is kept.
        assertNotNull(configurationAdmin.listConfigurations("(service.pid=other.pid)"));
        assertNotNull(configuration("jmx"));
        assertEquals(1, updates.get());
    }

    @Test
    public void deleteThenUpdateServiceConfigurations() throws Exception {
        start();
        // Only services listed in jonas.services lose their configurations, so registry stays.
        manager.deleteServiceConfigurations();
        assertNull(configuration("web"));
        assertNull(configuration("ejb"));
        assertNotNull(configuration("registry"));
        // Recreated from the file, so the port is 9000 again.
        manager.updateServiceConfigurations();
        assertEquals("9000", property("web", "port"));
        assertNotNull(configuration("ejb"));
    }

    @Test
    public void updateAndDeleteOneServiceConfiguration() throws Exception {
        start();
        tamper("web");
        // Rewrites this service alone from the file, over the tampered port.
        manager.updateServiceConfiguration("web");
        assertEquals("9000", property("web", "port"));
        // Still free for the bundle of the web service
        assertNull(configuration("web").getBundleLocation());
        manager.deleteServiceConfiguration("web");
        assertNull(configuration("web"));
        assertNotNull(configuration("ejb"));
        try {
            // A name with no entries in the file gets no configuration and fails with this
            // message.
            manager.updateServiceConfiguration("unknown");
            fail("unknown service configured");
        } catch (Exception e) {
            assertEquals("Cannot create configuration for the 'unknown' service", e.getMessage());
        }
    }

    @Test
    public void serviceListsAndMatch() throws Exception {
        start();
        // Mandatory services come first in fixed order. Optional ones keep the order and
        // duplicates of jonas.services.
        assertEquals(Arrays.asList("registry", "jmx"), manager.getMandatoryServices());
        assertEquals(Arrays.asList("web", "ejb", "web"), manager.getOptionalServices());
        assertEquals(Arrays.asList("registry", "jmx", "web", "ejb", "web"), manager.getAllServices());
        assertTrue(manager.matchService("ejb"));
        assertEquals(false, manager.matchService("unknown"));
    }

    @Test
    public void pluginHandsTheChangedPropertiesToTheServiceFactory() throws Exception {
        start();
        BlockingQueue<Dictionary<String, ?>> delivered = new LinkedBlockingQueue<Dictionary<String, ?>>();
        // Stands in for the web service's factory and queues each delivered dictionary so the test
        // can wait for it.
        ManagedServiceFactory factory = new ManagedServiceFactory() {
            public String getName() {
                return "web";
            }
            public void updated(String pid, Dictionary<String, ?> properties) {
                delivered.add(properties);
            }
            public void deleted(String pid) {
            }
        };
        Hashtable<String, Object> properties = new Hashtable<String, Object>();
        // This PID equals the web configuration's factory PID, so that configuration, passed
        // through the plugin, is delivered to updated().
        properties.put(Constants.SERVICE_PID, "web.Factory");
        BundleContext context = framework.getBundleContext();
        ServiceRegistration<?> registration = context.registerService(ManagedServiceFactory.class, factory, properties);
        assertEquals("9000", delivered.poll(10, TimeUnit.SECONDS).get("port"));

        // The file changes while the framework runs, and registering the factory again forces a
        // new delivery.
        write("web,ejb", "9001");
        registration.unregister();
        context.registerService(ManagedServiceFactory.class, factory, properties);
        // The stored configuration still says 9000: the plugin gives the new value.
        assertEquals("9001", delivered.poll(10, TimeUnit.SECONDS).get("port"));
        // Noticing the change calls the ServiceManager once.
        assertEquals(1, updates.get());
        // The plugin also updated the stored configuration, which is delivered in turn.
        assertEquals("9001", delivered.poll(10, TimeUnit.SECONDS).get("port"));

        // A failure is thrown to the caller; Configuration Admin logs it.
        write("web,unknown", "9002");
        // unknown has no entries in the file. The plugin, called directly with a null reference
        // and this dictionary, wraps the failure; the cause carries the message.
        Hashtable<String, Object> stored = new Hashtable<String, Object>();
        stored.put("jonas.service", "web");
        try {
            ((ConfigurationPlugin) service(ConfigurationPlugin.class.getName())).modifyConfiguration(null, stored);
            fail("failure not reported");
        } catch (IllegalStateException e) {
            assertEquals("Cannot create configuration for the 'unknown' service", e.getCause().getMessage());
        }
    }

    @Test
    public void haltServerDeletesTheServerConfigurationAndStopsTheFramework() throws Exception {
        start();
        tamper("web");
        manager.haltServer();
        // haltServer stops the framework itself, and waitForStop then reports STOPPED.
        assertEquals(FrameworkEvent.STOPPED, framework.waitForStop(10000).getType());
        // Without the stored date, the next start configures every service again.
        start();
        // Port 9000 replaces the tampered 1, although jonas.properties has not changed since the
        // first start.
        assertEquals("9000", property("web", "port"));
    }
}
