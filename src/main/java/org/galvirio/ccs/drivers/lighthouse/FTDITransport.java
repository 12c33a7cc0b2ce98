package org.galvirio.ccs.drivers.lighthouse;

import java.time.Duration;

import org.galvirio.ccs.drivers.ascii.Ascii;
import org.galvirio.ccs.drivers.commons.DriverConstants;
import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * Concrete class for communication with the device over USB (FTDI) using the
 * Modbus ASCII protocol.
 */
public class FTDITransport implements Transport {

    private final Ascii port;

    /**
     * Create a new connection to a device over USB.
     *
     * @param ident USB device identifier
     * @throws DriverException on failure to find, identify and open the device
     */
    public FTDITransport(String ident) throws DriverException {
        Ascii newPort = null;
        try {
            newPort = new Ascii();
            // The port runs at 19200 baud. The terminator is set before port is assigned, so a
            // failure there also closes the port.
            newPort.open(DriverConstants.ConnType.FTDI, ident, 19200,
                    SERIAL_CHARACTERISTICS);
			newPort.setTerminator(MODBUS_FRAME_TERMINATOR);
            port = newPort;
        } catch (Exception exc) {
            // A half-opened port is closed before rethrowing. Precise rethrow keeps the declared
            // DriverException type.
            if (newPort != null) {
                newPort.closeSilent();
            }
            throw exc;
        }
    }

    /**
     * Sends an ASCII Modbus command to the device.
     *
     * @param command ASCII Modbus command string
     * @throws DriverException instrumentation problem
     */
    @Override
    public void send(String command) throws DriverException {
        port.write(command);
    }

    /**
     * Receives an ASCII Modbus response from the device.
     *
     * @param timeout how long to wait for the response
     * @return ASCII Modbus response string
     * @throws DriverException instrumentation problem
     */
    @Override
    public String receive(Duration timeout) throws DriverException {
        port.setTimeout(timeout.toMillis() / 1000.0);
        return port.read();
    }

    @Override
    public void close() {
	// closeSilent is used because close() declares no exception.
	port.closeSilent();
    }

}
