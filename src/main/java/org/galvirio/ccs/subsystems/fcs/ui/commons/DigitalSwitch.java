package org.galvirio.ccs.subsystems.fcs.ui.commons;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

/** A digital switch drawn as a round light, which fills the panel. */
public class DigitalSwitch extends JPanel {

    private static final long serialVersionUID = 1L;

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int d = Math.min(getWidth(), getHeight()) - 2;
        g.setColor(Color.GRAY);
        g.fillOval(1, 1, d, d);
        g.setColor(Color.DARK_GRAY);
        g.drawOval(1, 1, d, d);
    }
}
