// Part of the stand-in for the EDT CameraLink frame-grabber library (see CLSerial).
package org.galvirio.ccs.drivers.edtcl;

import org.galvirio.ccs.drivers.commons.DriverException;

public class EDTException extends DriverException {

    private static final long serialVersionUID = 1L;

    public EDTException(String message) {
        super(message);
    }
}
