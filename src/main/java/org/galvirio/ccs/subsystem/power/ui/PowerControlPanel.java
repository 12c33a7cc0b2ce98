/*
 * Shows a power agent's pwr node as a status row with the update period in seconds, optional power
 * buttons, and a table of each channel's name, voltage, current and state. Two modes share these
 * widgets. With a CommandSender the panel polls getFullState and getPowerState, and polls again
 * after any other command's reply or rejection. With a MonitorGui it has no sender: it learns the
 * agent from the first status data, feeds all other data to a monitor table and sends commands
 * through the screen. Every widget change after construction is posted to the Swing event thread.
 */
package org.galvirio.ccs.subsystem.power.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.galvirio.ccs.bus.ModuleInvokerCommand;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.subsystem.common.ui.TextFieldX;
import org.galvirio.ccs.subsystem.common.ui.UiConstants;
import org.galvirio.ccs.subsystem.common.ui.UiUtilities;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;
import org.galvirio.ccs.subsystem.monitor.ui.MonitorAssembly;
import org.galvirio.ccs.subsystem.monitor.ui.MonitorGui;
import org.galvirio.ccs.subsystem.power.data.PowerChanState;
import org.galvirio.ccs.subsystem.power.data.PowerState;

/**
 * Panel of a power agent, whose {@code MainPower} node is {@value #NODE}: the system state and
 * publication period, the power on and off buttons (when the panel controls) and the state of
 * each channel. In the graphical console it sends its commands with the kit's command sender and
 * asks the states again after each; in a {@link MonitorGui} screen it sends them through the
 * screen, shows the agent's monitor table and follows the states the agent publishes.
 */
public class PowerControlPanel extends MonitorGui.Panel implements UiUtilities.ActionHandler, CommandSender.ReplyHandler {

    private static final long serialVersionUID = 1L;
    /** The node of the power agents' MainPower, in their descriptions. */
    static final String NODE = "pwr";
    /**
     * The first command answers with a PowerState and the second with a List of PowerChanState;
     * onCommandReply tells them apart by command name.
     */
    private static final String CMND_GET_STATE = "getFullState", CMND_GET_CHANNELS = "getPowerState";

    private final CommandSender sender;
    private final MonitorGui gui;
    private final MonitorAssembly mon;
    private final boolean control;
    /**
     * Set in the console constructor; in screen mode it stays null until the first
     * handleStatusData, and send drops commands until then.
     */
    private String agent;

    /**
     * The width fits the longer of RUNNING and STOPPED, so the row does not shift when the text
     * changes.
     */
    private final JLabel state = UiUtilities.newLabel("STOPPED", UiUtilities.maxLabelWidth(new String[]{"RUNNING", "STOPPED"}, ""));
    private final UiUtilities uiUtils = new UiUtilities(this);
    private final TextFieldX period = uiUtils.newTextFieldX("00000.0", "P", TextFieldX.TYPE_DOUBLE);
    private final JButton on = uiUtils.newButton("Power On", "N", true);
    private final JButton off = uiUtils.newButton("Power Off", "F", true);
    private final DefaultTableModel channels = new DefaultTableModel(new String[]{"Channel", "Voltage", "Current", "State"}, 0);

    /** The panel of the agent's page in the graphical console; control says if it offers the power buttons. */
    public PowerControlPanel(String agent, boolean control) {
        this.agent = agent;
        this.sender = new CommandSender(agent, this);
        this.gui = null;
        this.mon = null;
        this.control = control;
        initComponents();
    }

    /** The panel of a screen, for the agent the screen shows. */
    public PowerControlPanel(MonitorGui gui, boolean control) {
        // With no sender, initPanel must not be called in this mode; send goes through the screen
        // instead.
        this.sender = null;
        this.gui = gui;
        this.mon = new MonitorAssembly(gui);
        this.control = control;
        initComponents();
        // initComponents has already put the status row and table at NORTH, so the monitor takes
        // the CENTER below them.
        mon.setPreferredSize(new Dimension(640, 240));
        add(mon, BorderLayout.CENTER);
    }

