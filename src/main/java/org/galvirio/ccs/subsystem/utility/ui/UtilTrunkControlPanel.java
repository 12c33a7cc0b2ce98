/*
 * Builds and runs a Swing panel that shows and sets the state of the utility trunk's fans,
 * heaters, valves and VPC control mode. The constructor creates every widget, stacks a status
 * panel and three bordered sub-panels, then greys everything out until state arrives. initPanel
 * asks the subsystem for its full state. Each reply goes through updatePanel to UpdateUtilState on
 * the event thread, which refreshes labels, radio selections and fields and re-enables the
 * controls. User clicks and field edits come back through handleRadioButton and handleTextFieldX,
 * which turn each widget's name into a command, so the names built in initComponents must match
 * what those handlers parse.
 */
package org.galvirio.ccs.subsystem.utility.ui;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.subsystem.common.ui.SystemStatusPanel;
import org.galvirio.ccs.subsystem.common.ui.TextFieldX;
import org.galvirio.ccs.subsystem.common.ui.UiConstants;
import org.galvirio.ccs.subsystem.common.ui.UiUtilities;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;
import org.galvirio.ccs.subsystem.utility.constants.FanState;
import org.galvirio.ccs.subsystem.utility.constants.HeaterState;
import org.galvirio.ccs.subsystem.utility.constants.UtilTrunkFans;
import org.galvirio.ccs.subsystem.utility.constants.UtilTrunkHeaters;
import org.galvirio.ccs.subsystem.utility.constants.UtilTrunkValves;
import org.galvirio.ccs.subsystem.utility.constants.ValveState;
import org.galvirio.ccs.subsystem.utility.constants.VpcControlState;
import org.galvirio.ccs.subsystem.utility.data.UtilTrunkState;

