package org.galvirio.ccs.subsystem.ocsbridge.config;

/**
 * Enumerated type describing the cameras.
 */
public enum Camera {
    
    /**
     * Declaration order fixes ordinal() and compareTo results; reordering changes them.
     */
    MAIN_CAMERA,
    
    COMCAM,
    
    AUXTEL;
}
