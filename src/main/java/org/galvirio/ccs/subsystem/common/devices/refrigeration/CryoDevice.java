/*
 * Declares the contract for a cryogenic temperature controller, where control loops addressed by
 * int index carry set points, limits, heater range, input source and PID terms, and sensors
 * addressed by name report temperature, unit and type. Methods that may fail in the driver declare
 * DriverException, while the run-temperature, state, statistics and current channel or loop
 * accessors do not, so callers need not handle driver failures for them.
 */
package org.galvirio.ccs.subsystem.common.devices.refrigeration;

import org.galvirio.ccs.drivers.commons.DriverException;

public interface CryoDevice {

    public double get_init_temp(int loop);

    public double getMaxSetPoint(int loop) throws DriverException;

    public void setMaxSetPoint(int loop, double maxSetPoint) throws DriverException;

    public double getSetPoint(int loop) throws DriverException;

    public void setSetPoint(int loop, double setPoint) throws DriverException;

    /**
     * The loop source comes back as a single char, though setLoopSource takes a String.
     */
    public char getLoopSource(int loop) throws DriverException;

    public void setLoopSource(int loop, String input) throws DriverException;

    public void setHeaterRange(int loop, String range) throws DriverException;

    public double getTemp(String sensor) throws DriverException;

    public double getTempStdDev();

    public double getTempChange();

    /**
     * The unit is read as a char but written as a String by setUnit.
     */
    public char getUnit(String sensor) throws DriverException;

    public void setUnit(String sensor, String unit) throws DriverException;

    public void setType(String sensor, String type) throws DriverException;

    public int rampTemp(double rate, double stop_temp, int loop) throws DriverException;

    /**
     * Adds read count, read interval, channel, unit and tolerance to the shorter overload; both
     * return an int status.
     */
    public int rampTemp(double rate, double stop_temp, int loop, int read_cnt, int read_interval, String channel, String unit, double tolerance) throws DriverException;

    public void setRunTemp(double temp, int loop);

    public double getRunTemp(int loop);

    public int getState();

    public void setState(int i);

    public void setCurrent_channel(String sensor);

    /**
     * A second current-channel slot, kept apart from the first and read back by
     * getCurrent_channel2.
     */
    public void setCurrent_channel2(String sensor);

    public String getCurrent_channel();

    public String getCurrent_channel2();

    public void setCurrent_loop(int loop);

    public int getCurrent_loop();

    public void setToControl() throws DriverException;

    public boolean isInControl() throws DriverException;

    public double getHtrRead(int loop) throws DriverException;

    public double getPID_P(int loop) throws DriverException;

    public double getPID_I(int loop) throws DriverException;

    public double getPID_D(int loop) throws DriverException;
}
