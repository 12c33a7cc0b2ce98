/*
 * Shows and drives the ATS power agent's ats node: a status row, eight coloured channel labels,
 * and a row of power buttons and voltage fields. Commands go out through a CommandSender; the
 * getFullState reply repaints everything on the Swing event thread, and the reply, rejection or
 * error of any other command sends a new getFullState, so the display follows the agent. All
 * controls start disabled and grey, and a received state is what enables them.
 */
package org.galvirio.ccs.subsystem.power.ui;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.subsystem.common.ui.SystemStatusPanel;
import org.galvirio.ccs.subsystem.common.ui.TextFieldX;
import org.galvirio.ccs.subsystem.common.ui.UiConstants;
import org.galvirio.ccs.subsystem.common.ui.UiUtilities;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;
import org.galvirio.ccs.subsystem.power.data.ATSPowerState;

/**
 * Panel of the ATS power agent, whose {@code ATSPower} node is {@value #NODE}: the system state
 * and period, the state of its eight supplies, the power and HV bias on/off buttons, and the DPHI
 * and HV bias voltages. The state is asked again after each command but a new period, which
 * the agent answers by publishing its state.
 */
public class ATSPowerControlPanel extends JPanel implements UiUtilities.ActionHandler, CommandSender.ReplyHandler {

    private static final long serialVersionUID = 1L;
    /** The node of the ATS power agent's ATSPower, in its description. */
    static final String NODE = "ats";
    private static final String CMND_GET_STATE = "getFullState";
    /**
     * The order matches the Boolean array of ATSPowerState, and updatePanel indexes both arrays
     * with the same c.
     */
    private static final String[] CHANNELS = {"Digital", "Analog", "ClockHigh", "ClockLow", "OD", "Heater", "DPHI", "HVBias"};

    private final CommandSender sender;
    private final UiUtilities uiUtils = new UiUtilities(this);
    private final SystemStatusPanel status;
    /**
     * The action names D and H are what handleTextFieldX uses to choose setDphi or setHvBias.
     */
    private final TextFieldX dphi = uiUtils.newTextFieldX("000.00", "D", TextFieldX.TYPE_DOUBLE, true);
    private final TextFieldX hvBias = uiUtils.newTextFieldX("0000.0", "H", TextFieldX.TYPE_DOUBLE, true);
    private final JLabel[] channels = new JLabel[CHANNELS.length];
    /**
     * The names N, F, HN and HF are turned into commands in handleButton.
     */
    private final JButton[] buttons = {uiUtils.newButton("Power On", "N", true), uiUtils.newButton("Power Off", "F", true),
        uiUtils.newButton("HV Bias On", "HN", true), uiUtils.newButton("HV Bias Off", "HF", true)};

    public ATSPowerControlPanel(String agent) {
        sender = new CommandSender(agent, this);
        setLayout(new GridLayout(3, 1));
        // The GridLayout gives three equal rows: status, channel labels, then controls.
        add(status = new SystemStatusPanel(sender, NODE, false));
        JPanel chans = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
        for (int c = 0; c < CHANNELS.length; c++) {
            chans.add(channels[c] = UiUtilities.newLabel(CHANNELS[c], 0));
        }
        add(chans);
        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
        for (JButton b : buttons) {
            controls.add(b);
        }
        controls.add(UiUtilities.newLabel("DPHI (V):", 0));
        controls.add(dphi);
        controls.add(UiUtilities.newLabel("HV Bias (V):", 0));
        controls.add(hvBias);
        add(controls);
        // Runs on the constructing thread, so the panel appears stopped until the first state
        // arrives.
        showStopped();
    }

    public void initPanel() {
        // Only sends the request; the state comes back through onCommandReply.
        sender.sendCommand(true, NODE, CMND_GET_STATE);
    }

    public void updatePanel(ATSPowerState st) {
        SwingUtilities.invokeLater(() -> {
            status.updatePanel(st.getTickMillis());
            dphi.update(st.getDphi(), true);
            hvBias.update(st.getHvBias(), true);
            // The array must hold at least one entry per label, or the loop throws.
            Boolean[] on = st.getPowerOn();
            for (int c = 0; c < channels.length; c++) {
                // null shows grey, true green and false red.
                channels[c].setForeground(on[c] == null ? Color.GRAY : on[c] ? UiConstants.GREEN : UiConstants.RED);
            }
            // Any received state enables all four buttons, even when some channels are unknown.
            for (JButton b : buttons) {
                b.setEnabled(true);
            }
        });
    }

    public void disablePanel() {
        SwingUtilities.invokeLater(this::showStopped);
    }

    private void showStopped() {
        status.disablePanel();
        dphi.setDisabled();
        hvBias.setDisabled();
        for (JLabel l : channels) {
            l.setForeground(Color.GRAY);
        }
        for (JButton b : buttons) {
            b.setEnabled(false);
        }
    }

    @Override
    public void handleButton(String name) {
        // Any name other than N, F or HN falls through to hvBiasOff.
        String cmnd = name.equals("N") ? "powerOn" : name.equals("F") ? "powerOff" : name.equals("HN") ? "hvBiasOn" : "hvBiasOff";
        sender.sendCommand(true, NODE, cmnd);
    }

    @Override
    public void handleTextFieldX(String name, Object value) {
        // Only D maps to setDphi; every other field name sends setHvBias with the entered value.
        sender.sendCommand(true, NODE, name.equals("D") ? "setDphi" : "setHvBias", value);
    }

    @Override
    public void onCommandReply(Object reply, String path, String command, Object[] args) {
        if (command.equals(CMND_GET_STATE)) {
            updatePanel((ATSPowerState) reply);
        } else {
            // A reply to any other command asks for the state again, so the panel shows the
            // command's effect.
            initPanel();
        }
    }

    @Override
    public void onCommandReject(String path, String command, Object[] args) {
        // A failed getFullState is not retried, so failures cannot loop; the panel keeps its last
        // display.
        if (!command.equals(CMND_GET_STATE)) {
            initPanel();
        }
    }

    @Override
    public void onCommandError(String path, String command, Object[] args) {
        // Errors are handled exactly as rejections.
        onCommandReject(path, command, args);
    }
}
