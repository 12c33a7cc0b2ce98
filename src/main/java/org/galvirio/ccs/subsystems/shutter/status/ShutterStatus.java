package org.galvirio.ccs.subsystems.shutter.status;

import org.galvirio.ccs.bus.Status;
import org.galvirio.ccs.subsystems.shutter.ShutterModule;

/**
 * This message contains information about the periodic shutter status.
 */
public class ShutterStatus extends Status {
    
    private double exposureTime;
    private double openTime;
    private boolean isFirstBladeInOpenPosition;

    /**
     * Constructor.  The seed message is produced from the shutter module.
     */
    public ShutterStatus(ShutterModule shutter) {
        // Both times are read once, so this status is a snapshot of the module at construction.
        this.exposureTime = shutter.getExposureTimeSeconds();
        // openTime holds the module's move time, which toString labels openTime.
        this.openTime = shutter.getMoveTimeSeconds();

    }
    
    public double getExposureTimeSeconds() {
        return exposureTime;
    }
    
    public double getMoveTimeSeconds() {
        return openTime;
    }

    /**
     * See javadoc for Status.getMessageType
     */
    public String getMessageType() {
        return "org.galvirio.ccs.shutter.status";
    }
    
    /**
     * See javadoc for Object.toString
     */
    @Override
    public String toString() {
        return super.toString() + " {" +
            "exposureTime = " + getExposureTimeSeconds() + "; " +
            "openTime = " + getMoveTimeSeconds() + "}";
    }
    
    @Override
    public boolean equals(Object obj) {
        // Null and unrelated types return false; subclasses also pass this test.
        if (!(obj instanceof ShutterStatus)) {
            return false;
        }
        ShutterStatus ss = (ShutterStatus) obj;
        // Only these two times are compared, with !=, so a NaN time never matches and 0.0 matches
        // -0.0.
        if (ss.getExposureTimeSeconds() != getExposureTimeSeconds()) {
            return false;
        }
        if (ss.getMoveTimeSeconds() != getMoveTimeSeconds()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Adding 0.0 turns -0.0 into 0.0, so values that equals treats as equal hash alike.
        int result = Double.valueOf(getExposureTimeSeconds() + 0.0).hashCode();
        result = 31 * result + Double.valueOf(getMoveTimeSeconds() + 0.0).hashCode();
        return result;
    }
}
