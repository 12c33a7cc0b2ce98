package org.galvirio.ccs.drivers.modbus;

import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * A Modbus error: a failed transfer, a bad reply or an exception reply from the slave.
 */
public class ModbusException extends DriverException {

    private static final long serialVersionUID = 1L;

    public ModbusException(String message) {
        super(message);
    }

    public ModbusException(DriverException cause) {
        super(cause.getMessage(), cause);
    }
}
