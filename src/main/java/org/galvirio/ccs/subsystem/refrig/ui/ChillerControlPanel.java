/*
 * Shows one chiller agent's control state in a Swing panel and sends the operator's commands back
 * to that agent through a CommandSender. The panel starts disabled; initPanel asks for the control
 * state, and each reply is copied into the widgets on the event dispatch thread by
 * UpdateChillerState, which also enables them. Flow rate and tank pressure are sent as soon as
 * they are entered, while a temperature set point and ramp are only staged until one of the two
 * set buttons sends them. A rejected or failed command triggers a fresh state request, so the
 * display goes back to the agent's reported values. A separate modeless dialog, opened and closed
 * by one button, hosts a PLC sub-panel that gets its part of every state update.
 */
package org.galvirio.ccs.subsystem.refrig.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.subsystem.common.states.BulkPowerState;
import org.galvirio.ccs.subsystem.common.ui.SystemStatusPanel;
import org.galvirio.ccs.subsystem.common.ui.TextFieldX;
import org.galvirio.ccs.subsystem.common.ui.UiConstants;
import org.galvirio.ccs.subsystem.common.ui.UiUtilities;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;
import org.galvirio.ccs.subsystem.refrig.InTESTChillerDevice;
import org.galvirio.ccs.subsystem.refrig.constants.BpfLatchState;
import org.galvirio.ccs.subsystem.refrig.constants.BpfResponseState;
import org.galvirio.ccs.subsystem.refrig.constants.ChillerState;
import org.galvirio.ccs.subsystem.refrig.constants.SwitchState;
import org.galvirio.ccs.subsystem.refrig.data.ChillerControlState;

import static org.galvirio.ccs.subsystem.common.ui.UiUtilities.newLabel;

/**
 * Serves as the reply handler for its own CommandSender and as the action handler for every widget
 * built through uiUtils, so the single-letter action commands given at creation are what the
 * handle methods below switch on.
 */
public class ChillerControlPanel extends JPanel implements CommandSender.ReplyHandler, UiUtilities.ActionHandler {

    /**
     * Replies to this command carry a ChillerControlState; every other command's reply is only
     * printed.
     */
    private static final String CMND_GET_STATE = "getControlState";

    /**
     * Bound to the agent name given to the constructor; all commands from this panel and its
     * sub-panels go through it.
     */
    private final CommandSender sender;
    private final UiUtilities uiUtils;

    /**
     * Built in initComponents with the same sender as this panel and updated with the fast period
     * from each state.
     */
    private SystemStatusPanel statusPanel;
    /**
     * Non-null exactly while the PLC dialog is open; processPlcPanel uses it to decide between
     * opening and closing.
     */
    private JDialog plcDialog = null;
    /**
     * Created once and reused: each new dialog re-adds this same instance, and it receives state
     * updates even while no dialog shows it.
     */
    private ChillerPlcControlPanel plcControlPanel;
    private JPanel mainPanel;
    private JPanel lightsPanel;
    private JPanel chillerStatePnl;
    private JPanel chillerErrorPnl;
    private JLabel chillerStateLbl;
    private JLabel chillerEmoLbl;
    private JLabel chillerErrorLbl;
    private JLabel chillerWarningLbl;
    private TextFieldX flowRateTf;
    private TextFieldX tankPressTf;
    private TextFieldX rampRateTf;
    private TextFieldX tempSetPointTf;
    private JLabel controlModeLbl;
    private JLabel defaultRampLbl;
    private JLabel lastRampLbl;
    private JLabel tempLimitCaptionLbl;
    private JLabel tempLimitLbl;
    private JLabel tempHardwareLbl;
    private JLabel bpfStateCaptionLbl;
    private JLabel bpfStateLbl;
    private JLabel bpfResponseCaptionLbl;
    private JLabel bpfResponseLbl;
    /**
     * One label per cabinet light, sized by the device's light count; UpdateChillerState reads the
     * reported light states by the same index.
     */
    private JLabel[] lightsStateLbl = new JLabel[InTESTChillerDevice.NUM_LIGHTS];
    private JButton setDefaultRampBtn;
    private JButton setWithRampBtn;
    private JButton quitControlBtn;
    private JButton plcPanelButton;
    private JRadioButton lightsOnRB;
    private JRadioButton lightsOffRB;
    private ButtonGroup lightsBG;

