package org.galvirio.ccs.drivers.lighthouse;

import java.time.Duration;

import org.galvirio.ccs.drivers.ascii.Ascii;
import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * Carries Modbus ASCII frames to and from the device.
 */
public interface Transport {

    /** Line settings: 8 data bits, 1 stop bit, no parity, no flow control. */
    int SERIAL_CHARACTERISTICS = Ascii.makeDataCharacteristics(Ascii.DataBits.EIGHT, Ascii.StopBits.ONE,
                                                               Ascii.Parity.NONE, Ascii.FlowCtrl.NONE);

    /** Each Modbus ASCII frame ends with CR LF. */
    Ascii.Terminator MODBUS_FRAME_TERMINATOR = Ascii.Terminator.CRLF;

    void send(String command) throws DriverException;

    String receive(Duration timeout) throws DriverException;

    void close();
}
