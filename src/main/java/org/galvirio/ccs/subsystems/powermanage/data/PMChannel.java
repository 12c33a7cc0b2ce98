/*
 * Holds one channel's reading, its units and its under and over fault and warning limits as a
 * serializable value that is fixed by the constructor; the getters only read it back, and toString
 * puts it all on one line.
 */
package org.galvirio.ccs.subsystems.powermanage.data;

import java.io.Serializable;

/** One channel (rail reading) of the power-management test stand: its value and its limits. */
public class PMChannel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String description;
    private final String units;
    private final double uFaultLimit;
    private final double oFaultLimit;
    private final double uWarnLimit;
    private final double oWarnLimit;
    private final double value;

    /**
     * Arguments bind by position, so callers must pass the four limits in this exact order: under
     * fault, over fault, under warning, over warning.
     */
    public PMChannel(String name, String desc, String units, double uFault, double oFault, double uWarn, double oWarn, double value) {
        this.name = name;
        this.description = desc;
        this.units = units;
        this.uFaultLimit = uFault;
        this.oFaultLimit = oFault;
        this.uWarnLimit = uWarn;
        this.oWarnLimit = oWarn;
        this.value = value;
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

    public double getValue() {
        return value;
    }

    public double getUFaultLimit() {
        return uFaultLimit;
    }

    public double getOFaultLimit() {
        return oFaultLimit;
    }

    public double getUWarnLimit() {
        return uWarnLimit;
    }

    public double getOWarnLimit() {
        return oWarnLimit;
    }

    @Override
    public String toString() {
        // For example, name V1, description rail, value 5.0, units V, fault limits 4.0 and 6.0,
        // warning limits 4.5 and 5.5 give "V1 (rail): 5.0 V, fault limits 4.0..6.0, warning limits
        // 4.5..5.5".
        return name + " (" + description + "): " + value + " " + units + ", fault limits " + uFaultLimit + ".." + oFaultLimit
                + ", warning limits " + uWarnLimit + ".." + oWarnLimit;
    }
}
