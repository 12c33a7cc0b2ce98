/*
 * Carries the ONLINE proximity probe's voltage and distance, each stored as given by its setter;
 * no conversion between them happens here.
 */
package org.galvirio.ccs.subsystems.fcs;

import java.io.Serializable;

/**
 * The proximity probe of the ONLINE position: its voltage (V) and the distance it gives (micron).
 */
public class StatusDataPublishedByOnlineProximityProbe implements Serializable {

    private static final long serialVersionUID = 1L;

    private double proximityVoltage;
    /**
     * Kept as a whole number of microns, while the voltage is a double.
     */
    private int proximityDistance;

    public double getProximityVoltage() {
        return proximityVoltage;
    }

    public void setProximityVoltage(double proximityVoltage) {
        this.proximityVoltage = proximityVoltage;
    }

    public int getProximityDistance() {
        return proximityDistance;
    }

    public void setProximityDistance(int proximityDistance) {
        this.proximityDistance = proximityDistance;
    }

    @Override
    public String toString() {
        // Prints both values, with the voltage in Java's default double text, such as 2.5.
        return "StatusDataPublishedByOnlineProximityProbe[" + "proximityVoltage=" + proximityVoltage + ", " + "proximityDistance=" + proximityDistance + "]";
    }
}
