package org.galvirio.ccs.subsystem.refrig.ui;

import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.galvirio.ccs.subsystem.common.states.BulkPowerState;
import org.galvirio.ccs.subsystem.common.ui.UiConstants;
import org.galvirio.ccs.subsystem.common.ui.UiUtilities;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;

/**
 * The line of the thermal page showing the camera's bulk power state, which the trim heaters
 * follow; "-" when the agent does not follow it.
 */
public class BulkSupplyPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    private static final String LABEL = "Bulk power:";

    private final JLabel state;

    /** The width of the label. */
    public static int getLabelWidth() {
        return UiUtilities.getLabelSize(LABEL).width;
    }

    /** The width of the widest bulk power state. */
    public static int getStateWidth() {
        return UiUtilities.maxEnumLabelWidth(BulkPowerState.class);
    }

    public BulkSupplyPanel(CommandSender sender, int labelWidth, int stateWidth) {
        super(new FlowLayout(FlowLayout.LEFT, 6, 0));
        add(UiUtilities.newLabel(LABEL, labelWidth));
        state = UiUtilities.newLabel("-", stateWidth);
        add(state);
        disablePanel();
    }

    public void updatePanel(BulkPowerState bpf) {
        state.setText(bpf == null ? "-" : bpf.name());
        state.setForeground(bpf == null || bpf == BulkPowerState.BPFUNKNOWN ? UiConstants.BLUE : Color.BLACK);
        state.setEnabled(true);
    }

    public final void disablePanel() {
        state.setEnabled(false);
    }
}
