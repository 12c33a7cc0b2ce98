// Stand-in for the driver of the ion pump controller (no controller here): its nine channels'
// settings kept in memory. What is set reads back: a channel reads its set voltage, current and
// power, and whether it is powered.
package org.galvirio.ccs.drivers.auxelex;

import org.galvirio.ccs.drivers.commons.DriverException;

public class IonPump {

    private static final int NUM_CHANNELS = 9;

    private final double[] voltage = new double[NUM_CHANNELS];
    private final double[] current = new double[NUM_CHANNELS];
    private final double[] power = new double[NUM_CHANNELS];
    private final boolean[] powered = new boolean[NUM_CHANNELS];
    private String node;

    public synchronized void open(String ip) throws DriverException {
        if (ip == null || ip.isEmpty()) {
            throw new DriverException("No controller address given");
        }
        node = ip;
    }

    public synchronized void close() throws DriverException {
        node = null;
    }

    private int check(int chan) throws DriverException {
        if (node == null) {
            throw new DriverException("Connection not open");
        }
        if (chan < 0 || chan >= NUM_CHANNELS) {
            throw new DriverException("Invalid channel number: " + chan);
        }
        return chan;
    }

    public synchronized double readVoltage(int chan) throws DriverException {
        return voltage[check(chan)];
    }

    public synchronized double readCurrent(int chan) throws DriverException {
        return current[check(chan)];
    }

    public synchronized double readPower(int chan) throws DriverException {
        return power[check(chan)];
    }

    public synchronized void setVoltage(int chan, double value) throws DriverException {
        voltage[check(chan)] = value;
    }

    public synchronized void setCurrent(int chan, double value) throws DriverException {
        current[check(chan)] = value;
    }

    public synchronized void setPower(int chan, double value) throws DriverException {
        power[check(chan)] = value;
    }

    public synchronized void powerOn(int chan) throws DriverException {
        powered[check(chan)] = true;
    }

    public synchronized void powerOff(int chan) throws DriverException {
        powered[check(chan)] = false;
    }

    public synchronized boolean isPowered(int chan) throws DriverException {
        return powered[check(chan)];
    }
}
