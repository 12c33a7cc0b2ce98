/*
 * Shows an empty panel of this type in its own window when run on its own, and closing that window
 * ends the program.
 */
package org.galvirio.ccs.subsystems.fcs.autochanger.ui;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class OnlineClampPanel extends JPanel {

    /**
     * @param argv the command line arguments
     */
    public static void main(String argv[]) {
        OnlineClampPanel ocp = new OnlineClampPanel();
        JFrame frame = new JFrame("Online Clamp Panel");
        frame.setContentPane(ocp);
        frame.pack();
        frame.setVisible(true);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }
}
