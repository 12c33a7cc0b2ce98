package org.galvirio.ccs.subsystems.fcs;

import java.io.Serializable;

/**
 * What a clamp of the oldest generation's carousel publishes: its state, the filter presence it
 * sees and the value of its filter presence sensor.
 */
public class StatusDataPublishedByClamp implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String state;
    private String filterPresence;
    private int filterPresenceValue;

    public void update(FilterClampModule clamp) {
        name = clamp.getName();
        state = String.valueOf(clamp.getState());
        filterPresence = String.valueOf(clamp.filterPresence);
        filterPresenceValue = clamp.getFilterPresenceSensor().getValue();
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    public String getFilterPresence() {
        return filterPresence;
    }

    public int getFilterPresenceValue() {
        return filterPresenceValue;
    }

    @Override
    public String toString() {
        return name + " " + state + " filter " + filterPresence + " (" + filterPresenceValue + ")";
    }
}
