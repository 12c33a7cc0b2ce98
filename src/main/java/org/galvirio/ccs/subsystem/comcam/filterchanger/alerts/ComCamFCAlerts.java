/*
 * Defines the fixed set of filter-changer alert kinds, each pairing a short identifier with a
 * readable description, and lets callers raise one without repeating either string.
 */
package org.galvirio.ccs.subsystem.comcam.filterchanger.alerts;

import org.galvirio.ccs.bus.data.Alert;

/**
 * Enumeration of types of Alert to raise.  Use the newAlert
 * method to create the Alert for raising.
 */
public enum ComCamFCAlerts {
    
    LIMIT_SWITCH("LimitSwitch", "Motion reached limit switch"),
    POS_ERROR("PosError", "Position out of tolerance"),
    MOTOR_FAULT("MotorFault", "Motor error condition"),
    MOTOR_OVERTEMP("MotorOvertemp", "Motor temperature too high"),
    TIMEOUT("Timeout", "Move time out, stopped"),
    STOPPED("Stopped", "Stopped by command"),
    DRIVER_EX("DriverEx", "DriverException during move cycle");
    
    private final String id;
    private final String description;
    
    ComCamFCAlerts(String id, String description) {
        this.id = id;
        this.description = description;
    }
    
    public String getId() {
        return id;
    }
    
    public String getDescription() {
        return description;
    }
    
    /**
     * Builds a new Alert on each call from this constant's id and description, so TIMEOUT gives id
     * "Timeout" with "Move time out, stopped".
     */
    public Alert newAlert() {
        return new Alert(getId(), getDescription());
    }
    
}