    private void initComponents() {
        setLayout(new BorderLayout());
        JPanel top = new JPanel(new BorderLayout());
        JPanel line = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
        line.add(UiUtilities.newLabel("System State:", 0));
        line.add(state);
        line.add(UiUtilities.newLabel("Update Period:", 0));
        line.add(period);
        line.add(UiUtilities.newLabel("sec", 0));
        // Without control the buttons are created but never added, so they are not shown.
        if (control) {
            line.add(on);
            line.add(off);
        }
        top.add(line, BorderLayout.NORTH);
        JTable table = new JTable(channels);
        // The table only displays rows.
        table.setEnabled(false);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(420, 100));
        top.add(scroll, BorderLayout.CENTER);
        add(top, BorderLayout.NORTH);
        showStopped();
    }

    public void initPanel() {
        sender.sendCommand(true, NODE, CMND_GET_STATE);
        sender.sendCommand(true, NODE, CMND_GET_CHANNELS);
    }

    public void updatePanel(PowerState ps) {
        SwingUtilities.invokeLater(() -> {
            showRunning();
            // Milliseconds to seconds: a tickMillis of 2500 shows 2.5.
            period.update(ps.getTickMillis() / 1000.0, true);
        });
    }

    private void showRunning() {
        state.setText("RUNNING");
        state.setForeground(UiConstants.GREEN);
        period.setEnabled(true);
        on.setEnabled(true);
        off.setEnabled(true);
    }

    private void updateChannels(List<PowerChanState> states) {
        SwingUtilities.invokeLater(() -> {
            // Clearing all rows first makes the table show exactly the latest list.
            channels.setRowCount(0);
            for (PowerChanState cs : states) {
                // 1 is ON, 0 is OFF, and any other value, including the default -1, is UNKNOWN.
                String st = cs.getState() == 1 ? "ON" : cs.getState() == 0 ? "OFF" : "UNKNOWN";
                channels.addRow(new Object[]{cs.getName(), cs.getVoltage(), cs.getCurrent(), st});
            }
        });
    }

    public void disablePanel() {
        SwingUtilities.invokeLater(this::showStopped);
    }

    private void showStopped() {
        state.setText("STOPPED");
        state.setForeground(UiConstants.RED);
        period.setDisabled();
        on.setEnabled(false);
        off.setEnabled(false);
    }

    /**
     * Console mode uses the sender; screen mode addresses agent + "/pwr"; with neither, the
     * command is dropped.
     */
    private void send(String command, Object... args) {
        if (sender != null) {
            sender.sendCommand(true, NODE, command, args);
        } else if (agent != null) {
            gui.sendCommand(agent + "/" + NODE, new ModuleInvokerCommand(command, args));
        }
    }

    @Override
    public void handleButton(String name) {
        send(name.equals("N") ? "powerOn" : "powerOff");
    }

    @Override
    public void handleTextFieldX(String name, Object value) {
        // Seconds to integer milliseconds, truncated: 2.5 gives 2500 and 0.0005 gives 0.
        send("setUpdatePeriod", (int) (1000 * (Double) value));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCommandReply(Object reply, String path, String command, Object[] args) {
        if (command.equals(CMND_GET_STATE)) {
            updatePanel((PowerState) reply);
        } else if (command.equals(CMND_GET_CHANNELS)) {
            updateChannels((List<PowerChanState>) reply);
        } else {
            // A reply to any other command polls both states again.
            initPanel();
        }
    }

    @Override
    public void onCommandReject(String path, String command, Object[] args) {
        // Failed polls are not retried, so rejections cannot loop.
        if (!command.equals(CMND_GET_STATE) && !command.equals(CMND_GET_CHANNELS)) {
            initPanel();
        }
    }

    @Override
    public void updatePanel(String name, int id, Object fullState) {
        if (fullState instanceof PowerState) {
            updatePanel((PowerState) fullState);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleStatusData(String name, int id, long time, String key, Object data) {
        // The first status data fixes the agent and hands its name to the monitor; names in later
        // data are not checked against it.
        if (agent == null) {
            agent = name;
            mon.setSubsystems(name);
        }
        // Data may come wrapped in KeyValueData or bare, and both are tested the same way.
        Object value = data instanceof KeyValueData ? ((KeyValueData) data).getValue() : data;
        if (value instanceof PowerState) {
            updatePanel((PowerState) value);
        } else if (key.equals("PowerChanState")) {
            // The cast assumes a List of PowerChanState under this key; a channel list also marks
            // the agent as running.
            updateChannels((List<PowerChanState>) value);
            SwingUtilities.invokeLater(this::showRunning);
        } else {
            // Everything else goes to the monitor table, passed on in its original, unwrapped
            // form.
            mon.handleData(name, key, data);
        }
    }

    @Override
    public void disableSystem(String name, int id) {
        // disablePanel is posted to the event thread, while the monitor is disabled directly.
        disablePanel();
        mon.disableSystem(name);
    }
}
