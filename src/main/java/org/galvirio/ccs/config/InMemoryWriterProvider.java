package org.galvirio.ccs.config;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/** Keeps saved configurations in memory, for as long as the process runs. */
public class InMemoryWriterProvider implements WriterProvider {

    private static InMemoryWriterProvider instance;
    private final Map<String, StringWriter> files = new HashMap<>();

    /** A new, empty provider, which becomes the one the configurations are saved to. */
    public static synchronized InMemoryWriterProvider newInstance() {
        instance = new InMemoryWriterProvider();
        LocalConfigurationProxy.setWriterProvider(instance);
        return instance;
    }

    /** The provider made last, or a new one. */
    public static synchronized InMemoryWriterProvider getInstance() {
        return instance != null ? instance : newInstance();
    }

    private static String key(String configName, String tag, String category) {
        return configName + "\u0000" + tag + "\u0000" + category;
    }

    @Override
    public synchronized PrintWriter getPrintWriter(String configName, String tag, String category) {
        StringWriter w = new StringWriter();
        files.put(key(configName, tag, category), w);
        return new PrintWriter(w);
    }

    @Override
    public synchronized Properties getConfigurationProperties(String configName, String tag, String category) throws IOException {
        StringWriter w = files.get(key(configName, tag, category));
        if (w == null) {
            return null;
        }
        Properties p = new Properties();
        p.load(new StringReader(w.toString()));
        return p;
    }
}
