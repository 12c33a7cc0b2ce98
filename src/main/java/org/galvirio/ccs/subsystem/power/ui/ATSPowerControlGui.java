/*
 * Builds a monitor window for one named subsystem: an ATSPowerControlAssembly is bound to that
 * name and becomes the window panel. The subsystem is registered under ID_MAIN with the
 * "getFullState" command.
 */
package org.galvirio.ccs.subsystem.power.ui;

import org.galvirio.ccs.subsystem.monitor.ui.MonitorGui;

public class ATSPowerControlGui  extends MonitorGui {
    static final int ID_MAIN = 0;
    
    public ATSPowerControlGui(String mainName) {
        ATSPowerControlAssembly pnl = new ATSPowerControlAssembly(this);
        pnl.setSubsystems(mainName);
        this.panel = pnl;
        addSubsys(mainName, ID_MAIN, "getFullState");
    }
    
    
    public static void main(String[] args) throws Exception {
        // The third argument names the subsystem; the first two go unchanged to startGui.
        ATSPowerControlGui g = new ATSPowerControlGui(args[2]);
        g.startGui(args[0], args[1]);               
    }
}
