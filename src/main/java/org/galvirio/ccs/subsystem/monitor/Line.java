package org.galvirio.ccs.subsystem.monitor;

import org.galvirio.ccs.framework.ConfigurableComponent;

/**
 * An output line (power, alarm...) of a monitored device, driven by an {@link Alarm} or by the
 * module: {@code set(true)} turns the device's hardware line on.
 */
public class Line extends ConfigurableComponent {

    String devcName;
    int hwLine;

    Device devc;

    public Line(String devName, int line) {
        this.devcName = devName;
        this.hwLine = line;
    }

    void configure(Monitor mon) {
        try {
            devc = mon.getDevice(devcName);
            if (devc == null) {
                mon.reportError(getName(), "device name", devcName);
            }
            devc.checkLine(getName(), hwLine);
            devc.addLine(hwLine);
        } catch (Exception ex) {
            // Already reported; the line stays unconnected.
            devc = null;
        }
    }

    public void set(boolean on) {
        if (devc != null) {
            devc.setLine(hwLine, on);
        }
    }
}
