package org.galvirio.ccs.bootstrap;

/** Sets the bootstrap up for tests. */
public class BootstrapTestUtils {

    private BootstrapTestUtils() {
    }

    /**
     * Starts the bootstrap afresh, finding resources in the package of the given test class
     * before the class path root.
     */
    public static void initializeBootstrap(Class<?> testClass) {
        System.setProperty("org.galvirio.ccs.resource.path", testClass.getPackage().getName().replace('.', '/'));
        BootstrapResourceUtils.reset();
    }

    /** Sets a default bootstrap property, which a system property of the same name overrides. */
    public static void setDefaultProperty(String key, String value) {
        BootstrapResourceUtils.defaults.setProperty(key, value);
        BootstrapResourceUtils.reset();
    }
}
