/*
 * Empty Swing panel with no components; toString gives its display label "Axe X".
 */
package org.galvirio.ccs.subsystems.fcs.testbench.ui;

import javax.swing.JPanel;

public class LPCAxisXPanel extends JPanel {

    public LPCAxisXPanel() {

    }

    @Override
    public String toString() {
        return "Axe X";
    }
}
