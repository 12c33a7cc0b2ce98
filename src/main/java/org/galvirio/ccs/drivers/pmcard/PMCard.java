/*
 * Java binding to a native library named PMCard, loaded once at class initialization; each method
 * calls straight into it and returns an int status or a double reading.
 */
package org.galvirio.ccs.drivers.pmcard;

public class PMCard {

    static {
        // The library must load before any native method can run; if it is missing, class
        // initialization fails and no instance can be created.
        System.loadLibrary("PMCard");
    }

    public PMCard() {
    }

    public native int setPrint(int on);

    /**
     * open() reads the result as a count of ports written into devPort.
     */
    public native int getPorts(int nmax, short[] devPort);

    public native int setOpen(int devPort);

    public native int setClose();

    public native int setAddr(int devAddr);

    public native int getAddr();

    public native int setPage(int rail);

    public native int getPage();

    public native int setRail(int rail);

    public native int getRail();

    public native int clearFaults();

    public native int getStatus(byte [] status);

    public native double getTemp();

    public native double getVOut();

    public native double getIOut();

    public native int getLimits(int type, double [] limits);

    public native int i2cFree();

    public native int i2cSetTimeout(short timeout);

    public native int i2cSetBitrate(int speed);

    public native int i2cWrite(short n, byte [] data);

    public native int i2cWriteRead(short n, byte [] wdata, short [] rn, short n1, byte [] rdata, short [] n2);

    public native String JNITest(String test, int ii, int [] ivals, short smin, short [] sminArr, byte [] bminArr, byte [] barr);

}
