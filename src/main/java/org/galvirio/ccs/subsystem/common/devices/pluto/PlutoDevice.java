package org.galvirio.ccs.subsystem.common.devices.pluto;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.pluto.Pluto;
import org.galvirio.ccs.monitor.Channel;
import org.galvirio.ccs.monitor.Device;
import org.galvirio.ccs.monitor.MonitorLogUtils;

/**
 * A PLUTO safety PLC, read through its gateway at {@code node}: its data areas of 16 bits. A
 * channel reads one bit, its hwChan being area * 16 + bit. Bits are written with
 * {@link #writeSwitch}. An agent reads the bits of its state within {@link #readAtOnce}, which
 * reads each area from the PLC once.
 */
public class PlutoDevice extends Device {

    @ConfigurationParameter(isFinal = true, description = "Network node of the PLC gateway")
    protected volatile String node;

    private final int numAreas;
    private final Pluto plu = new Pluto();
    // The areas read so far by the thread's readAtOnce, by area; none outside it
    private final ThreadLocal<Map<Integer, Integer>> heldAreas = new ThreadLocal<>();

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

    /**
     * Runs a reading of several bits (an agent's state) with each data area read from the PLC
     * once, at its first use, so that the bits are of one moment.
     */
    public <T> T readAtOnce(Supplier<T> reading) {
        heldAreas.set(new HashMap<>());
        try {
            return reading.get();
        } finally {
            heldAreas.remove();
        }
    }

    /** Whether a bit of a data area is set; null when the PLC cannot be read. */
    public Boolean readSwitch(int area, int bit) {
        Map<Integer, Integer> held = heldAreas.get();
        Integer bits = held == null ? readArea(area) : held.computeIfAbsent(area, this::readArea);
        return bits == null ? null : (bits & (1 << bit)) != 0;
    }

    /** The bits of a data area; null when the PLC cannot be read. */
    private Integer readArea(int area) {
        if (!isOnline()) {
            return null;
        }
        try {
            return plu.readArea(area);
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
