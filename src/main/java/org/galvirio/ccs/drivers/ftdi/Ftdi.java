/*
 * Presents one FtdiInterface that forwards every call to whichever back end the last successful
 * open selected. A null node selects the native FtdiLocal, and any other node selects the
 * socket-based FtdiClient. The ftdi field is the only open/closed state: checkNotOpen and
 * checkOpen test it before each call. Each back end is created on its first use and kept after
 * close, so later opens of the same kind reuse that instance.
 */
package org.galvirio.ccs.drivers.ftdi;

import org.galvirio.ccs.drivers.commons.DriverException;

public class Ftdi implements FtdiInterface{
    /**
     * These word-length, stop-bit and parity values are passed unchanged through
     * setDataCharacteristics to the open back end.
     */
    public static final int DATABITS_8 = 8;
    public static final int DATABITS_7 = 7;
    public static final int STOPBITS_1 = 0;
    public static final int STOPBITS_2 = 2;
    public static final int PARITY_NONE = 0;
    public static final int PARITY_ODD = 1;
    public static final int PARITY_EVEN = 2;
    public static final int PARITY_MARK = 3;
    public static final int PARITY_SPACE = 4;
    /**
     * Each modem status value is one distinct bit, bits 4 to 7. For example, CTS is 16 and DCD is
     * 128, so several can be tested against one int.
     */
    public static final int MODEM_STATUS_CTS = 1<<4;
    public static final int MODEM_STATUS_DSR = 1<<5;
    public static final int MODEM_STATUS_RI = 1<<6;
    public static final int MODEM_STATUS_DCD = 1<<7;
    /**
     * Apart from NONE, each flow-control value is one bit: 256, 512 and 1024.
     */
    public static final int FLOW_CONTROL_NONE = 0;
    public static final int FLOW_CONTROL_RTS_CTS = 1<<8;
    public static final int FLOW_CONTROL_DTR_DSR = 1<<9;
    public static final int FLOW_CONTROL_XON_XOFF = 1<<10;
    /**
     * Event values are distinct bits, so they combine into one enableEvents mask. For example,
     * EVENT_RXCHAR | EVENT_LINE_STATUS gives 5.
     */
    public static final int EVENT_RXCHAR = 1;
    public static final int EVENT_MODEM_STATUS = 2;
    public static final int EVENT_LINE_STATUS = 4;
 
    private FtdiClient client;
    private FtdiLocal local;
    /**
     * This is the back end in use, or null while closed. Both open paths set it only after the
     * back end's open returns, so a failed open leaves the facade closed.
     */
    private FtdiInterface ftdi;
    
    
    public Ftdi() {
    }
    
    @Override
    public void open(int index, String serial) throws DriverException {
        // The guard runs before anything is created or opened, so a second open fails without
        // touching the device already in use.
        checkNotOpen();
        if (local == null) {
            local = new FtdiLocal();
        }
        local.open(index, serial);
        ftdi = local;
    }

    @Override
    public void open(String node, int index, String serial) throws DriverException {
        // A null node falls back to the local path and its own already-open check.
        if (node == null) {
            open(index, serial);
        }
        else {
            checkNotOpen();
            if (client == null) {
                client = new FtdiClient();
            }
            client.open(node, index, serial);
            ftdi = client;
            }
        }

    @Override
    public void close() throws DriverException {
        checkOpen();
        try {
            ftdi.close();
        }
        finally {
            // Clearing the field in finally marks the facade closed even when the back end's close
            // throws, so a new open is still allowed.
            ftdi = null;
        }
    }

    @Override
    public void setBaudrate(int baudrate) throws DriverException {
        checkOpen();
        ftdi.setBaudrate(baudrate);
    }

    @Override
    public void setDataCharacteristics(int wordLength, int stopBits, int parity) throws DriverException {
        checkOpen();
        ftdi.setDataCharacteristics(wordLength, stopBits, parity);
    }

    @Override
    public void setFlowControl(int flow) throws DriverException {
        checkOpen();
        ftdi.setFlowControl(flow);
    }

    @Override
    public void setTimeouts(int rcveTimeout, int xmitTimeout) throws DriverException {
        checkOpen();
        ftdi.setTimeouts(rcveTimeout, xmitTimeout);
    }

    @Override
    public void setDtr(boolean set) throws DriverException {
        checkOpen();
        ftdi.setDtr(set);
    }

    @Override
    public void setRts(boolean set) throws DriverException {
        checkOpen();
        ftdi.setRts(set);
    }

    @Override
    public void enableEvents(int mask) throws DriverException {
        checkOpen();
        ftdi.enableEvents(mask);
    }

    @Override
    public int awaitEvent(int timeout) throws DriverException {
        checkOpen();
        return ftdi.awaitEvent(timeout);
    }

    @Override
    public int read(byte[] data) throws DriverException {
        checkOpen();
        // The whole-array form maps onto the three-argument form with offset 0 and the array's
        // length.
        return ftdi.read(data, 0, data.length);
    }

    @Override
    public int read(byte[] data, int offset, int count) throws DriverException {
        checkOpen();
        return ftdi.read(data, offset, count);
    }

    @Override
    public int write(byte[] data) throws DriverException {
        checkOpen();
        return ftdi.write(data, 0, data.length);
    }

    @Override
    public int write(byte[] data, int offset, int count) throws DriverException {
        checkOpen();
        return ftdi.write(data, offset, count);
    }

    @Override
    public int getQueueStatus() throws DriverException {
        checkOpen();
        return ftdi.getQueueStatus();
    }

    @Override
    public int getModemStatus() throws DriverException {
        checkOpen();
        return ftdi.getModemStatus();
    }

    /**
     * Throws if a back end is already active; both open paths call it.
     */
    private void checkNotOpen() throws DriverException {
        if (ftdi != null) {
            throw new DriverException("Device already open");
        }
    }
    
    /**
     * Every forwarding method calls this first, so calls after close fail here rather than
     * reaching a back end.
     */
    private void checkOpen() throws DriverException {
        if (ftdi == null) {
            throw new DriverException("Device not open");
        }
    }

}
