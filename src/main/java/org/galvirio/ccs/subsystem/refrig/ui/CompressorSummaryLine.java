/*
 * Shows one compressor as a row with its name and state, and opens a modeless control dialog for
 * it on request. updateControlPanel stores the latest CompState, refreshes and colours the labels,
 * enables the row and passes the state on to the dialog's panel while one is open. disableSystem
 * greys the row out and passes that on in the same way. The button is enabled only after a state
 * has been stored, which handleButton needs for the dialog title. The dialog and panel fields are
 * shared with the close listener, which clears them.
 */
package org.galvirio.ccs.subsystem.refrig.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.subsystem.common.ui.UiConstants;
import org.galvirio.ccs.subsystem.common.ui.UiUtilities;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;
import org.galvirio.ccs.subsystem.refrig.constants.CompTypes;
import org.galvirio.ccs.subsystem.refrig.constants.CompressorState;
import org.galvirio.ccs.subsystem.refrig.data.CompState;

/**
 * One line of the refrigeration page for a compressor: its name and state. Its button opens the
 * compressor's {@link CompressorControlPanel} in a dialog, which follows the compressor's state
 * while it is open.
 */
public class CompressorSummaryLine extends JPanel implements UiUtilities.ActionHandler {

    private static final long serialVersionUID = 1L;
    /**
     * The state label gets a fixed width, so the row does not resize as the state text changes.
     */
    private static final int STATE_WIDTH = UiUtilities.maxEnumLabelWidth(CompressorState.class);

    private final int type;
    private final CommandSender sender;
    private final JLabel compName = UiUtilities.newLabel("MM99", UiUtilities.getLabelSize("MMMMMM").width);
    private final JLabel compState = UiUtilities.newLabel("X", STATE_WIDTH);
    private final JButton controlButton;
    private CompState state;
    private JDialog dialog;
    private CompressorControlPanel controlPanel;

    public CompressorSummaryLine(int type, CommandSender sender) {
        super(new FlowLayout(FlowLayout.LEFT, 8, 0));
        this.type = type;
        this.sender = sender;
        controlButton = new UiUtilities(this).newButton("Control...", "C");
        add(UiUtilities.newLabel(type == CompTypes.TYPE_COLD ? "Cold:" : "Cryo:", 0));
        add(compName);
        add(UiUtilities.newLabel("State:", 0));
        add(compState);
        add(controlButton);
        // The row starts greyed out and stays that way until the first updateControlPanel call.
        disableSystem();
    }

    public void updateControlPanel(CompState cs) {
        state = cs;
        CompressorState s = cs.getCompressorState();
        compName.setText(cs.getName());
        compName.setEnabled(true);
        compState.setText(s.name());
        // OFFLINE shows blue, RUNNING green, STOPPED black and WAITING yellow; any other state
        // falls through to purple.
        compState.setForeground(s == CompressorState.OFFLINE ? UiConstants.BLUE : s == CompressorState.RUNNING ? UiConstants.GREEN
                : s == CompressorState.STOPPED ? Color.BLACK : s == CompressorState.WAITING ? UiConstants.YELLOW : UiConstants.PURPLE);
        compState.setEnabled(true);
        controlButton.setEnabled(true);
        // controlPanel is non-null only while a dialog is open, so updates reach only a live
        // dialog.
        if (controlPanel != null) {
            controlPanel.updateControlPanel(cs);
        }
    }

    public final void disableSystem() {
        compName.setEnabled(false);
        compState.setEnabled(false);
        controlButton.setEnabled(false);
        if (controlPanel != null) {
            controlPanel.disableSystem();
        }
    }

    @Override
    public void handleButton(String name) {
        // A second click raises the existing dialog instead of opening another one.
        if (dialog != null) {
            dialog.toFront();
            return;
        }
        Window window = SwingUtilities.getWindowAncestor(this);
        dialog = new JDialog(window, "Compressor " + state.getName(), Dialog.ModalityType.MODELESS);
        controlPanel = new CompressorControlPanel(type, sender);
        // The new panel is filled from the stored state at once rather than waiting for the next
        // update.
        controlPanel.updateControlPanel(state);
        dialog.add(controlPanel, BorderLayout.CENTER);
        dialog.pack();
        dialog.setLocationRelativeTo(window);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // Clearing both fields lets the next click build a new dialog and stops updates
                // from going to a disposed panel.
                dialog = null;
                controlPanel = null;
            }
        });
        // windowClosed fires only when the window is disposed, so this setting is what lets the
        // listener reset the fields.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setVisible(true);
    }
}
