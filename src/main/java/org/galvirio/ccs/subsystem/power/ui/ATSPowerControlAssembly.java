/*
 * Stacks an ATS power control panel under the agent's monitor table and routes each update to one
 * of them: an ATSPowerState goes to the control panel and any other status data goes to the
 * monitor. setSubsystems must run before any update or disable call, because the control panel
 * field is only created there.
 */
package org.galvirio.ccs.subsystem.power.ui;

import java.awt.BorderLayout;

import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.subsystem.monitor.ui.MonitorAssembly;
import org.galvirio.ccs.subsystem.monitor.ui.MonitorGui;
import org.galvirio.ccs.subsystem.power.data.ATSPowerState;

/**
 * The ATS power screen's panel: the agent's monitor table, and its control panel below.
 */
public class ATSPowerControlAssembly extends MonitorGui.Panel {

    private static final long serialVersionUID = 1L;
    private final MonitorAssembly mon;
    private ATSPowerControlPanel panel;

    public ATSPowerControlAssembly(ATSPowerControlGui gui) {
        setLayout(new BorderLayout());
        mon = new MonitorAssembly(gui);
        add(mon, BorderLayout.CENTER);
    }

    /** The agent shown. */
    public void setSubsystems(String name) {
        mon.setSubsystems(name);
        // The panel asks the agent for its full state in initPanel, right after it is placed below
        // the monitor.
        panel = new ATSPowerControlPanel(name);
        add(panel, BorderLayout.SOUTH);
        panel.initPanel();
    }

    @Override
    public void updatePanel(String name, int id, Object state) {
        // Full states of any other type are ignored here.
        if (state instanceof ATSPowerState) {
            panel.updatePanel((ATSPowerState) state);
        }
    }

    @Override
    public void handleStatusData(String name, int id, long time, String key, Object data) {
        // Status under this key must be KeyValueData wrapping an ATSPowerState, or the casts
        // throw.
        if (key.equals("ATSPowerState")) {
            panel.updatePanel((ATSPowerState) ((KeyValueData) data).getValue());
        } else {
            mon.handleData(name, key, data);
        }
    }

    @Override
    public void disableSystem(String name, int id) {
        panel.disablePanel();
        mon.disableSystem(name);
    }
}
