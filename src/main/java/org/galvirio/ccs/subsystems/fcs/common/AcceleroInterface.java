package org.galvirio.ccs.subsystems.fcs.common;

/**
 * Supplies the telescope elevation expressed as an airmass value.
 */
public interface AcceleroInterface {
    /**
     * return the airmass equivalent to the elevation of the telescope.
     */
    public abstract double getAirmass();

}
