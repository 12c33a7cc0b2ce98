package org.galvirio.ccs.subsystem.refrig.data;

import org.galvirio.ccs.subsystem.monitor.data.MonitorChan;

/**
 * A channel of an older refrigeration test stand as it stands: a monitored channel.
 */
public class RefrigChannel extends MonitorChan {

    private static final long serialVersionUID = 1L;

    public RefrigChannel(String name, String description, String units, double lowLimit, double highLimit, double value) {
        super(name, description, units, lowLimit, highLimit, value);
    }
}
