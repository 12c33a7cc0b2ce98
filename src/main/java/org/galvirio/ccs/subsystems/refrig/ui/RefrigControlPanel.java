package org.galvirio.ccs.subsystems.refrig.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.subsystems.refrig.status.RefrigTrendingStatus;

/**
 * Panel showing the long lines test's state: main power and load trip, with a button each that
 * asks for the other state, the load power line and a save-limits button. A button is disabled
 * once pressed, until the next status.
 */
public class RefrigControlPanel extends javax.swing.JPanel {

    private static final long serialVersionUID = 1L;
    static final Font f = new Font("Tahoma", Font.BOLD, 12);
    static final Color myGreen = new Color(0, 150, 0);
    /** Bit of the state word that the load trip line sets (see RefrigTest). */
    static final int LOAD_STATE_BIT = 6;

    private final JLabel stateStatus = new JLabel("STOPPED");
    private final JLabel mainPowerStatus = new JLabel("....");
    private final JLabel loadTripStatus = new JLabel("....");
    private final JLabel loadPowerStatus = new JLabel("....");
    private final JButton powerButton = new JButton(".....");
    private final JButton loadTripButton = new JButton(".....");
    private final JButton limitsButton = new JButton("Save Limits");

    public RefrigControlPanel(RefrigGUISubsystem refrigGui) {
        super(new GridLayout(0, 3, 10, 2));
        add(new JLabel("System State:"));
        add(stateStatus);
        add(new JLabel());
        add(new JLabel("Main Power:"));
        add(mainPowerStatus);
        add(powerButton);
        add(new JLabel("Load Trip:"));
        add(loadTripStatus);
        add(loadTripButton);
        add(new JLabel("Load Power:"));
        add(loadPowerStatus);
        add(limitsButton);
        for (JLabel l : new JLabel[]{mainPowerStatus, loadTripStatus, loadPowerStatus, stateStatus}) {
            l.setFont(f);
        }
        for (JButton b : new JButton[]{powerButton, loadTripButton, limitsButton}) {
            b.setEnabled(false);
        }
        // The action command holds the state asked for, the opposite of the one shown.
        powerButton.addActionListener(e -> {
            refrigGui.setPowerStatus(e.getActionCommand().equals("ON"));
            powerButton.setEnabled(false);
        });
        loadTripButton.addActionListener(e -> {
            refrigGui.setLoadTripStatus(e.getActionCommand().equals("ON"));
            loadTripButton.setEnabled(false);
        });
        limitsButton.addActionListener(e -> {
            refrigGui.saveConfiguration();
            limitsButton.setEnabled(false);
        });
    }

    /** May be called from any thread: the update is made on the Swing thread. */
    public void updateControlPanel(RefrigTrendingStatus s) {
        SwingUtilities.invokeLater(() -> {
            stateStatus.setText("RUNNING");
            stateStatus.setForeground(myGreen);
            show(mainPowerStatus, powerButton, s.isPowerEnabled());
            show(loadTripStatus, loadTripButton, s.isLoadTripEnabled());
            show(loadPowerStatus, null, (s.getRefrigState() & (1 << LOAD_STATE_BIT)) != 0);
        });
    }

    private static void show(JLabel status, JButton button, boolean on) {
        status.setText(on ? "ON" : "OFF");
        status.setForeground(on ? myGreen : Color.black);
        if (button != null) {
            button.setEnabled(true);
            button.setText("Turn " + (on ? "OFF" : "ON"));
            button.setActionCommand(on ? "OFF" : "ON");
        }
    }

    JButton getLimitsButton() {
        return limitsButton;
    }
}
