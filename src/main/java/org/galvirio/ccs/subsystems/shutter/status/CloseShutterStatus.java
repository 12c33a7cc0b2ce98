package org.galvirio.ccs.subsystems.shutter.status;

import org.galvirio.ccs.bus.Status;

/**
 * Contains the blade index and close time for the shutter status after the completion of an CloseShutter message.
 */
public class CloseShutterStatus extends Status {
    
    private int firstBladeSetIndex;

    private double moveTimeSeconds;
    
    /**
     * Both values are stored as given, with no range check; the move time is in seconds.
     */
    public CloseShutterStatus(int firstBladeSetIndex, double moveTimeSeconds) {
        this.moveTimeSeconds = moveTimeSeconds;
        this.firstBladeSetIndex = firstBladeSetIndex;
    }
    
    public int getfirstBladeSetIndex() {
        return firstBladeSetIndex;
    }

    public double getMoveTime() {
        return moveTimeSeconds;
    }
}
