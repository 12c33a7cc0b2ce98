package org.galvirio.ccs.subsystem.common.devices.pluto;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.pluto.Pluto;
import org.galvirio.ccs.monitor.Channel;
import org.galvirio.ccs.monitor.Device;
import org.galvirio.ccs.monitor.MonitorLogUtils;

/**
 * A PLUTO safety PLC, read through its gateway at {@code node}: its data areas of 16 bits. A
 * channel reads one bit, its hwChan being area * 16 + bit. Bits are written with
 * {@link #writeSwitch}.
 */
public class PlutoDevice extends Device {

    @ConfigurationParameter(isFinal = true, description = "Network node of the PLC gateway")
    protected volatile String node;

    private final int numAreas;
    private final Pluto plu = new Pluto();

    public PlutoDevice(int numAreas) {
        this.numAreas = numAreas;
    }

    public int getNumAreas() {
        return numAreas;
    }

    @Override
    protected void initDevice() {
        if (node == null) {
            MonitorLogUtils.reportConfigError(log, name, "node", "is missing");
        }
        fullName = "Pluto PLC (" + node + ")";
    }

    @Override
    protected void initialize() {
        try {
            plu.open(node);
            setOnline(true);
            initSensors();
            log.info("Connected to " + fullName);
        } catch (DriverException e) {
            if (!inited) {
                log.error("Error connecting to " + fullName + ": " + e);
            }
            close();
        }
        inited = true;
    }

    @Override
    protected void close() {
        try {
            plu.close();
        } catch (DriverException e) {
            // already closed
        }
    }

    @Override
    protected int[] checkChannel(Channel ch) throws Exception {
        if (ch.getHwChan() < 0 || ch.getHwChan() >= 16 * numAreas) {
            MonitorLogUtils.reportError(log, ch.getPath(), "hwChan", ch.getHwChan());
        }
        return new int[]{0, 0};
    }

    @Override
    protected double readChannel(Channel ch) {
        Boolean on = readSwitch(ch.getHwChan() / 16, ch.getHwChan() % 16);
        return on == null ? Double.NaN : on ? 1.0 : 0.0;
    }

    /** Whether a bit of a data area is set; null when the PLC cannot be read. */
    public Boolean readSwitch(int area, int bit) {
        if (!isOnline()) {
            return null;
        }
        try {
            return (plu.readArea(area) & (1 << bit)) != 0;
        } catch (DriverException e) {
            log.error("Error reading " + fullName + ": " + e);
            setOnline(false);
            return null;
        }
    }

    /** Sets or clears a bit of a data area. */
    public void writeSwitch(int area, int bit, boolean on) throws DriverException {
        if (area < 0 || area >= numAreas) {
            throw new DriverException("Invalid area " + area + " for " + getFullName());
        }
        plu.writeBit(area, bit, on);
    }
}
