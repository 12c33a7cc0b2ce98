package org.galvirio.ccs.example.ioc;

import org.apache.log4j.Logger;
import org.galvirio.ccs.framework.Module;

/** ManageTemperature
 * module generique 
 * Le driver utilise ici est de type AccessTempMod
 * et est injecte par le setter setADriver.
 */
public class ManageTemperature extends Module {

    private static final long serialVersionUID = -1778403259339601705L;

    /**
     * -273 stays as the reading until a driver is injected and tick runs.
     */
    double aTemp = -273;

    boolean aInit = false;
    protected static Logger log = Logger.getLogger("lsst.ccs.sss1");

    /**
     * The field is typed as AccessTempMod, so SimuTemp, DriverTemp or any other subclass can be
     * injected.
     */
    AccessTempMod aDriver = null;

    public ManageTemperature() {

    }

    public void setADriver(AccessTempMod Driver) {
        this.aDriver = Driver;
    }

    public AccessTempMod getADriver() {
        return this.aDriver;
    }

    public void tick() {

        // Without a driver, tick only logs the last known value.
        if (aDriver != null) {
            this.aTemp = aDriver.readTemp();
        }

        log.debug("debug-temperature= " + this.aTemp);
    }
}
