package org.galvirio.ccs.camera;

/**
 * Enumerated type describing the cameras.
 */
public enum Camera {
    
    /**
     * Declaration order fixes ordinal() and compareTo results; reordering changes them.
     */
    MAIN_CAMERA("MTCamera"),
    
    COMCAM("CCCamera"),
    
    AUXTEL("ATCamera");

    private final String cscName;

    Camera(String cscName) {
        this.cscName = cscName;
    }

    /** The name of the camera's CSC on SAL. */
    public String getCscName() {
        return cscName;
    }

    /** The camera's short name, the stem of its resources (e.g. its alert map). */
    public String cameraName() {
        return name().replace("_", "").toLowerCase();
    }
}
