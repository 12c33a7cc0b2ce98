package org.galvirio.ccs.messaging;

import java.io.File;
import java.nio.file.Files;

import org.galvirio.ccs.bootstrap.BootstrapTestUtils;

/**
 * Base of the tests that start agents: they run on the given transport (the in-process
 * {@code mock:single} by default), and keep their configuration files in a new temporary
 * directory.
 */
public class CcsTestCaseTemplate {

    public CcsTestCaseTemplate() {
        this("mock:single");
    }

    public CcsTestCaseTemplate(String transport) {
        try {
            File dir = Files.createTempDirectory("ccs-config").toFile();
            dir.deleteOnExit();
            BootstrapTestUtils.setDefaultProperty("org.galvirio.ccs.config.dir", dir.getPath());
        } catch (java.io.IOException x) {
            throw new IllegalStateException(x);
        }
        System.setProperty("org.galvirio.ccs.transport", transport);
        BootstrapTestUtils.setDefaultProperty("org.galvirio.ccs.transport", transport);
    }

    /** The agent name a test gives an agent it boots; a configuration file may be named after it. */
    protected String genTestName(String seed) {
        return seed;
    }
}