    /**
     * Last flow value sent or reported; kept so a state whose flow set value is NaN redisplays the
     * previous value instead of clearing it.
     */
    private double flowRate;
    /**
     * Same role as flowRate, for the tank pressure set value.
     */
    private double tankPress;
    private double lastRamp;
    /**
     * Set point typed by the operator but not yet sent; null until one is entered, and it survives
     * disabling of the panel.
     */
    private Double stagedSetPoint = null;
    /**
     * Ramp typed by the operator but not yet sent; only the ramp button needs it.
     */
    private Double stagedRamp = null;
    /**
     * True once a state has been displayed and false after DisablePanel; the set buttons are
     * enabled only while it is true.
     */
    private boolean panelEnabled = false;

    /**
     * Runs DisablePanel directly on the constructing thread, so every control is off until the
     * first state reply arrives.
     */
    public ChillerControlPanel(String agent) {
        sender = new CommandSender(agent, this);
        uiUtils = new UiUtilities(this);
        initComponents();
        new DisablePanel().run();
    }

    /**
     * The only way the panel leaves its disabled start state; the reply goes to onCommandReply.
     */
    public void initPanel() {
        sender.sendCommand(true, null, CMND_GET_STATE, new Object[]{});
    }

    /**
     * A state reply is cast to ChillerControlState without a check, so the agent must answer this
     * command with that type; other replies are printed to standard output if not null.
     */
    @Override
    public void onCommandReply(Object r, String reg, String command, Object[] args) {
        if (command.equals(CMND_GET_STATE)) {
            updatePanel((ChillerControlState) r);
        } else {
            if (r != null) {
                System.out.println(r.toString());
            }
        }
    }

    /**
     * Asks for the current state again after any other command is rejected, so fields edited by
     * the operator snap back to the agent's values; a rejected state request is not retried, which
     * keeps this from looping.
     */
    @Override
    public void onCommandReject(String reg, String command, Object[] args) {
        if (!command.equals(CMND_GET_STATE)) {
            sender.sendCommand(true, null, CMND_GET_STATE, new Object[]{});
        }
    }

    /**
     * Same recovery as for a rejection: refresh the state after a failed command, but never after
     * a failed state request.
     */
    @Override
    public void onCommandError(String reg, String command, Object[] args) {
        if (!command.equals(CMND_GET_STATE)) {
            sender.sendCommand(true, null, CMND_GET_STATE, new Object[]{});
        }
    }

    /**
     * Queues the update on the Swing event dispatch thread, so the widget changes happen there
     * whatever thread delivered the state.
     */
    public void updatePanel(ChillerControlState cs) {
        SwingUtilities.invokeLater(new UpdateChillerState(cs));
    }

    /**
     * Queued the same way as updatePanel, so the two run in the order they were called.
     */
    public void disablePanel() {
        SwingUtilities.invokeLater(new DisablePanel());
    }

