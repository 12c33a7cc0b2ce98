package org.galvirio.ccs.subsystems.fcs;

import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupName;

/**
 * Reads the id of the filter in the autochanger from six binary sensors: sensor {@code i} off
 * sets bit {@code i} of the id.
 */
public class FilterIdentificator {

    @LookupName
    protected String name;

    /** The six sensors, bit 0 first. */
    protected List<DigitalSensor> filterIDSensors = new ArrayList<>();

    private volatile int filterId;

    public List<DigitalSensor> getFilterIDSensors() {
        return filterIDSensors;
    }

    /** Computes the id from the sensors as last read. */
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Compute the filter id from the sensors.")
    public void updateFilterId() {
        int id = 0;
        for (int i = 0; i < filterIDSensors.size(); i++) {
            if (!filterIDSensors.get(i).isOn()) {
                id |= 1 << i;
            }
        }
        filterId = id;
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "The id of the filter, as last computed.")
    public int getFilterId() {
        return filterId;
    }
}
