package org.galvirio.ccs.subsystem.monitor.data;

import java.io.Serializable;

/**
 * A monitored channel as it stands: its name, description, units, limits and last value.
 */
public class MonitorChan implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String description;
    private final String units;
    private final double lowLimit;
    private final double highLimit;
    private final double value;

    public MonitorChan(String name, String description, String units, double lowLimit, double highLimit, double value) {
        this.name = name;
        this.description = description;
        this.units = units;
        this.lowLimit = lowLimit;
        this.highLimit = highLimit;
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

    public double getLowLimit() {
        return lowLimit;
    }

    public double getHighLimit() {
        return highLimit;
    }

    public double getValue() {
        return value;
    }

    /** The name of the alarm its low limit trips, empty when none. */
    public String getLowAlarm() {
        return "";
    }

    /** The name of the alarm its high limit trips, empty when none. */
    public String getHighAlarm() {
        return "";
    }

    /** The format its value and limits are shown with. */
    public String getFormat() {
        return "%.2f";
    }

    @Override
    public String toString() {
        return name + "=" + value + " " + units + " [" + lowLimit + ", " + highLimit + "]";
    }
}