    /**
     * The sample strings passed to the label and field factories set their width; the visible text
     * is then replaced, for example with an empty string or "-".
     */
    private void initComponents() {
        chillerStateLbl = newLabel("XXXXX", UiUtilities.maxEnumLabelWidth(ChillerState.class));
        // Action commands "F", "P", "R" and "T" passed to the text-field factory are the keys
        // handleTextFieldX switches on.
        flowRateTf = uiUtils.newTextFieldX("999999.9", "F", TextFieldX.TYPE_DOUBLE);
        flowRateTf.update(flowRate, true);
        tankPressTf = uiUtils.newTextFieldX("999999.9", "P", TextFieldX.TYPE_DOUBLE);
        tankPressTf.update(tankPress, true);
        rampRateTf = uiUtils.newTextFieldX("999999.9", "R", TextFieldX.TYPE_DOUBLE);
        rampRateTf.setText("");
        tempSetPointTf = uiUtils.newTextFieldX("999999.9", "T", TextFieldX.TYPE_DOUBLE);
        tempSetPointTf.setText("");
        controlModeLbl = newLabel("99999.9", SwingConstants.CENTER);
        controlModeLbl.setHorizontalAlignment(SwingConstants.CENTER);
        controlModeLbl.setText("");
        chillerEmoLbl = newLabel("99999.9", SwingConstants.CENTER);
        chillerEmoLbl.setHorizontalAlignment(SwingConstants.CENTER);
        chillerEmoLbl.setOpaque(true);
        chillerEmoLbl.setText("");
        chillerErrorLbl = newLabel("99999.9", SwingConstants.CENTER);
        chillerErrorLbl.setHorizontalAlignment(SwingConstants.CENTER);
        chillerErrorLbl.setOpaque(true);
        chillerErrorLbl.setText("");
        chillerWarningLbl = newLabel("99999.9", SwingConstants.CENTER);
        chillerWarningLbl.setHorizontalAlignment(SwingConstants.CENTER);
        chillerWarningLbl.setOpaque(true);
        chillerWarningLbl.setText("");
        defaultRampLbl = newLabel("99999.9", SwingConstants.CENTER);
        defaultRampLbl.setHorizontalAlignment(SwingConstants.CENTER);
        defaultRampLbl.setText("0.0");
        lastRampLbl = newLabel("99999.9", SwingConstants.CENTER);
        lastRampLbl.setHorizontalAlignment(SwingConstants.CENTER);
        lastRampLbl.setText("0.0");
        tempHardwareLbl = newLabel("99999.9", SwingConstants.CENTER);
        tempHardwareLbl.setHorizontalAlignment(SwingConstants.CENTER);
        tempHardwareLbl.setText("-");
        tempLimitCaptionLbl = newLabel("limit", SwingConstants.CENTER);
        tempLimitLbl = newLabel("99999.9", SwingConstants.CENTER);
        tempLimitLbl.setHorizontalAlignment(SwingConstants.CENTER);
        tempLimitLbl.setText("-");
        bpfStateCaptionLbl = newLabel("BPF State:", SwingConstants.CENTER);
        bpfStateLbl = newLabel("XXXXXXXXXXXX", SwingConstants.CENTER);
        bpfStateLbl.setText("-");
        bpfResponseCaptionLbl = newLabel("BPF Response:", SwingConstants.CENTER);
        bpfResponseLbl = newLabel("XXXXXXXXXXXXXXXXXXXXXXXXXXXX", SwingConstants.CENTER);
        bpfResponseLbl.setText("-");

        // Button commands "D", "W", "Q" and "P" are the keys handleButton switches on; the text
        // field and the PLC button both use "P", but they go to different handlers.
        setDefaultRampBtn = uiUtils.newButton("Set, default ramp", "D", false);
        setDefaultRampBtn.setFocusable(false);
        setDefaultRampBtn.setToolTipText("Send the staged set point using the chiller's default ramp (starts temperature control if it is stopped)");
        setWithRampBtn = uiUtils.newButton("Set with ramp", "W", false);
        setWithRampBtn.setFocusable(false);
        setWithRampBtn.setToolTipText("Send the staged set point using the staged ramp (starts temperature control if it is stopped)");
        quitControlBtn = uiUtils.newButton("Quit", "Q", false);
        plcPanelButton = uiUtils.newButton("Open/Close", "P");

        // Built after every widget it doesn't depend on, so DisablePanel, run right after
        // initComponents, can reach both sub-panels.
        statusPanel = new SystemStatusPanel(sender, "MonitorControl", true);
        plcControlPanel = new ChillerPlcControlPanel(sender);

        chillerStatePnl = new JPanel();
        chillerStatePnl.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 4, 0, 4);
        chillerStatePnl.add(newLabel("Chiller State:", SwingConstants.CENTER), gbc);
        ++gbc.gridx;
        chillerStatePnl.add(chillerStateLbl, gbc);
        ++gbc.gridx;
        chillerStatePnl.add(newLabel("Temperature-control from", SwingConstants.CENTER), gbc);
        ++gbc.gridx;
        chillerStatePnl.add(controlModeLbl, gbc);
        gbc.gridx = 0;
        ++gbc.gridy;
        chillerStatePnl.add(bpfStateCaptionLbl, gbc);
        ++gbc.gridx;
        chillerStatePnl.add(bpfStateLbl, gbc);
        gbc.gridx = 0;
        ++gbc.gridy;
        chillerStatePnl.add(bpfResponseCaptionLbl, gbc);
        ++gbc.gridx;
        // The response text can be long, so it spans three columns instead of widening the column
        // under the state label.
        gbc.gridwidth = 3;
        chillerStatePnl.add(bpfResponseLbl, gbc);
        gbc.gridwidth = 1;

