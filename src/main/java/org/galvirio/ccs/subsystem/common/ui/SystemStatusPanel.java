package org.galvirio.ccs.subsystem.common.ui;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;

/**
 * The head line of a control panel: the system state (RUNNING while updates come, STOPPED once
 * the panel is disabled) and the update period in seconds, which the user may change. A new
 * period is sent in milliseconds, as {@code setUpdatePeriod} to the agent, or to the node given
 * ({@code setPublishPeriod} there when {@code publish} is set).
 */
public class SystemStatusPanel extends JPanel implements UiUtilities.ActionHandler {

    private static final long serialVersionUID = 1L;
    private final CommandSender sender;
    private final String node;
    private final String command;
    private final JLabel state = UiUtilities.newLabel("STOPPED", UiUtilities.maxLabelWidth(new String[]{"RUNNING", "STOPPED"}, ""));
    private final TextFieldX period;

    public SystemStatusPanel(CommandSender sender) {
        this(sender, null, false);
    }

    public SystemStatusPanel(CommandSender sender, String node, boolean publish) {
        super(new FlowLayout(FlowLayout.LEFT, 8, 2));
        this.sender = sender;
        this.node = node;
        this.command = publish ? "setPublishPeriod" : "setUpdatePeriod";
        period = new UiUtilities(this).newTextFieldX("00000.0", "P", TextFieldX.TYPE_DOUBLE);
        add(UiUtilities.newLabel("System State:", 0));
        add(state);
        add(UiUtilities.newLabel("Update Period:", 0));
        add(period);
        add(UiUtilities.newLabel("sec", 0));
        disablePanel();
    }

    /** The system runs, publishing every periodMillis. */
    public void updatePanel(int periodMillis) {
        state.setText("RUNNING");
        state.setForeground(UiConstants.GREEN);
        period.update(periodMillis / 1000.0, true);
    }

    public void disablePanel() {
        state.setText("STOPPED");
        state.setForeground(UiConstants.RED);
        period.setDisabled();
    }

    @Override
    public void handleTextFieldX(String name, Object value) {
        period.setEnabled(false);
        sender.sendCommand(node, command, (int) (1000 * (Double) value));
    }
}
