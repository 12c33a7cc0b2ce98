package org.galvirio.ccs.subsystem.refrig.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import org.galvirio.ccs.subsystem.monitor.ui.MonitorTrendingTable;

/**
 * This JPanel contains the addition for the monitor GUI for a system trending
 * table.
 *
 */
public class LongLinesAssembly extends JPanel {

    MonitorTrendingTable table;
    LongLinesControlPanel controls;

    /**
     * Construct the system refrigeration screen. The bulk of this screen is a
     * table of values for the trending parameters (consistent with the monitor
     * GUI) with room for data handling controls, the extensions of a monitor
     * GUI, and for the parameters specific to the refrigeration system.
     *
     * @param gui The parent GUI.
     */
    public LongLinesAssembly(LongLinesGUI gui) {

        // Installs the BorderLayout before the adds below, because JPanel's default FlowLayout
        // ignores the CENTER and SOUTH constraints.
        initComponents();

        // The table fills the centre of the screen and the control panel sits below it.
        table = new MonitorTrendingTable(gui);
        add(table, BorderLayout.CENTER);

        controls = new LongLinesControlPanel(gui);
        add(controls, BorderLayout.SOUTH);

    }

    /**
     * Returns the table built in the constructor, which is never null after construction.
     */
    public MonitorTrendingTable getTrendingTable() {
        return table;
    }

    public LongLinesControlPanel getControlPanel() {
        return controls;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        setLayout(new BorderLayout());
    }

}