        chillerErrorPnl = new JPanel();
        chillerErrorPnl.setLayout(new GridBagLayout());
        GridBagConstraints gbe = new GridBagConstraints();
        gbe.anchor = GridBagConstraints.WEST;
        gbe.gridx = 0;
        gbe.gridy = 0;
        gbe.insets = new Insets(0, 4, 0, 4);
        chillerErrorPnl.add(newLabel("Chiller  ", SwingConstants.CENTER), gbe);
        gbe.gridx++;
        chillerErrorPnl.add(newLabel("EMO Asserted:", SwingConstants.CENTER), gbe);
        gbe.gridx++;
        chillerErrorPnl.add(chillerEmoLbl, gbe);
        gbe.gridx++;
        chillerErrorPnl.add(newLabel("Other Error:", SwingConstants.CENTER), gbe);
        gbe.gridx++;
        chillerErrorPnl.add(chillerErrorLbl, gbe);
        gbe.gridx++;
        chillerErrorPnl.add(newLabel("Warning", SwingConstants.CENTER), gbe);
        gbe.gridx++;
        chillerErrorPnl.add(chillerWarningLbl, gbe);

        lightsPanel = new JPanel();
        lightsPanel.setLayout(new GridBagLayout());
        for (int i = 0; i < lightsStateLbl.length; ++i) {
            // Each light starts red; UpdateChillerState recolors it from the reported switch
            // state.
            lightsStateLbl[i] = newLabel(SOLID_BAR, SwingConstants.CENTER);
            lightsStateLbl[i].setForeground(Color.red);
        }
        // Radio commands "F" and "N" reach handleRadioButton, where only "N" means turning the
        // lights on.
        lightsOffRB = uiUtils.newRadioButton("Off", "F");
        lightsOnRB = uiUtils.newRadioButton("On", "N");
        lightsBG = new ButtonGroup();
        lightsBG.add(lightsOffRB);
        lightsBG.add(lightsOnRB);
        GridBagConstraints gbl = new GridBagConstraints();
        gbl.insets = new Insets(4, 4, 4, 4);
        gbl.anchor = GridBagConstraints.WEST;
        gbl.gridx = 0;
        gbl.gridy = 0;
        lightsPanel.add(newLabel("Cabinet lights:", SwingConstants.CENTER), gbl);
        gbl.insets.left = 0;
        gbl.gridx++;
        lightsPanel.add(lightsOffRB, gbl);
        ++gbl.gridx;
        lightsPanel.add(lightsOnRB, gbl);
        ++gbl.gridx;
        gbl.insets.left = 4;
        for (int i = 0; i < lightsStateLbl.length; ++i) {
            lightsPanel.add(lightsStateLbl[i], gbl);
            ++gbl.gridx;
        }
        // Skips one grid column and adds a wide left inset to separate the PLC control from the
        // light indicators.
        ++gbl.gridx;
        gbl.insets.left = 100;
        lightsPanel.add(newLabel("PLC control panel:", SwingConstants.CENTER), gbl);
        ++gbl.gridx;
        gbl.insets.left = 0;
        gbl.gridwidth = 2;
        lightsPanel.add(plcPanelButton, gbl);

