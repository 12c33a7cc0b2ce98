package org.galvirio.ccs.drivers.ad;

import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * Class to transact with an SPI bus.
 */
public abstract class SpiBus extends Cypress {

    /**
     * Resource path that load(false) passes to the Cypress loader, both from initialize() and from
     * load(boolean).
     */
    private static final String STD_LOAD_FILE = "/Icv_spi.hex";
    private static final int RQST_SPI = 0xda;
    private static final int READ_TIMEOUT = 1000;
    /**
     * Sent as the wIndex field of every register transfer, so a new value applies from the next
     * read or write. Defaults to 0.
     */
    private int rdyTimeout = 0;

    /**
     * Override Cypress initialize() method
     *
     * Loads the standard file, without forcing the load.
     *
     * @throws DriverException
     */
    @Override
    void initialize() throws DriverException {
        load(false);
    }

    /**
     * Derive the transaction to be written to the device
     *
     * @param regnum numeric value indicative of register to be accessed
     * @param read whether this is a read or write transaction
     * @return the value to be written to the device
     *
     */
    public abstract int commReg(int regnum, boolean read);

    /**
     * Set the timeout period for waiting for device ready.
     *
     * @param period the timeout period
     *
     */
    public void setRdyTimeout(int period) {
        rdyTimeout = period;
    }

    /**
     * Get the timeout period for waiting for device ready.
     *
     * @return the timeout period
     *
     */
    public int getRdyTimeout() {
        return rdyTimeout;
    }

    /**
     * Read from a communications register.
     *
     * @param regnum An integer denoting the register address to be accessed
     * @param size An integer denoting the size of the register in bytes
     * @return An integer holding the value of the register
     * @throws DriverException if something goes wrong
     *
     */
    public int readRegister(int regnum, int size) throws DriverException {
        // One byte more than the register. The value is taken from data[1..size] only, so data[0]
        // never reaches the result.
        byte[] data = new byte[size + 1];
        // 0xc0 is a vendor device-to-host control request. The command byte from commReg goes in
        // wValue and the ready timeout in wIndex.
        usb.controlRead(0xc0, RQST_SPI, commReg(regnum, true), rdyTimeout,
                        data, 0, data.length, READ_TIMEOUT);
        int value = 0;
        // Bytes are assembled most significant first. For example, size 3 with 0x12, 0x34, 0x56
        // gives 0x123456. A size of 0 returns 0, and for sizes above 4 only the last four bytes
        // survive.
        for (int j = 1; j <= size; ++j) value = (value << 8) | (data[j] & 0xff);
        return value;
    }

    /**
     * Write to a communications register.
     *
     * @param regnum An integer denoting the register address to be accessed
     * @param size An integer denoting the size of the register in bytes
     * @param value An integer denoting the value to be written to the register specified
     * @throws DriverException if something goes wrong
     *
     */
    public void writeRegister(int regnum, int size, int value) throws DriverException {
        byte[] data = new byte[size + 1];
        // The command byte travels as the first data byte. Only the low 8 bits of commReg are
        // kept.
        data[0] = (byte) commReg(regnum, false);
        // Stores the value most significant byte first after the command byte. For example, size 2
        // with value 0x1234 gives [cmd, 0x12, 0x34]. Bits above size*8 are dropped.
        for (int j = 0; j < size; ++j) {
            data[size - j] = (byte) value;
            value >>= 8;
        }
        usb.controlWrite(0x40, RQST_SPI, 0, rdyTimeout,
                            data, 0, data.length, 0);
    }

    /**
     * Update selected bits in a register
     *
     * Values in the 'mask' variable indicate which bits are to be written to and set
     * to the corresponding bit value of the variable 'value'.
     *
     * @param regnum the register to be updated
     * @param size the size of the register in bytes
     * @param mask Mask denoting which bits are to be written to
     * @param value bit values of the register to be changed
     * @throws DriverException if something goes wrong
     *
     */
    public void updateRegister(int regnum, int size, int mask, int value)
            throws DriverException {
        // Read-modify-write in two separate transfers. For example, register 0xA5 with mask 0x0F
        // and value 0x03 is written back as 0xA3.
        int data = readRegister(regnum, size);
        writeRegister(regnum, size, (data & ~mask) | (value & mask));
    }

    /**
     * Load the default file.
     *
     * @param force Whether to force the load
     * @throws DriverException if something goes wrong
     *
     */
    @Override
    public void load(boolean force) throws DriverException {
        load(STD_LOAD_FILE, force);
    }

}
