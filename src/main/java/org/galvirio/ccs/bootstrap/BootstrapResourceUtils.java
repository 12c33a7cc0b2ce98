package org.galvirio.ccs.bootstrap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Finds the program's resources and its bootstrap properties.
 * <p>
 * Resources are looked for by name on the class path, first in each package folder named by
 * the system property {@code org.galvirio.ccs.resource.path} (comma separated), then at the
 * root. The bootstrap properties are the defaults set by {@link BootstrapTestUtils} and the
 * file {@code ccsGlobal.properties} when one is on the class path, overlaid by the system
 * properties.
 */
public class BootstrapResourceUtils {

    static final Properties defaults = new Properties();
    private static Properties bootstrapProperties;

    private BootstrapResourceUtils() {
    }

    /** The bootstrap properties: one shared instance, that callers may change. */
    public static synchronized Properties getBootstrapSystemProperties() {
        if (bootstrapProperties == null) {
            Properties p = new Properties();
            try (InputStream in = getBootstrapResource("ccsGlobal.properties")) {
                if (in != null) {
                    p.load(in);
                }
            } catch (IOException x) {
                throw new RuntimeException("Cannot read ccsGlobal.properties", x);
            }
            p.putAll(defaults);
            p.putAll(System.getProperties());
            bootstrapProperties = p;
        }
        return bootstrapProperties;
    }

    /**
     * The configuration directory: the bootstrap property {@code org.galvirio.ccs.config.dir},
     * by default {@code ~/.ccs/config}.
     */
    public static File getConfigDirectory() {
        return new File(getBootstrapSystemProperties().getProperty("org.galvirio.ccs.config.dir",
                System.getProperty("user.home") + File.separator + ".ccs" + File.separator + "config"));
    }

    static synchronized void reset() {
        bootstrapProperties = null;
    }

    /** The URL of a resource found by name, or null. */
    public static URL getResourceURL(String name) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = BootstrapResourceUtils.class.getClassLoader();
        }
        String path = System.getProperty("org.galvirio.ccs.resource.path", "");
        for (String dir : path.split(",")) {
            dir = dir.trim();
            if (!dir.isEmpty()) {
                URL url = cl.getResource(dir.endsWith("/") ? dir + name : dir + "/" + name);
                if (url != null) {
                    return url;
                }
            }
        }
        return cl.getResource(name.startsWith("/") ? name.substring(1) : name);
    }

    /** The content of a resource found by name, or null. */
    public static InputStream getBootstrapResource(String name) {
        URL url = getResourceURL(name);
        try {
            return url == null ? null : url.openStream();
        } catch (IOException x) {
            return null;
        }
    }
}
