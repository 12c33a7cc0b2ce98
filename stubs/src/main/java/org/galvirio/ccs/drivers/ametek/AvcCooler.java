// Stand-in for the driver of the AVC cryocooler controller (no cooler or serial line here): a
// cooler model kept in memory. What is set reads back; the cold-head temperature moves toward
// the set point while the cooler is on and toward ambient while it is off, and the power
// follows the temperature difference it works against.
package org.galvirio.ccs.drivers.ametek;

import org.galvirio.ccs.drivers.commons.DriverConstants;
import org.galvirio.ccs.drivers.commons.DriverException;

public class AvcCooler {

    public enum Mode {
        OFF, ON
    }

    private static final double AMBIENT_K = 295.0;
    private static final double TIME_CONSTANT_S = 60.0;
    private static final double MAX_POWER_W = 240.0;

    private boolean open;
    private Mode mode = Mode.OFF;
    private double setPointK = 150.0;
    private double maxPower = MAX_POWER_W;
    private double kp, ki, kd;
    private double temperatureK = AMBIENT_K;
    private long lastUpdate = System.currentTimeMillis();

    public synchronized void open(DriverConstants.ConnType type, String device, int baud) throws DriverException {
        if (device == null || device.isEmpty()) {
            throw new DriverException("No device given");
        }
        open = true;
        lastUpdate = System.currentTimeMillis();
    }

    public synchronized void close() throws DriverException {
        open = false;
    }

    private void check() throws DriverException {
        if (!open) {
            throw new DriverException("Device not open");
        }
        long now = System.currentTimeMillis();
        double dt = (now - lastUpdate) / 1000.0;
        lastUpdate = now;
        double target = mode == Mode.ON ? setPointK : AMBIENT_K;
        temperatureK += (target - temperatureK) * (1 - Math.exp(-dt / TIME_CONSTANT_S));
    }

    public synchronized String getProductType() throws DriverException {
        check();
        return "AVC cooler stand-in";
    }

    public synchronized String getFWVersion() throws DriverException {
        check();
        return "0";
    }

    public synchronized Mode getMode() throws DriverException {
        check();
        return mode;
    }

    public synchronized void setMode(Mode mode) throws DriverException {
        check();
        this.mode = mode;
    }

    public synchronized void setProportional(double v) throws DriverException {
        check();
        kp = v;
    }

    public synchronized void setIntegral(double v) throws DriverException {
        check();
        ki = v;
    }

    public synchronized void setDerivative(double v) throws DriverException {
        check();
        kd = v;
    }

    /** The set point, in kelvin. */
    public synchronized double getTemperature() throws DriverException {
        check();
        return setPointK;
    }

    public synchronized void setTemperature(double kelvin) throws DriverException {
        check();
        setPointK = kelvin;
    }

    /** The cold-head temperature, in kelvin. */
    public synchronized double readTemperature() throws DriverException {
        check();
        return temperatureK;
    }

    /** The maximum power set, in watts. */
    public synchronized double getPower() throws DriverException {
        check();
        return maxPower;
    }

    public synchronized void setPower(double watts) throws DriverException {
        check();
        maxPower = watts;
    }

    /** The power drawn now: none while off, else in proportion to the lift from ambient. */
    public synchronized double readPower() throws DriverException {
        check();
        return mode == Mode.OFF ? 0.0 : Math.min(maxPower, maxPower * (AMBIENT_K - temperatureK) / (AMBIENT_K - 40.0));
    }

    /** The error code: 0 when none. */
    public synchronized int getError() throws DriverException {
        check();
        return 0;
    }

    /** The reject (warm side) temperature, in kelvin: ambient plus the heat rejected. */
    public synchronized double readRejectTemp() throws DriverException {
        check();
        return AMBIENT_K + readPower() / 20.0;
    }
}
