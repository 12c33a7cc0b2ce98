/*
 * Lays out the power management view, with the trending table filling the centre and the control
 * panel below, both given the same subsystem; the getters hand them back to that subsystem.
 */
package org.galvirio.ccs.subsystems.powermanage.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class PMAssembly extends JPanel {

    PMTrendingTable table;
    PMControlPanel controls;

    public PMAssembly(PMGUISubsystem pmGui) {
        // The BorderLayout is set first because the CENTER and SOUTH constraints in the adds below
        // only take effect under it.
        initComponents();
        table = new PMTrendingTable(pmGui);
        add(table, BorderLayout.CENTER);
        controls = new PMControlPanel(pmGui);
        add(controls, BorderLayout.SOUTH);
    }

    public PMTrendingTable getTrendingTable() {
        return table;
    }

    public PMControlPanel getControlPanel() {
        return controls;
    }

    private void initComponents() {
        setLayout(new BorderLayout());
    }
}
