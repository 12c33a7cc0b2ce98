package org.galvirio.ccs.config;

import org.galvirio.ccs.bus.Status;

/**
 * Sent on the status bus by a process that is booting: the subsystem, configuration and tag it
 * asks for (empty when it leaves the choice to the boot host), its origin being where the boot
 * host sends its {@link BootCommand}.
 */
public class BootStatus extends Status {

    private static final long serialVersionUID = 1L;
    private final String subsystemName;
    private final String configName;
    private final String tag;
    private boolean inTestContext;

    public BootStatus(String subsystemName, String configName, String tag) {
        this.subsystemName = subsystemName;
        this.configName = configName;
        this.tag = tag;
    }

    public String getSubsystemName() {
        return subsystemName;
    }

    public String getConfigName() {
        return configName;
    }

    public String getTag() {
        return tag;
    }

    /** Whether the booting process runs in a test. */
    public boolean isInTestContext() {
        return inTestContext;
    }

    public void setInTestContext(boolean inTestContext) {
        this.inTestContext = inTestContext;
    }

    @Override
    public String toString() {
        return "BootStatus{" + subsystemName + ", " + configName + ", " + tag + " from " + getOrigin() + "}";
    }
}
