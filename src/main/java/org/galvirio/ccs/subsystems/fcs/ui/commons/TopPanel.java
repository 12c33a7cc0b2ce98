package org.galvirio.ccs.subsystems.fcs.ui.commons;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** The top of a page of the older generation: the state of the subsystem it drives, above its controls. */
public class TopPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Shows the state of the subsystem. */
    public static class SubsystemPanel extends JPanel {

        private static final long serialVersionUID = 1L;
        private final JLabel state = new JLabel("unknown");

        public SubsystemPanel() {
            super(new FlowLayout(FlowLayout.LEFT));
            setBorder(Tools.getGeneralPanelTitle("Subsystem state"));
            state.setName("state");
            add(state);
        }

        public void update(String newState) {
            SwingUtilities.invokeLater(() -> state.setText(newState));
        }
    }

    private final SubsystemPanel subsystemPanel = new SubsystemPanel();

    public TopPanel() {
        super(new BorderLayout());
        add(subsystemPanel, BorderLayout.NORTH);
    }

    public SubsystemPanel getSubsystemPanel() {
        return subsystemPanel;
    }
}