        mainPanel = new JPanel();
        mainPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbm = new GridBagConstraints();
        gbm.anchor = GridBagConstraints.WEST;
        gbm.insets = new Insets(0, 0, 4, 5);
        gbm.gridx = 0;
        gbm.gridy = 0;
        mainPanel.add(newLabel("Set flow rate:", SwingConstants.CENTER), gbm);
        // Column 1 is left empty here so this field lines up with the set-point field, whose row
        // puts a "requested" caption in that column.
        gbm.gridx = 2;
        mainPanel.add(flowRateTf, gbm);
        ++gbm.gridx;
        mainPanel.add(newLabel("gal/min", SwingConstants.CENTER), gbm);

        gbm.gridx = 0;
        ++gbm.gridy;
        mainPanel.add(newLabel("Set tank pressure:", SwingConstants.CENTER), gbm);
        gbm.gridx = 2;
        mainPanel.add(tankPressTf, gbm);
        ++gbm.gridx;
        mainPanel.add(newLabel("psig", SwingConstants.CENTER), gbm);

        gbm.gridx = 0;
        ++gbm.gridy;
        mainPanel.add(newLabel("Set point:", SwingConstants.CENTER), gbm);
        gbm.gridx++;
        mainPanel.add(newLabel("requested", SwingConstants.CENTER), gbm);
        gbm.gridx++;
        mainPanel.add(tempSetPointTf, gbm);
        gbm.gridx++;
        mainPanel.add(newLabel("C", SwingConstants.CENTER), gbm);
        gbm.gridx++;
        mainPanel.add(tempLimitCaptionLbl, gbm);
        gbm.gridx++;
        mainPanel.add(tempLimitLbl, gbm);
        gbm.gridx++;
        mainPanel.add(newLabel("hardware", SwingConstants.CENTER), gbm);
        gbm.gridx++;
        mainPanel.add(tempHardwareLbl, gbm);

        gbm.gridx = 0;
        ++gbm.gridy;
        mainPanel.add(newLabel("Ramp:", SwingConstants.CENTER), gbm);
        gbm.gridx = 2;
        mainPanel.add(rampRateTf, gbm);
        ++gbm.gridx;
        mainPanel.add(newLabel("C/min", SwingConstants.CENTER), gbm);
        gbm.gridx++;
        mainPanel.add(newLabel("default", SwingConstants.CENTER), gbm);
        gbm.gridx++;
        mainPanel.add(defaultRampLbl, gbm);
        gbm.gridx++;
        mainPanel.add(newLabel("last", SwingConstants.CENTER), gbm);
        gbm.gridx++;
        mainPanel.add(lastRampLbl, gbm);

        gbm.gridx = 1;
        ++gbm.gridy;
        gbm.insets.top = 8;
        // The default-ramp button spans columns 1 to 3 and the ramp button the next two, keeping
        // both under the fields they use.
        gbm.gridwidth = 3;
        mainPanel.add(setDefaultRampBtn, gbm);
        gbm.gridx += 3;
        gbm.gridwidth = 2;
        mainPanel.add(setWithRampBtn, gbm);
        gbm.gridwidth = 1;

        gbm.insets.top = 0;
        gbm.gridx = 0;
        ++gbm.gridy;
        mainPanel.add(newLabel("Quit controlling: ", SwingConstants.CENTER), gbm);
        gbm.gridx = 2;
        mainPanel.add(quitControlBtn, gbm);
        
