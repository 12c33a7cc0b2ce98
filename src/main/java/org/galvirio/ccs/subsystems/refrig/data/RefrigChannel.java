package org.galvirio.ccs.subsystems.refrig.data;

import java.io.Serializable;

/**
 * A channel of the long lines test as the trending summary gives it: its name, description and
 * units, its limits and value, the bit of the state word that says whether it is within its
 * limits (-1: none) and whether it was, as the summary was made.
 */
public class RefrigChannel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String description;
    private final String units;
    private float value;
    private double lowLimit;
    private double highLimit;
    private int stateBit;
    private boolean isWithinLimits;

    public RefrigChannel(String name, String description, String units) {
        this.name = name;
        this.description = description;
        this.units = units;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getUnits() {
        return units;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public double getLowLimit() {
        return lowLimit;
    }

    public void setLowLimit(double lowLimit) {
        this.lowLimit = lowLimit;
    }

    public double getHighLimit() {
        return highLimit;
    }

    public void setHighLimit(double highLimit) {
        this.highLimit = highLimit;
    }

    public int getStateBit() {
        return stateBit;
    }

    public void setStateBit(int stateBit) {
        this.stateBit = stateBit;
    }

    public boolean getIsWithinLimits() {
        return isWithinLimits;
    }

    public void setIsWithinLimits(boolean isWithinLimits) {
        this.isWithinLimits = isWithinLimits;
    }
}
