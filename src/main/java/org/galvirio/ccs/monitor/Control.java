package org.galvirio.ccs.monitor;

import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.commons.annotations.LookupPath;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * A control (output) channel of a device: a child of the {@link Device} in the description,
 * with the device's hardware channel number {@code hwChan}. The monitor configures it with its
 * device once the device's own configuration is checked.
 */
public class Control implements HasLifecycle {

    @LookupName
    private String controlName;
    @LookupPath
    private String controlPath;

    protected String description;
    protected int hwChan;
    protected Device devc;
    protected Monitor mon;
    protected Logger log;

    /** Called by the monitor, after the device's {@code initDevice}. */
    protected void configure(Monitor mon, Device devc) {
        this.mon = mon;
        this.devc = devc;
        this.log = mon.getLogger();
    }

    public String getName() {
        return controlName;
    }

    public String getPath() {
        return controlPath;
    }

    public String getDescription() {
        return description;
    }

    public int getHwChan() {
        return hwChan;
    }

    public Device getDevice() {
        return devc;
    }
}
