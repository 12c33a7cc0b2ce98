/*
 * Backs FtdiInterface with native methods from the Ftdi library, which is loaded when the class
 * initializes. open stores the native handle and then asserts DTR and RTS. Every later call
 * fetches the handle through getHandle, which throws while it is zero. enableEvents keeps an event
 * handle that awaitEvent requires, and close zeroes both handles before the native close.
 */
package org.galvirio.ccs.drivers.ftdi;

import org.galvirio.ccs.drivers.commons.DriverException;

public class FtdiLocal implements FtdiInterface {
    static {
        // Runs when the class first initializes. Ftdi creates this class only on the local open
        // path, so remote use never loads the library.
        System.loadLibrary("Ftdi");
        }

    /**
     * Zero means not open. getHandle treats zero as closed.
     */
    private long handle;
    /**
     * Zero means events are not enabled. close resets it along with handle.
     */
    private long eventHandle;
    
    @Override
    public void open(int index, String serial) throws DriverException {
        if (handle != 0) {
            throw new DriverException("Device is already open");
            }
        // handle is stored only if openJNI returns normally. DTR and RTS are then both set, and if
        // either throws, the stored handle still marks the device open.
        handle = openJNI(index, serial);
        setDtrJNI(handle);
        setRtsJNI(handle);
        }

    @Override
    public void open(String node, int index, String serial) throws DriverException {
        throw new DriverException("Invalid remote open call");
    }

    @Override
    public void close() throws DriverException {
        // getHandle throws before anything changes when the device is not open. Both fields are
        // zeroed before the native close, so this object counts as closed even if closeJNI throws.
        long hndl = getHandle();
        long eventHndl = eventHandle;
        handle = 0;
        eventHandle = 0;
        closeJNI(hndl, eventHndl);
    }

    @Override
    public void setBaudrate(int baudrate) throws DriverException {
        setBaudrateJNI(getHandle(), baudrate);
    }

    @Override
    public void setDataCharacteristics(int wordLength, int stopBits, int parity) throws DriverException {
        setDataCharacteristicsJNI(getHandle(), wordLength, stopBits, parity);
    }

    @Override
    public void setFlowControl(int flow) throws DriverException {
        setFlowControlJNI(getHandle(), flow);
    }

    @Override
    public void setTimeouts(int rcveTimeout, int xmitTimeout) throws DriverException {
        setTimeoutsJNI(getHandle(), rcveTimeout, xmitTimeout);
    }

    @Override
    public void setDtr(boolean set) throws DriverException {
        // The boolean chooses between the separate native set and clear calls. setRts below works
        // the same way.
        if (set) {
            setDtrJNI(getHandle());
        }
        else {
            clrDtrJNI(getHandle());
        }
    }

    @Override
    public void setRts(boolean set) throws DriverException {
        if (set) {
            setRtsJNI(getHandle());
        }
        else {
            clrRtsJNI(getHandle());
        }
    }

    @Override
    public void enableEvents(int mask) throws DriverException {
        // The current event handle is passed in, and whatever native code returns replaces it.
        eventHandle = enableEventsJNI(getHandle(), eventHandle, mask);
    }
    
    @Override
    public int awaitEvent(int timeout) throws DriverException {
        // This is checked before getHandle. Because close zeroes eventHandle, awaiting on a closed
        // device fails with this message.
        if (eventHandle == 0) {
            throw new DriverException("Events have not been enabled");
        }
        return awaitEventJNI(getHandle(), eventHandle, timeout);
    }

    @Override
    public int read(byte[] data) throws DriverException {
        // The whole-array form passes offset 0 and the array's length straight to the native read.
        // write below does the same.
        return readJNI(getHandle(), data, 0, data.length);
    }

    @Override
    public int read(byte[] data, int offset, int count) throws DriverException {
        return readJNI(getHandle(), data, offset, count);
    }

    @Override
    public int write(byte[] data) throws DriverException {
        return writeJNI(getHandle(), data, 0, data.length);
    }

    @Override
    public int write(byte[] data, int offset, int count) throws DriverException {
        return writeJNI(getHandle(), data, offset, count);
    }

    @Override
    public int getQueueStatus() throws DriverException {
        return getQueueStatusJNI(getHandle());
    }

    @Override
    public int getModemStatus() throws DriverException {
        return getModemStatusJNI(getHandle());
    }
    
    private long getHandle() throws DriverException {
        // The field is read once into a local, so the zero check and the returned value are the
        // same value.
        long hndl = handle;
        if (hndl == 0) {
            throw new DriverException("Device is not open");
        }
        return hndl;
    }

    //native methods
    private static synchronized native long openJNI(int index, String serial) throws DriverException;

    private static native void closeJNI(long handle, long eventHandle) throws DriverException;

    private static native void setBaudrateJNI(long handle, int baudrate) throws DriverException;

    private static native void setDataCharacteristicsJNI(long handle, int wordLength, int stopBits, int parity) throws DriverException;

    private static native void setFlowControlJNI(long handle, int flow) throws DriverException;

    private static native void setTimeoutsJNI(long handle, int rcveTimeout, int xmitTimeout) throws DriverException;

    private static native void setDtrJNI(long handle) throws DriverException;

    private static native void clrDtrJNI(long handle) throws DriverException;

    private static native void setRtsJNI(long handle) throws DriverException;

    private static native void clrRtsJNI(long handle) throws DriverException;

    private static native long enableEventsJNI(long handle, long eventHandle, int mask) throws DriverException;

    private static native int awaitEventJNI(long handle, long eventHandle, int timeout) throws DriverException;

    private static native int readJNI(long handle, byte[] data, int offset, int count) throws DriverException;

    private static native int writeJNI(long handle, byte[] data, int offset, int count) throws DriverException;

    private static native int getQueueStatusJNI(long handle) throws DriverException;

    private static native int getModemStatusJNI(long handle) throws DriverException;

}
