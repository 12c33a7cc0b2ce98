/*
 * Stacks a MonitorAssembly table above a RebPsControlPanel and routes incoming subsystem data to
 * one or both. setSubsystems must run before any update or disable call, because it creates the
 * control panel that those calls use.
 */
package org.galvirio.ccs.subsystem.power.ui;

import java.awt.BorderLayout;

import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.subsystem.monitor.ui.MonitorAssembly;
import org.galvirio.ccs.subsystem.monitor.ui.MonitorGui;
import org.galvirio.ccs.subsystem.power.data.RebPsFullState;
import org.galvirio.ccs.subsystem.power.data.RebPsState;

public class RebPsControlAssembly extends MonitorGui.Panel {
    MonitorAssembly mon;
    RebPsControlPanel panel;
    private static final long serialVersionUID = 1L;

    public RebPsControlAssembly(RebPsControlGui gui) {
        super();
        this.setLayout(new BorderLayout());
        mon = new MonitorAssembly(gui);
        add(mon, BorderLayout.CENTER);
    }
    
    public void setSubsystems(String... names) {
        mon.setSubsystems(names);
        // All names go to the monitor, but only the first name is used for the control panel, so
        // an empty array throws here.
        panel = new RebPsControlPanel(names[0]);
        add(panel, BorderLayout.SOUTH);
    }
  
    @Override
    public void disableSystem(String name, int id) {
        panel.disablePanel();
        mon.disableSystem(name);
    }

    @Override
    public void updatePanel(String name, int id, Object d) {
        // Data of any other type is ignored.
        if (d instanceof RebPsFullState) {
            RebPsFullState r = (RebPsFullState) d;
            mon.updateTableModel(name, r.getMonitorFullState());
            panel.updatePanel(r.getRebPsState());
        }
    }    

    @Override
    public void handleStatusData(String name, int id, long time, String key, Object d) {
        // Only the "RebPsState" key reaches the control panel, unwrapped from its KeyValueData;
        // every other key goes to the monitor table.
        if (key.equals("RebPsState")) {
            panel.updatePanel((RebPsState) ((KeyValueData)d).getValue());
        } else {
            mon.handleData(name, key, d);
        }
    }
}
