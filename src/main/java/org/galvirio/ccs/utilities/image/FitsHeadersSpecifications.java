package org.galvirio.ccs.utilities.image;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;

/**
 * The specifications of the FITS headers, by name: {@code primary} and {@code extended}, read
 * once from the resources {@code primary.spec} and {@code extended.spec} (one left out when
 * there is no such resource).
 */
public final class FitsHeadersSpecifications {

    private static final String[] NAMES = {"primary", "extended"};
    private static Map<String, HeaderSpecification> specifications;

    private FitsHeadersSpecifications() {
    }

    public static synchronized Map<String, HeaderSpecification> getHeaderSpecifications() {
        if (specifications == null) {
            Map<String, HeaderSpecification> read = new LinkedHashMap<>();
            for (String name : NAMES) {
                URL url = BootstrapResourceUtils.getResourceURL(name + ".spec");
                if (url == null) {
                    continue;
                }
                try (InputStream in = url.openStream()) {
                    read.put(name, HeaderSpecification.read(name, in));
                } catch (IOException x) {
                    throw new UncheckedIOException(x);
                }
            }
            specifications = Collections.unmodifiableMap(read);
        }
        return specifications;
    }
}
