package org.galvirio.ccs.subsystems.shutter.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * The shutter as seen from the front: the aperture, with blade set 0 coming in from the left and
 * blade set 1 from the right, each as far as its position (0 retracted, 1 across the aperture).
 * Blade set 0 starts retracted and blade set 1 across, so the shutter starts closed.
 */
public class ShutterAssembly extends JPanel {

    private final Shutter[] shutters = {new Shutter(0f), new Shutter(1f)};

    public ShutterAssembly() {
        setPreferredSize(new Dimension(300, 300));
        setBackground(Color.WHITE);
    }

    public Shutter getShutter(int index) {
        return shutters[index];
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int size = Math.min(getWidth(), getHeight()) - 40;
        int x = (getWidth() - size) / 2, y = (getHeight() - size) / 2;
        g.setColor(Color.YELLOW);
        g.fillRect(x, y, size, size);
        for (int i = 0; i <= 1; i++) {
            int width = Math.round(size * Math.max(0f, Math.min(1f, shutters[i].getShutterPosition())));
            g.setColor(i == 0 ? Color.DARK_GRAY : Color.GRAY);
            g.fillRect(i == 0 ? x : x + size - width, y, width, size);
        }
        g.setColor(Color.BLACK);
        g.drawRect(x, y, size, size);
    }

    /**
     * One blade set of the drawing.
     */
    public static class Shutter {

        private volatile float position;

        Shutter(float position) {
            this.position = position;
        }

        public float getShutterPosition() {
            return position;
        }

        public void setShutterPosition(float position) {
            this.position = position;
        }
    }
}
