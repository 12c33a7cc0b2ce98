package org.galvirio.ccs.configuration;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.galvirio.ccs.config.NamesAndTag;
import org.galvirio.ccs.config.WriterProvider;

/**
 * Keeps the configurations a subsystem saves in memory, as files named after their subsystem,
 * configuration and tag ({@code ConfigUtils.baseNameFromNames} plus {@code .properties}), in a
 * folder of their category when they have one; a test reads them back by file name.
 */
public class TestWriterProvider implements WriterProvider {

    private final Map<String, StringWriter> files = new HashMap<>();

    private static String fileName(NamesAndTag names, String category) {
        return (category.isEmpty() ? "" : category + "/") + names + ".properties";
    }

    @Override
    public synchronized PrintWriter getPrintWriter(NamesAndTag names, String category) {
        StringWriter w = new StringWriter();
        files.put(fileName(names, category), w);
        return new PrintWriter(w);
    }

    @Override
    public Properties getConfigurationProperties(NamesAndTag names, String category) {
        return getConfigurationProperties(fileName(names, category));
    }

    /** Told no subsystem name, the configuration is that of the subsystem named after the tag. */
    @Override
    public PrintWriter getPrintWriter(String configName, String tag, String category) {
        return getPrintWriter(new NamesAndTag(tag, configName, tag), category);
    }

    @Override
    public Properties getConfigurationProperties(String configName, String tag, String category) {
        return getConfigurationProperties(new NamesAndTag(tag, configName, tag), category);
    }

    /** The configuration saved in the file of that name (its extension may be left out), or null. */
    public synchronized Properties getConfigurationProperties(String fileName) {
        StringWriter w = files.get(fileName.endsWith(".properties") ? fileName : fileName + ".properties");
        if (w == null) {
            return null;
        }
        Properties p = new Properties();
        try {
            p.load(new StringReader(w.toString()));
        } catch (IOException x) {
            throw new UncheckedIOException(x);
        }
        return p;
    }
}
