/*
 * Builds the channel table and the old control panel from one RefrigGUISubsystem. The table takes
 * the centre and the controls sit below it. Both are exposed so that the subsystem can feed them
 * data directly.
 */
package org.galvirio.ccs.subsystem.refrig.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * The refrigeration window's panel: the table of the stand's channels above its control panel.
 */
public class RefrigAssembly extends JPanel {

    private static final long serialVersionUID = 1L;

    private final RefrigTrendingTable table;
    private final RefrigControlPanelOld controls;

    public RefrigAssembly(RefrigGUISubsystem gui) {
        super(new BorderLayout());
        table = new RefrigTrendingTable(gui);
        add(table, BorderLayout.CENTER);
        controls = new RefrigControlPanelOld(gui);
        add(controls, BorderLayout.SOUTH);
    }

    public RefrigTrendingTable getTrendingTable() {
        return table;
    }

    public RefrigControlPanelOld getControlPanel() {
        return controls;
    }
}
