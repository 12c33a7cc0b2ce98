// Stand-in for the driver of the Keithley supply (no instrument here): the voltage and the output
// state written are kept, the current limit is taken without effect; while the output is on it
// reads back the voltage set, and a current of that voltage over a fixed load; 0 while it is off.
package org.galvirio.ccs.drivers.keithley;

import org.galvirio.ccs.drivers.commons.DriverException;

public class N6487 {

    /** The load on the output, in ohms. */
    private static final double LOAD_OHMS = 1000;

    private String ident;
    private double voltage;
    private boolean output;

    public synchronized void open(int connType, String ident) throws DriverException {
        if (ident == null || ident.isEmpty()) {
            throw new DriverException("No device identifier given");
        }
        this.ident = ident;
    }

    public synchronized void close() throws DriverException {
        ident = null;
    }

    private void check() throws DriverException {
        if (ident == null) {
            throw new DriverException("Device not open");
        }
    }

    public synchronized void setVoltage(double value) throws DriverException {
        check();
        voltage = value;
    }

    public synchronized void setCurrentLimit(double value) throws DriverException {
        check();
    }

    public synchronized void setOutput(boolean on) throws DriverException {
        check();
        output = on;
    }

    public synchronized boolean getOutput() throws DriverException {
        check();
        return output;
    }

    public synchronized double readVoltage() throws DriverException {
        check();
        return output ? voltage : 0;
    }

    public synchronized double readCurrent() throws DriverException {
        check();
        return output ? voltage / LOAD_OHMS : 0;
    }
}
