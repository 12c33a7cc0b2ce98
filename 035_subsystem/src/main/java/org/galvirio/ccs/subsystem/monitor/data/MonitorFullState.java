package org.galvirio.ccs.subsystem.monitor.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** All the (older) monitor's channels, in order, with their state. */
public class MonitorFullState implements Serializable {

    private static final long serialVersionUID = 1L;
    private final List<MonitorChan> channels = new ArrayList<>();
    private MonitorState monitorState;

    public void addChannel(MonitorChan chan) {
        channels.add(chan);
    }

    public List<MonitorChan> getChannels() {
        return channels;
    }

    public void setMonitorState(MonitorState state) {
        monitorState = state;
    }

    public MonitorState getMonitorState() {
        return monitorState;
    }
}
