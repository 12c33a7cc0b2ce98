/*
 * Carries the loader's published state as four independent flags: filter present, connected on the
 * camera, carrier motion allowed, and hooks motion allowed. Each is set only through its setter
 * and starts false, so a fresh snapshot reports no filter, no connection and no motion allowed.
 */
package org.galvirio.ccs.subsystems.fcs;

import java.io.Serializable;

/**
 * The loader: filter presence, connection on the camera and the PLC permissions.
 */
public class StatusDataPublishedByLoader implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean filterPresent;
    private boolean connectedOnCamera;
    /**
     * The two permission flags are stored as given; the class does not check them against the
     * other fields.
     */
    private boolean carrierMotionAllowed;
    private boolean hooksMotionAllowed;

    public boolean isFilterPresent() {
        return filterPresent;
    }

    public void setFilterPresent(boolean filterPresent) {
        this.filterPresent = filterPresent;
    }

    public boolean isConnectedOnCamera() {
        return connectedOnCamera;
    }

    public void setConnectedOnCamera(boolean connectedOnCamera) {
        this.connectedOnCamera = connectedOnCamera;
    }

    public boolean isCarrierMotionAllowed() {
        return carrierMotionAllowed;
    }

    public void setCarrierMotionAllowed(boolean carrierMotionAllowed) {
        this.carrierMotionAllowed = carrierMotionAllowed;
    }

    public boolean isHooksMotionAllowed() {
        return hooksMotionAllowed;
    }

    public void setHooksMotionAllowed(boolean hooksMotionAllowed) {
        this.hooksMotionAllowed = hooksMotionAllowed;
    }

    @Override
    public String toString() {
        // Prints all four flags in declaration order.
        return "StatusDataPublishedByLoader[" + "filterPresent=" + filterPresent + ", " + "connectedOnCamera=" + connectedOnCamera + ", " + "carrierMotionAllowed=" + carrierMotionAllowed + ", " + "hooksMotionAllowed=" + hooksMotionAllowed + "]";
    }
}
