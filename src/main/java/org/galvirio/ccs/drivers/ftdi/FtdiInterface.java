/*
 * Defines the one call set used by the Ftdi facade, the socket client and the native local
 * implementation.
 */
package org.galvirio.ccs.drivers.ftdi;

import org.galvirio.ccs.drivers.commons.DriverException;

public interface FtdiInterface {
    /**
     * These two open forms serve a local device and a device on a remote node. FtdiClient and
     * FtdiLocal each reject one of them, while Ftdi accepts both and treats a null node as local.
     */
    public void open(int index, String serial) throws DriverException;

    public void open(String node, int index, String serial) throws DriverException;

    public void close() throws DriverException;

    public void setBaudrate(int baudrate) throws DriverException;

    public void setDataCharacteristics(int wordLength, int stopBits, int parity) throws DriverException;

    public void setFlowControl(int flow) throws DriverException;

    public void setTimeouts(int rcveTimeout, int xmitTimeout) throws DriverException;

    public void setDtr(boolean set) throws DriverException;

    public void setRts(boolean set) throws DriverException;

    public void enableEvents(int mask) throws DriverException;
    
    public int awaitEvent(int timeout) throws DriverException;

    /**
     * read and write return an int count, while the array-only forms cover the whole array.
     */
    public int read(byte[] data) throws DriverException;

    public int read(byte[] data, int offset, int count) throws DriverException;

    public int write(byte[] data) throws DriverException;

    public int write(byte[] data, int offset, int count) throws DriverException;

    public int getQueueStatus() throws DriverException;

    public int getModemStatus() throws DriverException;

}