public class UtilTrunkControlPanel extends JPanel
    implements UiUtilities.ActionHandler, CommandSender.ReplyHandler {

    /**
     * Command that fetches the full subsystem state; onCommandReject also checks for it so a
     * failed fetch is not re-sent.
     */
    private static final String CMND_GET_STATE = "getFullState";

    private final CommandSender sender;
    private final UiUtilities uiUtils;
    private SystemStatusPanel statusPanel;

    private JPanel mpcPanel;
    private JPanel vpcPanel;
    private JPanel utPanel;

    /**
     * Per-fan widget arrays indexed by fan id from 0 to NUM_FANS-1; the same index is used in
     * widget names and when reading UtilTrunkState.
     */
    private final JLabel[] fanState = new JLabel[UtilTrunkFans.NUM_FANS];
    private final ButtonGroup[] fanBG = new ButtonGroup[UtilTrunkFans.NUM_FANS];
    private final JRadioButton[] fanOffRB = new JRadioButton[UtilTrunkFans.NUM_FANS];
    private final JRadioButton[] fanSpeedRB = new JRadioButton[UtilTrunkFans.NUM_FANS];
    private final TextFieldX[] fanSpeedTF = new TextFieldX[UtilTrunkFans.NUM_FANS];
    private final JRadioButton[] fanTempRB = new JRadioButton[UtilTrunkFans.NUM_FANS];
    private final TextFieldX[] fanTempTF = new TextFieldX[UtilTrunkFans.NUM_FANS];

    /**
     * Row captions indexed by heater id; addHeaterLine shows heaterNames[id] followed by a colon.
     */
    private final static String[] heaterNames = new String[UtilTrunkHeaters.NUM_HEATERS];
    static {
        heaterNames[UtilTrunkHeaters.HEATER_VPC1_ID] = "Heater1";
        heaterNames[UtilTrunkHeaters.HEATER_VPC2_ID] = "Heater2";
    }
    private final JLabel[] heaterState = new JLabel[UtilTrunkHeaters.NUM_HEATERS];
    private final ButtonGroup[] heaterBG = new ButtonGroup[UtilTrunkHeaters.NUM_HEATERS];
    private final JRadioButton[] heaterOffRB = new JRadioButton[UtilTrunkHeaters.NUM_HEATERS];
    private final JRadioButton[] heaterOnRB = new JRadioButton[UtilTrunkHeaters.NUM_HEATERS];
    private final TextFieldX[] heaterValueTF = new TextFieldX[UtilTrunkHeaters.NUM_HEATERS];

    /**
     * Per-valve widgets; valvePosnTF shows a percentage, while the state and commands use a
     * fraction, so the handlers scale by 100.
     */
    private final JLabel[] valveState = new JLabel[UtilTrunkValves.NUM_VALVES];
    private final ButtonGroup[] valveBG = new ButtonGroup[UtilTrunkValves.NUM_VALVES];
    private final JRadioButton[] valveShutRB = new JRadioButton[UtilTrunkValves.NUM_VALVES];
    private final JRadioButton[] valveOpenRB = new JRadioButton[UtilTrunkValves.NUM_VALVES];
    private final TextFieldX[] valvePosnTF = new TextFieldX[UtilTrunkValves.NUM_VALVES];

    /**
     * Single set of VPC mode widgets; its radio buttons are named "MF0" and "MT0" so they decode
     * like the indexed ones.
     */
    private JLabel vpcState;
    private ButtonGroup vpcBG;
    private JRadioButton vpcManualRB;
    private JRadioButton vpcTempRB;
    
    /**
     * Class constructor.
     */
    public UtilTrunkControlPanel(String subsys) {
        // The sender is given this panel as its reply handler, so every reply or rejection lands
        // in onCommandReply or onCommandReject.
        sender = new CommandSender(subsys, this);
        uiUtils = new UiUtilities(this);
        initComponents();
        // Runs DisablePanel directly rather than queuing it, so controls start greyed before first
        // display; it needs statusPanel, so it must come after initComponents.
        new DisablePanel().run();
    }

    public void initPanel() {
        // Asks for the full state; the answer reaches the screen through onCommandReply and
        // updatePanel.
        sender.sendCommand(true, null, CMND_GET_STATE);
    }

    @Override
    public void onCommandReply(Object reply, String path, String command, Object[] args) {
        // The reply is treated as a UtilTrunkState whatever command it answers, and shown through
        // updatePanel.
        updatePanel((UtilTrunkState) reply);
    }

    @Override
    public void onCommandReject(String path, String command, Object[] args) {
        // After a rejected set command, fetching the full state again puts the widgets back to the
        // subsystem's real values; a rejected fetch is not retried, which avoids an endless
        // request loop.
        if (!command.equals(CMND_GET_STATE)) {
            sender.sendCommand(true, null, CMND_GET_STATE);
        }
    }

    public void updatePanel(UtilTrunkState rs) {
        // Queues the refresh on the Swing event thread, since replies can arrive on any thread.
        SwingUtilities.invokeLater(new UpdateUtilState(rs));
    }

    public void disablePanel() {
        SwingUtilities.invokeLater(new DisablePanel());
    }

    private static final long serialVersionUID = 1L;

    private void initComponents() {

        // Width is fixed to the widest VpcControlState label so text changes do not shift the
        // layout; "XXX" stays until the first update.
        vpcState = UiUtilities.newLabel("XXX", UiUtilities.maxEnumLabelWidth(VpcControlState.class));
        vpcManualRB = uiUtils.newRadioButton("Manual", "MF0");
        vpcTempRB = uiUtils.newRadioButton("Temp", "MT0");
        vpcBG = new ButtonGroup();
        vpcBG.add(vpcManualRB);
        vpcBG.add(vpcTempRB);        
        
        // Radio names are type letter, action letter, then id, e.g. "FS2" means set fan 2 to
        // SPEED; handleRadioButton reads them back in that order.
        for (int fanId = 0; fanId < UtilTrunkFans.NUM_FANS; fanId++) {
            fanState[fanId] = UiUtilities.newLabel("XXX",
                UiUtilities.maxEnumLabelWidth(FanState.class));
            fanOffRB[fanId] = uiUtils.newRadioButton("Off", "FF" + fanId);
            fanSpeedRB[fanId] = uiUtils.newRadioButton("Speed", "FS" + fanId);
            fanTempRB[fanId] = uiUtils.newRadioButton("Temp", "FT" + fanId);
            ButtonGroup bg = fanBG[fanId] = new ButtonGroup();
            bg.add(fanOffRB[fanId]);
            bg.add(fanSpeedRB[fanId]);
            bg.add(fanTempRB[fanId]);
            // Field names carry a single type letter and the id, e.g. "S0" for fan 0 speed and
            // "T0" for its temperature; handleTextFieldX parses index 1 onward as the id.
            fanSpeedTF[fanId] = uiUtils.newTextFieldX("0000.00", "S" + fanId, TextFieldX.TYPE_DOUBLE, true);
            fanTempTF[fanId] = uiUtils.newTextFieldX("0000.00", "T" + fanId, TextFieldX.TYPE_DOUBLE, true);
        }

        for (int htrId = 0; htrId < UtilTrunkHeaters.NUM_HEATERS; htrId++) {
            heaterState[htrId] = UiUtilities.newLabel("XXX",
                UiUtilities.maxEnumLabelWidth(HeaterState.class));
            // For heaters the action letter T means On and F means Off.
            heaterOffRB[htrId] = uiUtils.newRadioButton("Off", "HF" + htrId);
            heaterOnRB[htrId] = uiUtils.newRadioButton("On", "HT" + htrId);
            ButtonGroup bg = heaterBG[htrId] = new ButtonGroup();
            bg.add(heaterOffRB[htrId]);
            bg.add(heaterOnRB[htrId]);
            heaterValueTF[htrId] = uiUtils.newTextFieldX("0000.00", "H" + htrId, TextFieldX.TYPE_DOUBLE, true);
        }

        for (int vlvId = 0; vlvId < UtilTrunkValves.NUM_VALVES; vlvId++) {
            valveState[vlvId] = UiUtilities.newLabel("XXX",
                UiUtilities.maxEnumLabelWidth(ValveState.class));
            // For valves the action letter T means Open (POSN) and F means Shut.
            valveShutRB[vlvId] = uiUtils.newRadioButton("Shut", "VF" + vlvId);
            valveOpenRB[vlvId] = uiUtils.newRadioButton("Open", "VT" + vlvId);
            ButtonGroup bg = valveBG[vlvId] = new ButtonGroup();
            bg.add(valveShutRB[vlvId]);
            bg.add(valveOpenRB[vlvId]);
            valvePosnTF[vlvId] = uiUtils.newTextFieldX("0000.00", "V" + vlvId, TextFieldX.TYPE_DOUBLE, true);
        }

        /*
         * Status panel.
         */
        statusPanel = new SystemStatusPanel(sender, "MonitorControl", true);

        /*
         * UT cooling panel.
         */
        utPanel = UiUtilities.newBorderedPanel("UT Cooling Control");
        // Only the first row gets a top inset and only the last a bottom inset, so the panel has a
        // 4-pixel margin without doubled gaps between rows.
        GridBagConstraints gbu = new GridBagConstraints();
        gbu.anchor = GridBagConstraints.WEST;
        gbu.insets = new Insets(4, 4, 0, 4);
        // Each add*Line call moves gridx across its row, so gridx is reset to 0 and gridy raised
        // before every new row.
        gbu.gridx = 0;
        gbu.gridy = 0;
        addFanLine(UtilTrunkFans.FAN_UT_ID, utPanel, gbu);
        gbu.gridy++;
        gbu.insets.top = 0;
        gbu.gridx = 0;
        gbu.insets.bottom = 4;
        addValveLine(UtilTrunkValves.VALVE_UT_ID, utPanel, gbu);
        // Pinning the minimum to the preferred size keeps GridBagLayout from shrinking the panel
        // when space is short.
        utPanel.setMinimumSize(utPanel.getPreferredSize());

        /*
         * MPC control panel.
         */
        mpcPanel = UiUtilities.newBorderedPanel("MPC Control");
        GridBagConstraints gbm = new GridBagConstraints();
        gbm.anchor = GridBagConstraints.WEST;
        gbm.insets = new Insets(4, 4, 0, 4);
        gbm.gridx = 0;
        gbm.gridy = 0;
        addFanLine(UtilTrunkFans.FAN_MPC_ID, mpcPanel, gbm);
        gbm.gridy++;
        gbm.insets.top = 0;
        gbm.gridx = 0;
        gbm.insets.bottom = 4;
        addValveLine(UtilTrunkValves.VALVE_MPC_ID, mpcPanel, gbm);
        mpcPanel.setMinimumSize(mpcPanel.getPreferredSize());

        /*
         * VPC control panel.
         */
        vpcPanel = UiUtilities.newBorderedPanel("VPC Control");
        GridBagConstraints gbv = new GridBagConstraints();
        gbv.anchor = GridBagConstraints.WEST;
        gbv.insets = new Insets(4, 4, 0, 4);
        gbv.gridx = 0;
        gbv.gridy = 0;
        // VPC rows run mode, heater 1, heater 2, fan, valve; only the valve row gets the bottom
        // inset.
        addModeLine(vpcPanel, gbv);
        gbv.gridy++;
        gbv.insets.top = 0;
        gbv.gridx = 0;
        addHeaterLine(UtilTrunkHeaters.HEATER_VPC1_ID, vpcPanel, gbv);
        gbv.gridy++;
        gbv.gridx = 0;
        addHeaterLine(UtilTrunkHeaters.HEATER_VPC2_ID, vpcPanel, gbv);
        gbv.gridy++;
        gbv.gridx = 0;
        addFanLine(UtilTrunkFans.FAN_VPC_ID, vpcPanel, gbv);
        gbv.gridy++;
        gbv.gridx = 0;
        gbv.insets.bottom = 4;
        addValveLine(UtilTrunkValves.VALVE_VPC_ID, vpcPanel, gbv);
        vpcPanel.setMinimumSize(vpcPanel.getPreferredSize());

        /*
         * Panel layout.
         */
        this.setLayout(new GridBagLayout());
        // The four sections stack in column 0, each anchored to the top of its cell.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(6, 6, 6, 6);
        gbc.anchor = GridBagConstraints.NORTH;

        gbc.gridx = 0;
        gbc.gridy = 0;
        this.add(statusPanel, gbc);
        gbc.gridy++;
        this.add(utPanel, gbc);
        gbc.gridy++;
        this.add(mpcPanel, gbc);
        gbc.gridy++;
        this.add(vpcPanel, gbc);
    }
    
    /**
     * Lays out one fan row from the caller's gridx, changing gbc in place and leaving gridx one
     * past the last cell; the temperature button, field and unit appear only for fans where
     * hasTempState is true.
     */
    private void addFanLine(int fanId, JPanel panel, GridBagConstraints gbc) {
        panel.add(UiUtilities.newLabel("Fan:", SwingConstants.CENTER), gbc);
        gbc.gridx++;
        gbc.insets.left = 4;
        panel.add(fanState[fanId], gbc);
        gbc.gridx++;
        panel.add(fanOffRB[fanId], gbc);
        gbc.gridx++;
        panel.add(fanSpeedRB[fanId], gbc);
        gbc.gridx++;
        panel.add(fanSpeedTF[fanId], gbc);
        gbc.gridx++;
        // Zero left inset puts the unit label right against its field; 4 is restored for the next
        // cell.
        gbc.insets.left = 0;
        panel.add(UiUtilities.newLabel("D/C", SwingConstants.CENTER), gbc);
        gbc.insets.left = 4;
        gbc.gridx++;
        if (UtilTrunkFans.hasTempState(fanId)) {
            panel.add(fanTempRB[fanId], gbc);
            gbc.gridx++;
            panel.add(fanTempTF[fanId], gbc);
            gbc.gridx++;
            gbc.insets.left = 0;
            panel.add(UiUtilities.newLabel("\u00b0C", SwingConstants.CENTER), gbc);
            gbc.insets.left = 4;
            gbc.gridx++;
        }
    }
        
    /**
     * Adds the VPC mode caption, state label and Manual/Temp buttons on the current row, moving
     * gridx past the last cell.
     */
    private void addModeLine(JPanel panel, GridBagConstraints gbc) {
        panel.add(UiUtilities.newLabel("Mode:", SwingConstants.CENTER), gbc);
        gbc.gridx++;
        gbc.insets.left = 4;
        panel.add(vpcState, gbc);
        gbc.gridx++;
        panel.add(vpcManualRB, gbc);
        gbc.gridx++;
        panel.add(vpcTempRB, gbc);
        gbc.gridx++;
    }
    
    /**
     * Lays out one valve row with the same moving-gbc pattern as addFanLine; the "%" label marks
     * the field as a percentage.
     */
    private void addValveLine(int valveId, JPanel panel, GridBagConstraints gbc) {
        panel.add(UiUtilities.newLabel("Valve:", SwingConstants.CENTER), gbc);
        gbc.gridx++;
        gbc.insets.left = 4;
        panel.add(valveState[valveId], gbc);
        gbc.gridx++;
        panel.add(valveShutRB[valveId], gbc);
        gbc.gridx++;
        panel.add(valveOpenRB[valveId], gbc);
        gbc.gridx++;
        panel.add(valvePosnTF[valveId], gbc);
        gbc.gridx++;
        panel.add(UiUtilities.newLabel("%", SwingConstants.CENTER), gbc);
        gbc.gridx++;
    }
    
    /**
     * Lays out one heater row, captioned from heaterNames, with a degrees-Celsius unit after the
     * value field.
     */
    private void addHeaterLine(int htrId, JPanel panel, GridBagConstraints gbc) {
        panel.add(UiUtilities.newLabel(heaterNames[htrId] + ":", SwingConstants.CENTER), gbc);
        gbc.gridx++;
        gbc.insets.left = 4;
        panel.add(heaterState[htrId], gbc);
        gbc.gridx++;
        panel.add(heaterOffRB[htrId], gbc);
        gbc.gridx++;
        panel.add(heaterOnRB[htrId], gbc);
        gbc.gridx++;
        panel.add(heaterValueTF[htrId], gbc);
        gbc.gridx++;
        gbc.insets.left = 0;
        panel.add(UiUtilities.newLabel("\u00b0C", SwingConstants.CENTER), gbc);
        gbc.insets.left = 4;
        gbc.gridx++;
    }
    
    /**
     * Decodes names such as "FT1": type 'F', action 'T', id 1, sending setFanState for fan 1 with
     * TEMP. Fan action letters map T to TEMP, S to SPEED and anything else to OFF. A type letter
     * not listed falls through the switch and sends nothing.
     */
    @Override
    public void handleRadioButton(String name) {
        char type = name.charAt(0);
        char action = name.charAt(1);
        // The id is parsed for every type, but the 'M' branch ignores it because setVpcState takes
        // no device name.
        int id = Integer.valueOf(name.substring(2));
        switch (type) {
            case 'F': {
                FanState fState = (action == 'T') ? FanState.TEMP
                    : (action == 'S') ? FanState.SPEED : FanState.OFF;
                sender.sendCommand(null, "setFanState", UtilTrunkFans.getName(id), fState);
            }
            break;
            case 'H': {
                HeaterState hState = (action == 'T') ? HeaterState.ON : HeaterState.OFF;
                sender.sendCommand(null, "setHeaterState", UtilTrunkHeaters.getName(id), hState);
            }
            break;
            case 'M': {
                VpcControlState mState = (action == 'T') ? VpcControlState.TEMP:VpcControlState.MANUAL;
                sender.sendCommand(null, "setVpcState", mState);
            }
            break;
            case 'V': {
                ValveState vState = (action == 'T') ? ValveState.POSN : ValveState.SHUT;
                sender.sendCommand(null, "setValveState", UtilTrunkValves.getName(id), vState);
            }
            break;
        }
    }

    /**
     * Sends a command carrying the field's numeric value, chosen by the name's first letter, with
     * the rest of the name parsed as the device id.
     */
    @Override
    public void handleTextFieldX(String name, Object value) {
        char type = name.charAt(0);
        int id = Integer.valueOf(name.substring(1));
        switch (type) {
            case 'H':
                sender.sendCommand(null, "setHeaterValue", UtilTrunkHeaters.getName(id), (Double) value);
                break;
            case 'S':
                sender.sendCommand(null, "setFanSpeed", UtilTrunkFans.getName(id), (Double) value);
                break;
            case 'T':
                sender.sendCommand(null, "setFanDeltaTemp", UtilTrunkFans.getName(id), (Double) value);
                break;
            case 'V':
                // The field is in percent and the command takes a fraction, e.g. 50 becomes 0.5;
                // UpdateUtilState multiplies by 100 on the way back.
                sender.sendCommand(null, "setValvePosition", UtilTrunkValves.getName(id), (Double) value / 100);
                break;
        }
    }

    /*
     * Class to disable this panel.
     */
    class DisablePanel implements Runnable {

        public void run() {
            statusPanel.disablePanel();
            for (int fanId = 0; fanId < UtilTrunkFans.NUM_FANS; fanId++) {
                fanState[fanId].setEnabled(false);
                fanOffRB[fanId].setEnabled(false);
                fanSpeedRB[fanId].setEnabled(false);
                fanTempRB[fanId].setEnabled(false);
                fanSpeedTF[fanId].setDisabled();
                fanTempTF[fanId].setDisabled();
            }
            for (int htrId = 0; htrId < UtilTrunkHeaters.NUM_HEATERS; htrId++) {
                heaterState[htrId].setEnabled(false);
                heaterOffRB[htrId].setEnabled(false);
                heaterOnRB[htrId].setEnabled(false);
                heaterValueTF[htrId].setDisabled();
            }
            for (int vlvId = 0; vlvId < UtilTrunkValves.NUM_VALVES; vlvId++) {
                valveState[vlvId].setEnabled(false);
                valveShutRB[vlvId].setEnabled(false);
                valveOpenRB[vlvId].setEnabled(false);
                valvePosnTF[vlvId].setDisabled();
            }
            vpcState.setEnabled(false);
            vpcManualRB.setEnabled(false);
            vpcTempRB.setEnabled(false);
            repaint();
        }
    }

    /*
     * Class to update this panel to the latest state.
     */
    class UpdateUtilState implements Runnable {

        private final UtilTrunkState uts;

        UpdateUtilState(UtilTrunkState uts) {
            this.uts = uts;
        }

        @Override
        public void run() {
            FanState st;
            HeaterState hst;
            ValveState vst;
            JRadioButton selButton;
            statusPanel.updatePanel(uts.getTickMillis());
            for (int fanId = 0; fanId < UtilTrunkFans.NUM_FANS; fanId++) {
                st = uts.getFanState(fanId);
                // A missing live state is shown as OFFLINE, so the label never holds a null.
                st = (st == null) ? FanState.OFFLINE : st;
                JLabel label = fanState[fanId];
                label.setText(st.toString());
                // Colours: TEMP green, SPEED yellow, OFF black, and anything else, including
                // OFFLINE, blue.
                label.setForeground(st == FanState.TEMP ? UiConstants.GREEN
                    : (st == FanState.SPEED) ? UiConstants.YELLOW
                    : (st == FanState.OFF) ? Color.BLACK : UiConstants.BLUE);
                // The selected button follows the base state rather than the live state shown in
                // the label; a base state other than TEMP or SPEED, null included, selects Off.
                st = uts.getFanBaseState(fanId);
                selButton = (st == FanState.TEMP) ? fanTempRB[fanId]
                    : (st == FanState.SPEED) ? fanSpeedRB[fanId] : fanOffRB[fanId];
                selButton.setSelected(true);
                fanSpeedTF[fanId].update(uts.getFanSpeed(fanId), true);
                fanTempTF[fanId].update(uts.getDeltaTemp(fanId), true);
                fanState[fanId].setEnabled(true);
                fanOffRB[fanId].setEnabled(true);
                fanSpeedRB[fanId].setEnabled(true);
                fanTempRB[fanId].setEnabled(true);
            }
            for (int htrId = 0; htrId < UtilTrunkHeaters.NUM_HEATERS; htrId++) {
                hst = uts.getHeaterState(htrId);
                // A missing heater state is shown as OFFLINE and coloured blue by the chain below.
                hst = (hst == null) ? HeaterState.OFFLINE : hst;
                JLabel label = heaterState[htrId];
                label.setText(hst.toString());
                label.setForeground(hst == HeaterState.TEMP ? UiConstants.GREEN
                    : (hst == HeaterState.ON) ? UiConstants.YELLOW
                    : (hst == HeaterState.OFF) ? Color.BLACK : UiConstants.BLUE);
                hst = uts.getHeaterBaseState(htrId);
                // Only a base state of ON selects On; every other value, null included, selects
                // Off.
                selButton = (hst == HeaterState.ON) ? heaterOnRB[htrId] : heaterOffRB[htrId];
                selButton.setSelected(true);
                heaterValueTF[htrId].update(uts.getHeaterValue(htrId), true);
                heaterState[htrId].setEnabled(true);
                heaterOffRB[htrId].setEnabled(true);
                heaterOnRB[htrId].setEnabled(true);
            }
            for (int vlvId = 0; vlvId < UtilTrunkValves.NUM_VALVES; vlvId++) {
                vst = uts.getValveState(vlvId);
                // A missing valve state is shown as OFFLINE and coloured blue by the chain below.
                vst = (vst == null) ? ValveState.OFFLINE : vst;
                JLabel label = valveState[vlvId];
                label.setText(vst.toString());
                label.setForeground(vst == ValveState.TEMP ? UiConstants.GREEN
                    : (vst == ValveState.POSN) ? UiConstants.YELLOW
                    : (vst == ValveState.SHUT) ? Color.BLACK : UiConstants.BLUE);
                vst = uts.getValveBaseState(vlvId);
                // Only a base state of POSN selects Open; every other value selects Shut.
                selButton = (vst == ValveState.POSN) ? valveOpenRB[vlvId] : valveShutRB[vlvId];
                selButton.setSelected(true);
                // The state holds a fraction and the field shows percent, e.g. 0.25 becomes 25.
                valvePosnTF[vlvId].update(100 * uts.getValvePosition(vlvId), true);
                valveState[vlvId].setEnabled(true);
                valveShutRB[vlvId].setEnabled(true);
                valveOpenRB[vlvId].setEnabled(true);
            }
            VpcControlState vst2 = uts.getVpcState();
            // Unlike the devices, a missing VPC state is shown as MANUAL, and only TEMP is
            // coloured green.
            vst2 = (vst2 == null) ? VpcControlState.MANUAL: vst2;
            JLabel label = vpcState;
            label.setText(vst2.toString());
            label.setForeground(vst2 == VpcControlState.TEMP ? UiConstants.GREEN : Color.BLACK);
            // The mode buttons follow the same value as the label, with no separate base state.
            selButton = (vst2 == VpcControlState.TEMP) ? vpcTempRB : vpcManualRB;
            selButton.setSelected(true);            
            vpcState.setEnabled(true);
            vpcManualRB.setEnabled(true);
            vpcTempRB.setEnabled(true);
            repaint();
        }
    }
}
