/*
 * A Swing panel that shows a digital switch with a two-line "Rail Sensor" label naming the sensor
 * type beside it. The no-argument constructor builds the switch in grid column 1, and the
 * two-argument constructor runs it first and then adds the label in column 0 or 2. main shows four
 * such panels in a 2x2 test window.
 */
package org.galvirio.ccs.subsystems.fcs.singlefiltertest.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RailSensorPanel extends javax.swing.JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Creates new form RailSensorPanel
     */
    public RailSensorPanel() {
        initComponents();
    }
    
    /**
     * this() must run first so the panel already has its GridBagLayout and the switch before the
     * label is added with grid constraints. position must not be null; any value other than
     * "right" puts the label on the left.
     */
    public RailSensorPanel(String type, String position) {
        this();
        initComponents(type,position);
    }

        private final javax.swing.JLabel text = new JLabel();
        private org.galvirio.ccs.subsystems.fcs.ui.commons.DigitalSwitch digitalSwitch1;

    // Places the label on the given side of the switch, with its text aligned towards the switch.
    private void initComponents(String sensorType, String position) {
        // For "right", the label goes in column 2 with its text aligned left and a 10-pixel left
        // inset facing the switch. For "left" (or anything else), it goes in column 0, aligned
        // right, with a 10-pixel right inset.
        String align = position.equals("right") ? "left" : "right";        
        text.setText("<html><P align=\"" + align + "\">Rail Sensor<br>"+sensorType+"</p></html>");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = position.equals("right") ? 2 : 0;
        gridBagConstraints.insets = position.equals("right") ? new Insets(0,10,0,0) : new Insets(0,0,0,10);
        add(text, gridBagConstraints);        
    }                        
        
    private void initComponents() {
        digitalSwitch1 = new org.galvirio.ccs.subsystems.fcs.ui.commons.DigitalSwitch();

        setLayout(new java.awt.GridBagLayout());

        // Each gap has a minimum of 0, a preferred size of 20 and an unbounded maximum, so the
        // switch prefers a 20x20 area.
        javax.swing.GroupLayout digitalSwitch1Layout = new javax.swing.GroupLayout(digitalSwitch1);
        digitalSwitch1.setLayout(digitalSwitch1Layout);
        digitalSwitch1Layout.setHorizontalGroup(
            digitalSwitch1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 20, Short.MAX_VALUE)
        );
        digitalSwitch1Layout.setVerticalGroup(
            digitalSwitch1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 20, Short.MAX_VALUE)
        );

        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        // Column 1 sits between label columns 0 and 2, so the label can go on either side without
        // moving the switch.
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        add(digitalSwitch1, gridBagConstraints);
    }

    /**
     * Shows every combination of the two sensor types and the two sides so the alignments can be
     * compared by eye.
     */
    public static void main(String argv[]) {
        RailSensorPanel p1 = new RailSensorPanel("Hand-off","left");
        RailSensorPanel p2 = new RailSensorPanel("Hand-off","right");
        RailSensorPanel p3 = new RailSensorPanel("Stand-by","left");
        RailSensorPanel p4 = new RailSensorPanel("Stand-by","right");
        
        JFrame frame = new JFrame("Test");
        JPanel p = new JPanel();
        frame.setContentPane(p);
        p.setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        p.add(p1,constraints);
        constraints.gridx = 1;
        constraints.gridy = 0;
        p.add(p2,constraints);
        constraints.gridx = 0;
        constraints.gridy = 1;
        p.add(p3,constraints);
        constraints.gridx = 1;
        constraints.gridy = 1;
        p.add(p4,constraints);
        frame.pack();
        frame.setVisible(true);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }
}
