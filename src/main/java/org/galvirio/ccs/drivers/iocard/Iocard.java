package org.galvirio.ccs.drivers.iocard;

/**
 * Wrapper access driver class.
 * <p>
 * The Iocard class provides basic support to the development of specific
 * I/O card JNI-based Java drivers.  It implements a number of functions
 * that allow to access the I/O register range, including UPDATE commands
 * for setting and resetting bits, and installing a callback method for
 * interrupts.
 * <p>
 * An example of how to use this driver can be found at the Helios Java
 * driver.
 */
public class Iocard {

    // Class loading.

    static {
        // Runs once, when the class is first used. A missing native library fails class
        // initialization, so no subclass instance can be created without it.
        System.loadLibrary("Iocard");
        // initSys runs right after the library loads and before any instance exists.
        Iocard.initSys();
    }

    private static native void initSys();

    // Constants.

    public static final int OPT_CHECK =  1;  // Check for erroneous operations.
    public static final int OPT_WRITER=  2;  // Enable write on files and memory.
    public static final int OPT_READV =  4;  // Enable read file verification.

    // Fields.

    private long handle;        // Handle for low level accesses.
    private long intDesc;       // Interrupt descriptor.

    /**
     * Constructor for class. Does nothing at the Java side.
     */
    public Iocard() {
        // Both fields start at zero and no Java code here changes them, so only the native methods
        // can set them.
        handle     = 0;
        intDesc    = 0;
    }

    /**
     * Hardware initialization. This is required for accessing registers.
     *
     * @param base      Lowest IO register address.
     * @param nregs     Number of registers.
     * @param irq       Interrupt (0 disables).
     * @exception       IocardException init fails.
     */
    public native void init(int base, int nregs, int irq) throws IocardException;

    /**
     * Interface termination.
     *
     * @exception       IocardException Uninitialized board.
     */
    public native void term() throws IocardException;


    // IO access.

    /**
     * Read byte from IO port. This requires a handle obtained from the init method.
     *
     * @param  reg      Register to read.
     * @return          The byte read.
     * @exception       IocardException Uninitialized board or addr. range.
     */
    public native int readB(int reg) throws IocardException;


    /**
     * Read 16 bit word from IO port.
     *
     * @param  reg  Register to read.
     * @return The word read.
     * @exception       IocardException Uninitialized board or addr. range.
     */
    public native int readW(int reg) throws IocardException;


    /**
     * Read dword from IO port.
     *
     * @param  reg  Register to read.
     * @return The dword read.
     * @exception       IocardException Uninitialized board or addr. range.
     */
    public native int readL(int reg) throws IocardException;


    /**
     * Write byte into IO port.
     *
     * @param reg   Register to write.
     * @param value Value to be written.
     */
    public native void writeB(int reg, int value) throws IocardException;


    /**
     * Write 16-bit word into IO port.
     *
     * @param reg  Register to write.
     * @param value Value to be written.
     */
    public native void writeW(int reg, int value) throws IocardException;


    /**
     * Write dword into IO port.
     *
     * @param reg  Register to write.
     * @param value Value to be written.
     */
    public native void writeL(int reg, int value) throws IocardException;


    /**
     * Update bits in an IO byte.
     *
     * @param reg   Register to update.
     * @param mask  Bit mask defining bits to be changed.
     * @param value New values for the bits in the mask.
     */
    public native void updateB(int reg, int mask, int value) throws IocardException;


    /**
     * Update bits in an IO 16 bit word.
     *
     * @param reg   Register to update.
     * @param mask  Bit mask defining bits to be changed.
     * @param value New values for the bits in the mask.
     */
    public native void updateW(int reg, int mask, int value) throws IocardException;


    /**
     * Update bits in an IO dword.
     *
     * @param reg   Register to update.
     * @param mask  Bit mask defining bits to be changed.
     * @param value New values for the bits in the mask.
     */
    public native void updateL(int reg, int mask, int value) throws IocardException;

    /**
     * Setup interrupt support. When the interrupt occurs, the named
     * callback method is invoked on the target object.
     *
     * @param intId         Interrupt identifier.
     * @param vecAddr       Interrupt handling type.
     * @param stAddr        Status register address.
     * @param stMsk         Status register bit mask.
     * @param enAddr        Enable register address.
     * @param enMsk         Enable register bit mask.
     * @param eoi           End of interrupt value.
     * @param cbObj         Target object for callback.
     * @param cbMeth        Callback method name.
     * @param cbParm        Callback method arg.
     * @exception IocardException if the call fails.
     */
    public native void attachInt(int intId, int vecAddr, int stAddr, int stMsk, int enAddr, int enMsk, int eoi, Object cbObj, String cbMeth, Object cbParm) throws IocardException;

    /**
     * Cancel interrupt support. All associated resources (interrupt handlers and callback
     * objects) are freed.
     *
     * @param intId         Interrupt identifier.
     * @exception IocardException if the call fails.
     */
    public native void detachInt(int intId) throws IocardException;
}
