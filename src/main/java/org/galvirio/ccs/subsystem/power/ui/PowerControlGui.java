/*
 * Builds a monitor GUI with a PowerControlPanel, registers one named subsystem, and launches it
 * from command-line arguments.
 */
package org.galvirio.ccs.subsystem.power.ui;

import org.galvirio.ccs.subsystem.monitor.ui.MonitorGui;

/**
 * GUI to monitor and control rebps_master subsystem
 */
public class PowerControlGui extends MonitorGui {

    public PowerControlGui(String ssName) {
        super();
        panel = new PowerControlPanel(this, true);
        addSubsys(ssName, 0, null);
    }

    public static void main(String[] args) {
        // Needs at least three arguments: the third names the subsystem, and the first two go to
        // startGui.
        new PowerControlGui(args[2]).startGui(args[0], args[1]);
    }
}
