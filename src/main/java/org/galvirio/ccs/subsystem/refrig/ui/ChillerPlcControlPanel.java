/*
 * Shows a ChillerPlcState in Swing: a header with the PLC program state and a reset button, above
 * three bordered columns for switches, conditions and latches. The constructor builds placeholder
 * lines sized by the ChillerPlcState NUM_ constants and then disables everything. Each updatePanel
 * call re-enables the labels and recolours them. A column is rebuilt only when the number of
 * states it receives differs from the number of lines it holds. Pressing the button sends
 * resetPlcLatches through the CommandSender.
 */
package org.galvirio.ccs.subsystem.refrig.ui;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.galvirio.ccs.subsystem.common.ui.UiConstants;
import org.galvirio.ccs.subsystem.common.ui.UiUtilities;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;
import org.galvirio.ccs.subsystem.refrig.constants.ChillerPLCState;
import org.galvirio.ccs.subsystem.refrig.constants.ConditionState;
import org.galvirio.ccs.subsystem.refrig.constants.LatchState;
import org.galvirio.ccs.subsystem.refrig.constants.SwitchState;
import org.galvirio.ccs.subsystem.refrig.data.ChillerPlcState;

/**
 * The state of the chiller's PLC: its program, switches, running conditions and latched errors,
 * with a button that resets the latches ({@code resetPlcLatches}).
 */
public class ChillerPlcControlPanel extends JPanel implements UiUtilities.ActionHandler {

    private static final long serialVersionUID = 1L;
    /**
     * The width fits the widest of these four names, so a state label keeps its size whenever its
     * text changes.
     */
    private static final int STATE_WIDTH = UiUtilities.maxLabelWidth(new String[]{"OFFLINE", "RUNNING", "STOPPED", "WARNING"}, "");

    private final CommandSender sender;
    private final JLabel plcState = UiUtilities.newLabel("STOPPED", STATE_WIDTH);
    private final JPanel switchPanel = UiUtilities.newBorderedPanel("Switches");
    private final JPanel conditionPanel = UiUtilities.newBorderedPanel("Running conditions");
    private final JPanel latchPanel = UiUtilities.newBorderedPanel("Latched errors");
    private final JButton resetButton;
    private JLabel[] switches = new JLabel[0];
    private JLabel[] conditions = new JLabel[0];
    private JLabel[] latches = new JLabel[0];

    public ChillerPlcControlPanel(CommandSender sender) {
        this.sender = sender;
        // This panel is passed in as the ActionHandler, so a press of this button arrives at
        // handleButton.
        resetButton = new UiUtilities(this).newButton("Reset latches", "R", true);
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridx = 0;
        gbc.gridy = 0;
        JPanel head = new JPanel();
        head.add(UiUtilities.newLabel("PLC program:", 0));
        head.add(plcState);
        head.add(resetButton);
        // The header spans all three columns below it. The width is then set back to 1 so each
        // column takes one cell.
        gbc.gridwidth = 3;
        add(head, gbc);
        gbc.gridwidth = 1;
        gbc.gridy = 1;
        add(switchPanel, gbc);
        gbc.gridx++;
        add(conditionPanel, gbc);
        gbc.gridx++;
        add(latchPanel, gbc);
        // Arrays of nulls give each column its full set of lines, each showing "-", before any
        // state arrives.
        switches = update(switchPanel, switches, "Switch", new SwitchState[ChillerPlcState.NUM_SWITCHES]);
        conditions = update(conditionPanel, conditions, "Condition", new ConditionState[ChillerPlcState.NUM_CONDITIONS]);
        latches = update(latchPanel, latches, "Latch", new LatchState[ChillerPlcState.NUM_LATCHES]);
        disablePanel();
    }

    /** Shows the PLC's state; a null state disables the panel. */
    public void updatePanel(ChillerPlcState ps) {
        // A null state disables the labels but leaves their last text in place.
        if (ps == null) {
            disablePanel();
            return;
        }
        // Requires a non-null program and non-null arrays; otherwise name() or states.length below
        // throws NullPointerException.
        ChillerPLCState program = ps.getPlcState();
        plcState.setText(program.name());
        plcState.setForeground(program == ChillerPLCState.RUNNING ? UiConstants.GREEN : Color.BLACK);
        plcState.setEnabled(true);
        switches = update(switchPanel, switches, "Switch", ps.getSwitchState());
        conditions = update(conditionPanel, conditions, "Condition", ps.getConditionState());
        latches = update(latchPanel, latches, "Latch", ps.getLatchState());
        resetButton.setEnabled(true);
        // Needed because update may have removed and re-added components, so the layout must be
        // recomputed.
        revalidate();
        repaint();
    }

    /** Lays out one line per item when their number changes, then shows each item's state. */
    private static JLabel[] update(JPanel panel, JLabel[] labels, String name, Enum<?>[] states) {
        // On the constructor's first call, labels has length 0 and the conditions array has length
        // 12, so twelve lines are built. Later calls with the same length only change text and
        // colour.
        if (labels.length != states.length) {
            panel.removeAll();
            labels = new JLabel[states.length];
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets = new Insets(0, 4, 0, 4);
            for (int j = 0; j < states.length; j++) {
                gbc.gridy = j;
                gbc.gridx = 0;
                panel.add(UiUtilities.newLabel(name + " " + j + ":", 0), gbc);
                gbc.gridx = 1;
                // The placeholder text is overwritten by the loop below before the panel is shown.
                labels[j] = UiUtilities.newLabel("XXX", STATE_WIDTH);
                panel.add(labels[j], gbc);
            }
        }
        for (int j = 0; j < states.length; j++) {
            Enum<?> s = states[j];
            labels[j].setText(s == null ? "-" : s.name());
            // ON, YES and CLEAR show green; ACTIVE shows red; WARNING shows yellow; either OFFLINE
            // shows blue; anything else, including null, shows black. Identity comparison is valid
            // across the enum types because enum constants are singletons.
            labels[j].setForeground(s == SwitchState.ON || s == ConditionState.YES || s == LatchState.CLEAR ? UiConstants.GREEN
                    : s == LatchState.ACTIVE ? UiConstants.RED : s == LatchState.WARNING ? UiConstants.YELLOW
                    : s == SwitchState.OFFLINE || s == LatchState.OFFLINE ? UiConstants.BLUE : Color.BLACK);
            labels[j].setEnabled(true);
        }
        return labels;
    }

    public final void disablePanel() {
        plcState.setEnabled(false);
        // Iterates the current label arrays, so lines rebuilt by update are disabled too.
        for (JLabel[] labels : new JLabel[][]{switches, conditions, latches}) {
            for (JLabel l : labels) {
                l.setEnabled(false);
            }
        }
        resetButton.setEnabled(false);
    }

    @Override
    public void handleButton(String name) {
        // The name is ignored because this panel has only one button.
        sender.sendCommand(null, "resetPlcLatches");
    }
}
