// Stand-in for the Cypress USB microcontroller of the AD7794 evaluation board, the device on
// port 2 of the stand-in bus (StandInUsbServices): no board can be had here. Request 0xa0 writes
// and reads its memory at the address wValue; the processor stops when 1 is written to its
// control register at 0xe600 and runs what was loaded when 0 is written. Running firmware takes
// request 0xda to the AD7794 chip (Ad7794Chip) over SPI: a write sends its data bytes (the
// communication byte, then the register bytes); a read sends the communication byte in wValue,
// then zeros, and gives back the bytes the chip sends meanwhile. Other requests are refused.
package org.galvirio.ccs.stubs.usb;

import javax.usb.UsbException;

import org.galvirio.ccs.stubs.ad.Ad7794Chip;

class Ad7794Board implements StandInUsbServices.VendorRequests {

    private static final int RQST_LOAD = 0xa0, RQST_SPI = 0xda, CPU_CS = 0xe600;

    private final StandInUsbServices.VendorRequests memory = StandInUsbServices.memories();
    private final Ad7794Chip chip = new Ad7794Chip();
    private boolean running;

    @Override
    public int control(int request, boolean read, int value, int index, byte[] data, int offset, int length)
            throws UsbException {
        if (request == RQST_LOAD) {
            if (!read && value <= CPU_CS && value + length > CPU_CS) {
                running = (data[offset + CPU_CS - value] & 1) == 0;
            }
            return memory.control(request, read, value, index, data, offset, length);
        }
        if (request != RQST_SPI || !running || length == 0) {
            throw new UsbException(running ? "Request not supported" : "No firmware running");
        }
        byte[] din = new byte[length];
        if (read) {
            din[0] = (byte) value;
        } else {
            System.arraycopy(data, offset, din, 0, length);
        }
        byte[] dout = chip.transfer(din);
        if (read) {
            System.arraycopy(dout, 0, data, offset, length);
        }
        return length;
    }
}
