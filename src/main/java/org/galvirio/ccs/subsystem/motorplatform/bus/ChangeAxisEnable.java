package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;

/**
 * Command to enable or disable the drive of one motor-platform axis.
 */
public class ChangeAxisEnable implements Serializable {

    /** Fixed: the PLC echoes this value back to acknowledge the command. */
    private static final long serialVersionUID = 1L;

    private final String axisName;
    private final boolean enabled;

    public ChangeAxisEnable(String axisName, boolean enabled) {
        this.axisName = axisName;
        this.enabled = enabled;
    }

    public String getAxisName() {
        return axisName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return "ChangeAxisEnable{axis=" + axisName + ", enabled=" + enabled + "}";
    }
}
