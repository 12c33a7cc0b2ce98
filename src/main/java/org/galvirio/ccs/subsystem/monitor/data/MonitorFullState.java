package org.galvirio.ccs.subsystem.monitor.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All the channels of a monitor, in channel id order, with their state.
 */
public class MonitorFullState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<MonitorChan> channels = new ArrayList<>();
    private MonitorState monitorState;
    private final Map<String, String> alarms = new LinkedHashMap<>();

    public void addChannel(MonitorChan chan) {
        channels.add(chan);
    }

    public List<MonitorChan> getChannels() {
        return channels;
    }

    public void setMonitorState(MonitorState state) {
        this.monitorState = state;
    }

    public MonitorState getMonitorState() {
        return monitorState;
    }

    /** The alarms its channels trip, by name, with their descriptions. */
    public Map<String, String> getAlarms() {
        return alarms;
    }

    @Override
    public String toString() {
        return channels + " " + monitorState;
    }
}
