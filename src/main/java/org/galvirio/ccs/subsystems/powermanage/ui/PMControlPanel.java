/*
 * The tick field and the Save button start disabled and stay so until the first state arrives.
 * updateControlPanel enables them, and disableSystem reverts them. Both make their widget changes
 * on the Swing thread through invokeLater. Enter in the field and the Save button forward to the
 * given PMGUISubsystem.
 */
package org.galvirio.ccs.subsystems.powermanage.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.subsystems.powermanage.data.PMState;

/**
 * The controls below the power-management table: the tick period (Enter sends it), the "Save"
 * button for changed limits, and the state line.
 */
public class PMControlPanel extends JPanel {

    private final JTextField tickField = new JTextField(6);
    private final JButton saveButton = new JButton("Save");
    private final JLabel stateLine = new JLabel("No state yet");

    public PMControlPanel(PMGUISubsystem gui) {
        super(new BorderLayout());
        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
        controls.add(new JLabel("Tick period (ms):"));
        controls.add(tickField);
        controls.add(saveButton);
        add(controls, BorderLayout.CENTER);
        add(stateLine, BorderLayout.SOUTH);
        tickField.addActionListener(e -> {
            try {
                // Surrounding spaces are trimmed. Text such as "abc" or "1.5" fails to parse and
                // only updates the state line. The parsed value is not range-checked here.
                gui.setTickMillis(Integer.parseInt(tickField.getText().trim()));
            } catch (NumberFormatException x) {
                stateLine.setText("Invalid tick period: " + tickField.getText());
            }
        });
        saveButton.addActionListener(e -> gui.saveConfiguration());
        tickField.setEnabled(false);
        saveButton.setEnabled(false);
    }

    /** Shows the state; the button is enabled while a limit changed since the last save. */
    public void updateControlPanel(PMState state) {
        SwingUtilities.invokeLater(() -> {
            // While the user is typing in the field, an incoming state does not overwrite the
            // partial entry.
            if (!tickField.isFocusOwner()) {
                tickField.setText(String.valueOf(state.getTickMillis()));
            }
            tickField.setEnabled(true);
            // The four change masks are ORed together. For example, masks 0, 0x4, 0, 0 give 0x4,
            // which enables Save; all zero disables it.
            saveButton.setEnabled((state.getUFLimitChange() | state.getOFLimitChange() | state.getUWLimitChange() | state.getOWLimitChange()) != 0);
            // A system state of 5 shows as 0x5, meaning channels 0 and 2 are inside their fault
            // limits.
            stateLine.setText(String.format("Channels within fault limits: 0x%x", state.getSystemState()));
        });
    }

    /** Disables the controls: the subsystem is silent. */
    public void disableSystem() {
        SwingUtilities.invokeLater(() -> {
            tickField.setEnabled(false);
            saveButton.setEnabled(false);
            // This replaces any earlier state or invalid-input message.
            stateLine.setText("No status from the subsystem");
        });
    }
}
