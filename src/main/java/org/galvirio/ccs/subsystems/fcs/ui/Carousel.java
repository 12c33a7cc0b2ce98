/*
 * Panel that draws a filter carousel as a disk and repaints whenever its CarouselModel signals a
 * change. The outer panel owns the model and a single listener, which it moves from the old model
 * to the new one when the model is replaced. The inner disk reads the filter names, rotation and
 * in-camera filter from the model each time it paints. It draws one pie slice per filter still on
 * the carousel and a thick arc marking the loader position.
 */
package org.galvirio.ccs.subsystems.fcs.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Arc2D;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Create a Carousel UI. This panel contains a model of the filter Carousel, and
 * provides a graphical view of the Carousel.
 *
 */
public final class Carousel extends JPanel {

    private static final long serialVersionUID = -8531076243930890565L;
    private transient CarouselModel model;
    private final transient ChangeListener cl;

    public Carousel() {
        super(new BorderLayout());
        // The listener must exist before setModel runs, because setModel registers it on the new
        // model.
        cl = new CarouselChangeListener();
        setModel(new CarouselModel());
        add(new CarouselDisk(), BorderLayout.CENTER);
    }

    /**
     * Set the display model
     *
     * @param model the model to display
     */
    public void setModel(CarouselModel model) {
        // Detaching from the previous model stops it from triggering repaints after the switch.
        // The new model must be non-null, since it is used without a check.
        if (this.model != null) {
            this.model.removeChangeListener(cl);
        }
        this.model = model;
        model.addChangeListener(cl);
    }

    /**
     * Get the display model.
     *
     * @return the current display model
     */
    public CarouselModel getModel() {
        return model;
    }

    private class CarouselDisk extends JComponent {

        private static final long serialVersionUID = 8623623490718103957L;

        CarouselDisk() {
            setPreferredSize(new Dimension(400, 400));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.addRenderingHints(hints);
            float width = getWidth();
            float height = getHeight();
            // The disk uses the smaller of width and height, so it stays circular and is anchored
            // at the top-left corner of the component.
            float actualWidth = Math.min(width, height);
            float border = 10;
            Shape circle = new Arc2D.Double(border, border, actualWidth - 2 * border, actualWidth - 2 * border, 0, 360, Arc2D.Double.CHORD);
            g2.draw(circle);
            // Each filter gets an equal share of the circle. For example, 6 filter names give 60
            // degrees per slot.
            double filterDegrees = 360.0 / model.getFilterNames().length;
            Stroke oldStroke = g2.getStroke();
            g2.setStroke(new BasicStroke(5));
            // The thick open arc spans one slot clockwise from the 3 o'clock position. It is drawn
            // before the rotation, so it marks a fixed loader position while the filters turn.
            Shape loader = new Arc2D.Double(border, border, actualWidth - 2 * border, actualWidth - 2 * border, 0, -filterDegrees, Arc2D.Double.OPEN);
            g2.draw(loader);
            g2.setStroke(oldStroke);
            // The rotation is about the disk centre, so the slices drawn afterwards turn by the
            // model's angle while the loader arc stays put.
            g2.rotate(model.getRotationInDegrees() * Math.PI / 180.0, actualWidth / 2.0f, actualWidth / 2.0f);
            // Doubling the inset from 10 to 20 pixels keeps the slices inside the outer circle.
            border = 2 * border;
            for (String filter : model.getFilterNames()) {
                Shape arc = new Arc2D.Double(border, border, actualWidth - 2 * border, actualWidth - 2 * border, 0, -filterDegrees, Arc2D.Double.PIE);
                // The filter currently in the camera leaves its slot empty, with neither an
                // outline nor a label drawn.
                boolean filterPresent = !filter.equals(model.getFilterInCamera());
                if (filterPresent) {
                    g2.draw(arc);
                }
                // Each slot is crossed in two half-steps. With 60-degree slots, the first
                // 30-degree turn lines the label up with the slice's middle, and the second
                // completes the 60 degrees to the next slot.
                g2.rotate(filterDegrees * Math.PI / 360.0, actualWidth / 2.0f, actualWidth / 2.0f);
                if (filterPresent) {
                    g2.drawString(filter, 3 * actualWidth / 4, actualWidth / 2);
                }
                g2.rotate(filterDegrees * Math.PI / 360.0, actualWidth / 2.0f, actualWidth / 2.0f);
            }

        }

    }

    private class CarouselChangeListener implements ChangeListener {

        @Override
        public void stateChanged(ChangeEvent e) {
            repaint();
        }

    }

}
