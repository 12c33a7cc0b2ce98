/*
 * Turns a TwisTorr 84 turbo pump's status into a PathFinder DeviceState. The pump's id is fixed at
 * construction and is returned as its switch device.
 */
package org.galvirio.ccs.subsystem.pathfinder;

import java.util.EnumMap;
import java.util.Map;

import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.twistorr.TwisTorr84;
import org.galvirio.ccs.subsystem.common.devices.turbopump.TwisTorr84Device;
import org.galvirio.ccs.subsystem.pathfinder.constants.DeviceState;

/**
 * A turbo pump of the PathFinder, the switch device of the given id.
 */
public class VacTurboDevice extends TwisTorr84Device {

    /**
     * Each pump status is mapped to a device state. A status with no entry makes getDeviceState
     * return null.
     */
    private static final Map<TwisTorr84.PumpStatus, DeviceState> STATES = new EnumMap<>(TwisTorr84.PumpStatus.class);

    static {
        STATES.put(TwisTorr84.PumpStatus.STOP, DeviceState.STOPPED);
        STATES.put(TwisTorr84.PumpStatus.WAIT_INTLK, DeviceState.WAITING);
        STATES.put(TwisTorr84.PumpStatus.STARTING, DeviceState.STARTNG);
        STATES.put(TwisTorr84.PumpStatus.NORMAL, DeviceState.NORMAL);
        STATES.put(TwisTorr84.PumpStatus.BRAKING, DeviceState.BRAKING);
        STATES.put(TwisTorr84.PumpStatus.FAIL, DeviceState.FAILED);
        STATES.put(TwisTorr84.PumpStatus.AUTO_TUNING, DeviceState.AUTOTUN);
    }

    private final int deviceId;

    public VacTurboDevice(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getSwitchDevice() {
        return deviceId;
    }

    /** The pump's state, or null when it cannot be read. */
    public DeviceState getDeviceState() {
        try {
            // A status absent from STATES gives null, the same result as a failed read.
            return STATES.get(readTurboStatus());
        } catch (DriverException e) {
            return null;
        }
    }
}
