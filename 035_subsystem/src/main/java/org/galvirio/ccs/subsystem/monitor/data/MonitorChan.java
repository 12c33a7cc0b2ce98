package org.galvirio.ccs.subsystem.monitor.data;

import java.io.Serializable;

/** One channel of the (older) monitor as published: its name, description, units, limits and value. */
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
}