        // Stacks the five sections in one column, top-anchored, with bottom insets that separate
        // the groups.
        setLayout(new GridBagLayout());
        GridBagConstraints gbp = new GridBagConstraints();
        gbp.insets = new Insets(4, 4, 0, 0);
        gbp.anchor = GridBagConstraints.NORTH;
        gbp.gridx = 0;
        gbp.gridy = 0;
        add(statusPanel, gbp);
        ++gbp.gridy;
        gbp.insets.bottom = 12;
        add(chillerStatePnl, gbp);
        ++gbp.gridy;
        gbp.insets.bottom = 16;
        add(chillerErrorPnl, gbp);
        ++gbp.gridy;
        gbp.insets.bottom = 4;
        add(mainPanel, gbp);
        ++gbp.gridy;
        gbp.insets.bottom = 4;
        add(lightsPanel, gbp);
    }

    @Override
    public void handleTextFieldX(String actionCommand, Object value) {
        switch (actionCommand) {
            case "F":
                flowRate = (Double) value;
                sender.sendCommand(true, null, "setFlow", new Object[]{flowRate});
                break;
            case "P":
                tankPress = (Double) value;
                sender.sendCommand(null, "setTankPressure", new Object[]{tankPress});
                break;
            case "T":
                // Staging a set point enables the default-ramp button when the panel is live;
                // nothing reaches the agent until a set button is pressed.
                stagedSetPoint = (Double) value;
                tempSetPointTf.setEnabled(true);
                updateSetButtons();
                break;
            case "R":
                // The ramp only matters to the ramp button, which also needs a staged set point.
                stagedRamp = (Double) value;
                rampRateTf.setEnabled(true);
                updateSetButtons();
                break;
            default:
                break;
        }
    }

    @Override
    public void handleButton(String actionCommand) {
        switch (actionCommand) {
            case "D":
                if (stagedSetPoint != null) {
                    sender.sendCommand(null, "setTemperature", new Object[]{stagedSetPoint});
                }
                break;
            case "W":
                if ((stagedSetPoint != null) && (stagedRamp != null)) {
                    sender.sendCommand(null, "setTemperatureWithRamp", new Object[]{stagedSetPoint, stagedRamp});
                }
                break;
            case "Q":
                sender.sendCommand(null, "quitControllingTemperature", new Object[]{});
                break;
            case "P":
                processPlcPanel();
                break;
            default:
                break;
        }
    }

    /**
     * Example: with the panel live, a staged set point and no staged ramp, only the default-ramp
     * button is enabled; with panelEnabled false both are disabled.
     */
    private void updateSetButtons() {
        setDefaultRampBtn.setEnabled(panelEnabled && (stagedSetPoint != null));
        setWithRampBtn.setEnabled(panelEnabled && (stagedSetPoint != null) && (stagedRamp != null));
    }

    /**
     * Toggles the dialog: an open dialog is hidden, disposed and forgotten; otherwise a new
     * modeless dialog is built around the reused PLC panel and centered on this panel's window.
     */
    private void processPlcPanel() {
        if (plcDialog != null) {
            plcDialog.setVisible(false);
            plcDialog.dispose();
            plcDialog = null;
        } else {
            Window window = SwingUtilities.getWindowAncestor(this);
            plcDialog = new JDialog(window, "PLC Control", Dialog.ModalityType.MODELESS);
            plcDialog.add(plcControlPanel, BorderLayout.CENTER);
            plcDialog.pack();
            plcDialog.setLocationRelativeTo(window);
            // Closing through the window frame clears plcDialog the same way as the button, so the
            // next press opens a new dialog instead of acting on a disposed one.
            plcDialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    plcDialog.setVisible(false);
                    plcDialog.dispose();
                    plcDialog = null;
                }
            });
            plcDialog.setVisible(true);
        }
    }

    @Override
    public void handleRadioButton(String actionCommand) {
        char action = actionCommand.charAt(0);
        sender.sendCommand(null, "setLights", new Object[]{action == 'N'});
    }

    /**
     * Copies one state snapshot into every widget; it must run on the event dispatch thread, which
     * updatePanel ensures by queuing it.
     */
    class UpdateChillerState implements Runnable {

        private final ChillerControlState cs;

        UpdateChillerState(ChillerControlState cs) {
            this.cs = cs;
        }

        @Override
        public void run() {
            statusPanel.updatePanel(cs.getFastPeriod());
            plcControlPanel.updatePanel(cs.getPlcState());
            chillerStateLbl.setText(cs.getChillerState().name());
            // States missing from stateColors are drawn in black.
            chillerStateLbl.setForeground(stateColors.getOrDefault(cs.getChillerState(), Color.BLACK));
            // A NaN set value means the state doesn't report it, so the value last sent or
            // reported is shown again; for example, after entering a flow of 2.5, a state with NaN
            // flow still shows 2.5.
            if (!Double.isNaN(cs.getFlowSet())) {
                flowRate = cs.getFlowSet();
            }
            flowRateTf.update(flowRate, true);
            if (!Double.isNaN(cs.getTankSet())) {
                tankPress = cs.getTankSet();
            }
            tankPressTf.update(tankPress, true);
            if (!Double.isNaN(cs.getSetPoint())) {
                tempHardwareLbl.setText(String.valueOf(cs.getSetPoint()));
            }
            // With no requested set point the field is enabled but its text is left as is, so a
            // value the operator typed stays visible.
            Double requested = cs.getUserSetPoint();
            if (requested != null) {
                tempSetPointTf.update(requested, true);
            } else {
                tempSetPointTf.setEnabled(true);
            }
            rampRateTf.setEnabled(true);
            // The limit caption and value are hidden together when the state reports no current
            // minimum set point.
            Double limit = cs.getMinSetPointNow();
            boolean haveLimit = limit != null;
            tempLimitCaptionLbl.setVisible(haveLimit);
            tempLimitLbl.setVisible(haveLimit);
            if (haveLimit) {
                tempLimitLbl.setText(String.valueOf(limit));
            }
            BulkPowerState bpf = cs.getBulkPowerState();
            boolean haveBpf = bpf != null;
            bpfStateCaptionLbl.setVisible(haveBpf);
            bpfStateLbl.setVisible(haveBpf);
            if (haveBpf) {
                bpfStateLbl.setText(bpf.name());
            }
            // A null summary from bpfResponseText hides the response row, caption included.
            String response = bpfResponseText(cs);
            boolean haveResponse = response != null;
            bpfResponseCaptionLbl.setVisible(haveResponse);
            bpfResponseLbl.setVisible(haveResponse);
            if (haveResponse) {
                bpfResponseLbl.setText(response);
            }
            // The default ramp label keeps its previous text, initially "0.0", when the state
            // reports NaN.
            if (!Double.isNaN(cs.getDefaultRamp())) {
                defaultRampLbl.setText(String.valueOf(cs.getDefaultRamp()));
            }
            controlModeLbl.setText(cs.getTemperatureMode());
            boolean err = cs.getChillerErrorEMO();
            chillerEmoLbl.setText(err ? "YES" : "NO");
            chillerEmoLbl.setBackground(err ? Color.RED : Color.GREEN);
            err = cs.getChillerErrorOther();
            chillerErrorLbl.setText(err ? "YES" : "NO");
            chillerErrorLbl.setBackground(err ? Color.RED : Color.GREEN);
            err = cs.getChillerWarning();
            chillerWarningLbl.setText(err ? "YES" : "NO");
            chillerWarningLbl.setBackground(err ? Color.YELLOW : Color.GREEN);
            // Unlike the other numeric values, the last ramp is shown as reported, without a NaN
            // check.
            lastRamp = cs.getLastRamp();
            lastRampLbl.setText(String.valueOf(lastRamp));
            // Marks the panel live before updateSetButtons so set points staged while disabled now
            // enable their buttons.
            panelEnabled = true;
            updateSetButtons();
            quitControlBtn.setEnabled(true);
            // The reported light array must hold at least as many entries as there are light
            // labels, since it is read by the same index.
            SwitchState[] ls = cs.getLightState();
            boolean on = false;
            for (int i = 0; i < lightsStateLbl.length; ++i) {
                lightsStateLbl[i].setEnabled(true);
                // OFF is drawn black, ON green, and any other value blue.
                lightsStateLbl[i].setForeground(ls[i] == SwitchState.OFF
                        ? Color.BLACK : (ls[i] == SwitchState.ON
                                ? UiConstants.GREEN : UiConstants.BLUE));
                // The On radio button is selected if any light is on; for example, states OFF and
                // ON select On, and all OFF selects Off.
                on |= (ls[i] == SwitchState.ON);
            }
            JRadioButton selButton = on ? lightsOnRB : lightsOffRB;
            selButton.setSelected(true);
            lightsOffRB.setEnabled(true);
            lightsOnRB.setEnabled(true);
            plcPanelButton.setEnabled(true);
            repaint();
        }
    }

    /**
     * Turns off every input and passes the disable on to both sub-panels; staged set point and
     * ramp are kept, so they apply again once a state re-enables the panel.
     */
    class DisablePanel implements Runnable {

        @Override
        public void run() {
            statusPanel.disablePanel();
            plcControlPanel.disablePanel();
            flowRateTf.setDisabled();
            tankPressTf.setDisabled();
            tempSetPointTf.setDisabled();
            rampRateTf.setDisabled();
            // Cleared before updateSetButtons so both set buttons are disabled whatever is staged.
            panelEnabled = false;
            updateSetButtons();
            quitControlBtn.setEnabled(false);
            lightsOffRB.setEnabled(false);
            lightsOnRB.setEnabled(false);
            for (int i = 0; i < lightsStateLbl.length; ++i) {
                lightsStateLbl[i].setEnabled(false);
            }
            plcPanelButton.setEnabled(false);
            repaint();
        }
    }

    /** Human-readable summary of the chiller's bulk-power-failure state, or
     *  {@code null} to hide that row. */
    static String bpfResponseText(ChillerControlState cs) {
        BpfLatchState latch = cs.getBpfLatchState();
        BpfResponseState resp = cs.getBpfResponseState();
        if (latch == null && resp == null) {
            return null;
        }
        String cause = cs.getBpfResponseCause();
        // A null or empty cause adds nothing; otherwise it is appended in parentheses, so a
        // latched state with cause "x" gives "LATCHED (x)".
        String suffix = (cause == null || cause.isEmpty()) ? "" : " (" + cause + ")";
        // An ACTIVE or LATCHED latch wins over any response state, so a latched chiller reads
        // "LATCHED" even if its response is PAUSED.
        if (latch == BpfLatchState.ACTIVE || latch == BpfLatchState.LATCHED) {
            return "LATCHED" + suffix;
        }
        if (resp == BpfResponseState.PAUSED) {
            return "PAUSED" + suffix;
        }
        // This text never gets the cause suffix, unlike the latched and paused results.
        if (resp == BpfResponseState.INTENT_UNKNOWN) {
            return "INTENT UNKNOWN";
        }
        // Neither latched nor paused
        return "ACTIVE";
    }

    private static final long serialVersionUID = 1L;
    private static final String SOLID_BAR = "\u2588";
    private static final String ABSENT = "-";
    /**
     * Filled once by the static block below; only three chiller states have a color of their own.
     */
    private static final Map<ChillerState, Color> stateColors = new HashMap<>();

    static {
        stateColors.put(ChillerState.OFFLINE, UiConstants.BLUE);
        stateColors.put(ChillerState.SETPOINT, UiConstants.GREEN);
        stateColors.put(ChillerState.CONTROLLING, UiConstants.YELLOW);
    }

}
