/*
 * Empty Swing panel with no components; toString gives its display label "Axe Z".
 */
package org.galvirio.ccs.subsystems.fcs.testbench.ui;

import javax.swing.JPanel;

public class LPCAxisZPanel extends JPanel {

    public LPCAxisZPanel() {

    }

    @Override
    public String toString() {
        return "Axe Z";
    }
}
