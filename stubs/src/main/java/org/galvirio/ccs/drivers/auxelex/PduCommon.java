// Stand-in for the driver of the quad box's PDU boards (no board here): the main switch and the
// channels' output switches are kept in memory, the main switch starting on and the outputs
// off. A powered channel reads the board's nominal voltage and a fixed current; 0 when it is
// off or the main switch is off.
package org.galvirio.ccs.drivers.auxelex;

import org.galvirio.ccs.drivers.commons.DriverException;

public class PduCommon {

    /** The current drawn from a powered channel, in amperes. */
    private static final double CHANNEL_CURRENT = 0.5;

    private final int numChans;
    private final double volts;
    private boolean open;
    private boolean mainOn = true;
    private int powered;

    protected PduCommon(int numChans, double volts) {
        this.numChans = numChans;
        this.volts = volts;
    }

    public synchronized void open(int node) throws DriverException {
        if (node <= 0) {
            throw new DriverException("Invalid PDU node " + node);
        }
        open = true;
    }

    public synchronized void close() throws DriverException {
        open = false;
    }

    protected void check() throws DriverException {
        if (!open) {
            throw new DriverException("PDU not open");
        }
    }

    private void check(int chan) throws DriverException {
        check();
        if (chan < 0 || chan >= numChans) {
            throw new DriverException("Invalid PDU channel " + chan);
        }
    }

    /** The mask of the board's channels, bit n for channel n. */
    public int getValidChannels() {
        return (1 << numChans) - 1;
    }

    public synchronized double readVoltage(int chan) throws DriverException {
        check(chan);
        return isLive(chan) ? volts : 0;
    }

    public synchronized double readCurrent(int chan) throws DriverException {
        check(chan);
        return isLive(chan) ? CHANNEL_CURRENT : 0;
    }

    private boolean isLive(int chan) {
        return mainOn && (powered & (1 << chan)) != 0;
    }

    public synchronized void setMainOn() throws DriverException {
        check();
        mainOn = true;
    }

    public synchronized void setMainOff() throws DriverException {
        check();
        mainOn = false;
    }

    public synchronized boolean isMainOn() throws DriverException {
        check();
        return mainOn;
    }

    public synchronized void powerOn(int chan) throws DriverException {
        check(chan);
        powered |= 1 << chan;
    }

    public synchronized void powerOff(int chan) throws DriverException {
        check(chan);
        powered &= ~(1 << chan);
    }

    public synchronized boolean isPowered(int chan) throws DriverException {
        check(chan);
        return (powered & (1 << chan)) != 0;
    }

    /** The nominal voltage of the board. */
    protected double getNominalVoltage() {
        return volts;
    }

    /** The sum of the currents of the live channels. */
    protected synchronized double getTotalCurrent() {
        return mainOn ? CHANNEL_CURRENT * Integer.bitCount(powered) : 0;
    }
}
