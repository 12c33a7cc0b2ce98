package org.galvirio.ccs.drivers.commons;

/**
 * Constants shared by the drivers. The line drivers implement this interface, so that
 * {@code Ascii.ConnType}, {@code Modbus.ConnType} and {@code DriverConstants.ConnType} name the
 * same type.
 */
public interface DriverConstants {

    /**
     * How a device is reached. The ordinal is the connection type of the older int-typed open
     * calls: 0 is the network, 1 an FTDI USB-serial adapter, 2 a serial port.
     */
    enum ConnType {
        NET, FTDI, SERIAL
    }
}
