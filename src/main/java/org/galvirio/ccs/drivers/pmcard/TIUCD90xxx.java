/*
 * Wraps the PMCard native calls for a UCD controller and turns failures into checked exceptions.
 * open checks that the requested port is reported by the library, opens it and sets the device
 * address. After that, getParmValue and getParmLimits select a rail and read a voltage, current or
 * temperature, or its limits. The selected rail is cached in currentRail, so repeated reads on one
 * rail skip the native setRail call.
 */
package org.galvirio.ccs.drivers.pmcard;

/** 
 * Class for Texas Instruments UCD family of controllers.
 *
 */
public class TIUCD90xxx extends PMCard {

    static final int TYPE_VOLT = 0;
    static final int TYPE_CURR = 1;
    static final int TYPE_TEMP = 2;
    /**
     * -1 means no rail selected yet, so the first setDevRail always reaches the native call.
     */
    int      currentRail = -1;

    public TIUCD90xxx(int devPort, int devAddr) throws PMCardException {
        open(devPort, devAddr);
    }

    /**
     * Does not open a port; callers use open before reading parameters.
     */
    public TIUCD90xxx() throws PMCardException {
    }

    public void open (int devPort, int devAddr) throws PMCardException {
        // verify the requested devPort is valid and supported
        int nmax = 1;
        short [] ports = {-1};
        int nDev;
        boolean found;
        int rc;

        nDev = 0;
        found = false;
        rc = 0;

        nDev = super.getPorts(nmax, ports);
        if (nDev <= 0) {
            throw new PMCardException("No device port found");
        }
        for (int i=0; i<nDev; i++) {
            if (ports[i] == devPort) {
                found = true;
            }
        }
        if (!found) {
            throw new PMCardException("No device port found with devPort="
                    +String.valueOf(devPort));
        }
        rc = super.setOpen(devPort);
        if (rc < 0) {
            throw new PMCardException("Could not open device port with devPort="
                    +String.valueOf(devPort));
        }
        rc = super.setAddr(devAddr);
        if (rc < 0) {
            throw new PMCardException("Could not open device with devAddr="
                    +String.valueOf(devAddr));
        }
        return;
    }

    public void setDevRail(int devRail) throws PMCardException  {
        int rc;

        if (devRail == currentRail) {
            return;
        }

        rc = 0;
        rc = super.setRail(devRail);
        if (rc < 0) {
            throw new PMCardException("Could not set rail to devRail="
                    +String.valueOf(devRail));
        }
        // Updated only after setRail succeeds, so a failed call leaves the cache on the previous
        // rail and the next request retries.
        currentRail = devRail;
    }

    public double getParmValue(int devRail, int type) throws PMCardException {
        double value;
        setDevRail(devRail);
        switch(type) {
        case TIUCD90xxx.TYPE_VOLT:
            value = super.getVOut();
            break;
        case TIUCD90xxx.TYPE_CURR:
            value = super.getIOut();
            break;
        case TIUCD90xxx.TYPE_TEMP:
            value = super.getTemp();
            break;
        default:
            throw new PMCardException("Invalid type");
        }
        // A negative reading is taken as a native failure and raised as an exception instead of
        // being returned.
        if (value < 0.0) {
            value = 0.0;
            throw new PMCardException("Failed to get value of parameter, setting to 0.0");
        }
        return value;
    }

    public void getParmLimits(int devRail, int type, double [] limits) throws PMCardException {
        setDevRail(devRail);
        int rc = 0;
        // type is passed through unchecked; the native call fills the caller's limits array.
        rc = super.getLimits(type, limits);
        if (rc < 0) {
            throw new PMCardException(
                    "Failed to get limits of parameter");
        }
        return;
    }
}
