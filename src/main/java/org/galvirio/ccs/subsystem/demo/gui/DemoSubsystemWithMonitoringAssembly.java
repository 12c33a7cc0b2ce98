/*
 * Swing panel that builds a MonitorAssembly from the given CommandSender, places it in its center
 * and exposes it through getMonitor.
 */
package org.galvirio.ccs.subsystem.demo.gui;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import org.galvirio.ccs.subsystem.monitor.ui.CommandSender;
import org.galvirio.ccs.subsystem.monitor.ui.MonitorAssembly;

public class DemoSubsystemWithMonitoringAssembly extends javax.swing.JPanel {

    MonitorAssembly mon;

    public DemoSubsystemWithMonitoringAssembly(String name, CommandSender gui) throws Exception {
        // The BorderLayout must be set first so that the CENTER constraint used when adding the
        // monitor takes effect.
        initComponents();
        mon = new MonitorAssembly(gui);
        add(mon, BorderLayout.CENTER);
    }

    public MonitorAssembly getMonitor(){
        return mon;
    }

    private void initComponents() {
        setLayout(new BorderLayout());
    }

}
