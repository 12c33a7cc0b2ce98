package org.galvirio.ccs.drivers.commons;

/**
 * A multi-channel power supply: output switching with delays, and set, get and read-back of
 * voltage and current per channel.
 */
public interface PowerSupplyDriver {

    void setOutput(boolean on, int chan) throws DriverException;

    boolean getOutput(int chan) throws DriverException;

    void setOnDelay(double delay, int chan) throws DriverException;

    void setOffDelay(double delay, int chan) throws DriverException;

    void setVoltage(double voltage, int chan) throws DriverException;

    double getVoltage(int chan) throws DriverException;

    double readVoltage(int chan) throws DriverException;

    void setCurrent(double current, int chan) throws DriverException;

    double getCurrent(int chan) throws DriverException;

    double readCurrent(int chan) throws DriverException;
}
