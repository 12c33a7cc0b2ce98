package org.galvirio.ccs.subsystem.vacuum;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.subsystem.common.devices.pluto.PlutoDevice;
import org.galvirio.ccs.subsystem.vacuum.constants.DeviceState;
import org.galvirio.ccs.subsystem.vacuum.constants.Switches;

/**
 * The vacuum PLC, read and set through its Pluto gateway. Its data areas: 0 the switches (bit n
 * being the PLC's switch channel n), 1 the active latches, 2 the latched ones, 3 the running
 * conditions, 4 the latch resets, which clearLatch pulses. The PLC is alive while its gateway
 * answers.
 */
public class VacPlutoDevice extends PlutoDevice implements SwitchDevice {

    private static final int AREA_SWITCHES = 0;
    private static final int AREA_LATCH_ACTIVE = 1;
    private static final int AREA_LATCH_LATCHED = 2;
    private static final int AREA_CONDITIONS = 3;
    private static final int AREA_LATCH_RESET = 4;

    private static final Logger LOG = Logger.getLogger(VacPlutoDevice.class.getName());

    public VacPlutoDevice() {
        super(5);
    }

    @Override
    public int getSwitchDevice() {
        return Switches.DEVC_PLC;
    }

    @Override
    public void setSwitch(int sw, boolean on) throws DriverException {
        writeSwitch(AREA_SWITCHES, sw, on);
    }

    @Override
    public Boolean isSwitchOn(int sw) {
        return readSwitch(AREA_SWITCHES, sw);
    }

    /** A switch's valve state: OPEN, SHUT, or OFFLINE when the PLC cannot be read. */
    public DeviceState getSwitchState(int sw) {
        Boolean on = isSwitchOn(sw);
        return on == null ? DeviceState.OFFLINE : on ? DeviceState.OPEN : DeviceState.SHUT;
    }

    /** True while the PLC answers, null when it cannot be reached. */
    public Boolean isPLCActive() {
        return isOnline() ? Boolean.TRUE : null;
    }

    public Boolean isLatchActive(int cond) {
        return readSwitch(AREA_LATCH_ACTIVE, cond);
    }

    public Boolean isLatchLatched(int cond) {
        return readSwitch(AREA_LATCH_LATCHED, cond);
    }

    public Boolean isConditionActive(int cond) {
        return readSwitch(AREA_CONDITIONS, cond);
    }

    public void clearLatch(int cond) {
        try {
            writeSwitch(AREA_LATCH_RESET, cond, true);
            writeSwitch(AREA_LATCH_RESET, cond, false);
        } catch (DriverException e) {
            LOG.log(Level.SEVERE, "Error clearing latch {0} of {1}: {2}", new Object[]{cond, getFullName(), e});
        }
    }
}
