/*
 * Builds a Swing control panel for purge test hardware (power switches, fans, heaters, valves and
 * the VPC mode), grouped into bordered subpanels stacked in one column. Clicks on radio buttons
 * and entries in text fields reach handleRadioButton and handleTextFieldX as short encoded names.
 * Those handlers decode the names into commands sent through the CommandSender. State comes back
 * as a PurgeTestState in onCommandReply. updatePanel and disablePanel queue UpdatePurgeState or
 * DisablePanel on the Swing event thread, and those refresh labels, selections and enabled flags.
 * The panel starts disabled until initPanel's full-state request is answered, and any rejected
 * command other than that request triggers a new one.
 */
package org.galvirio.ccs.subsystem.utility.ui;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.subsystem.common.ui.SystemStatusPanel;
import org.galvirio.ccs.subsystem.common.ui.TextFieldX;
import org.galvirio.ccs.subsystem.common.ui.UiConstants;
import org.galvirio.ccs.subsystem.common.ui.UiUtilities;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;
import org.galvirio.ccs.subsystem.utility.constants.FanState;
import org.galvirio.ccs.subsystem.utility.constants.HeaterState;
import org.galvirio.ccs.subsystem.utility.constants.PurgeTestFans;
import org.galvirio.ccs.subsystem.utility.constants.PurgeTestHeaters;
import org.galvirio.ccs.subsystem.utility.constants.PurgeTestSwitches;
import org.galvirio.ccs.subsystem.utility.constants.PurgeTestValves;
import org.galvirio.ccs.subsystem.utility.constants.SwitchState;
import org.galvirio.ccs.subsystem.utility.constants.ValveState;
import org.galvirio.ccs.subsystem.utility.constants.VpcControlState;
import org.galvirio.ccs.subsystem.utility.data.PurgeTestState;

/**
 * Serves as the action handler for the widgets made by its UiUtilities and as the reply handler
 * for its CommandSender, so both user events and command results end up in this class.
 */
public class PurgeTestControlPanel extends JPanel implements UiUtilities.ActionHandler, CommandSender.ReplyHandler {

    /**
     * Command that returns the whole PurgeTestState; initPanel sends it, and onCommandReject sends
     * it again after any other command is rejected.
     */
    private static final String CMND_GET_STATE = "getFullState";
    
    /**
     * Insertion-ordered, so initComponents assigns rows 0, 1, 2 and so on in exactly this order.
     * That order fixes both the on-screen sequence and the row indexes stored in switchLines.
     */
    private static final Map<Integer, String> switchNames;
    static {
        switchNames = new LinkedHashMap<Integer, String>();
        switchNames.put(PurgeTestSwitches.SW_BFR_24V_PDU, "BFR 24V PDU");
        switchNames.put(PurgeTestSwitches.SW_BFR_48V_PDU, "BFR 48V PDU"); 
        switchNames.put(PurgeTestSwitches.SW_PDU_24V_MAIN, "24V PDU Main");
        switchNames.put(PurgeTestSwitches.SW_PDU_48V_MAIN, "48V PDU Main");
        switchNames.put(PurgeTestSwitches.SW_PDU_ELEX, "Electronics");
    }
    
    /**
     * Indexed directly by heater id in addHeaterLine, so the entries must follow the heater id
     * values.
     */
    private static final String[] heaterNames = {
        "Heater1",
        "Heater2",
        "Heater"
    };
    
    private final CommandSender sender;
    private final UiUtilities uiUtils;
    
    /**
     * Subpanels are built once in initComponents and stacked top to bottom as status, switches,
     * MPC, VPC, UT and simulator.
     */
    private SystemStatusPanel statusPanel;
    private JPanel switchPanel;
    private JPanel mpcPanel;
    private JPanel vpcPanel;
    private JPanel utPanel;
    private JPanel simPanel;
    

    /**
     * Switch widgets are indexed by row number from switchLines, not by switch id. Any slot beyond
     * the named switches stays null, which is why the layout loop skips null labels.
     */
    private final JLabel switchLabel[] = new JLabel[PurgeTestSwitches.NUM_PWR_SWITCHES];
    private final JLabel switchState[] = new JLabel[PurgeTestSwitches.NUM_PWR_SWITCHES];
    private final ButtonGroup switchBG[] = new ButtonGroup[PurgeTestSwitches.NUM_PWR_SWITCHES];
    private final JRadioButton switchOffRB[] = new JRadioButton[PurgeTestSwitches.NUM_PWR_SWITCHES];
    private final JRadioButton switchOnRB[] = new JRadioButton[PurgeTestSwitches.NUM_PWR_SWITCHES];
    
    /**
     * Fan, heater and valve widgets are indexed directly by device id, so ids must run from zero
     * up to the matching NUM_ constant.
     */
    private final JLabel fanState[] = new JLabel[PurgeTestFans.NUM_FANS];
    private final ButtonGroup fanBG[] = new ButtonGroup[PurgeTestFans.NUM_FANS];
    private final JRadioButton fanOffRB[] = new JRadioButton[PurgeTestFans.NUM_FANS];
    private final JRadioButton fanSpeedRB[] = new JRadioButton[PurgeTestFans.NUM_FANS];
    private final TextFieldX fanSpeedTF[] = new TextFieldX[PurgeTestFans.NUM_FANS];
    private final JRadioButton fanTempRB[] = new JRadioButton[PurgeTestFans.NUM_FANS];
    private final TextFieldX fanTempTF[] = new TextFieldX[PurgeTestFans.NUM_FANS];
    
    private final JLabel heaterState[] = new JLabel[PurgeTestHeaters.NUM_HEATERS];
    private final ButtonGroup heaterBG[] = new ButtonGroup[PurgeTestHeaters.NUM_HEATERS];
    private final JRadioButton heaterOffRB[] = new JRadioButton[PurgeTestHeaters.NUM_HEATERS];
    private final JRadioButton heaterOnRB[] = new JRadioButton[PurgeTestHeaters.NUM_HEATERS];
    private final TextFieldX heaterValueTF[] = new TextFieldX[PurgeTestHeaters.NUM_HEATERS];
    
    private final JLabel valveState[] = new JLabel[PurgeTestValves.NUM_VALVES];
    private final ButtonGroup valveBG[] = new ButtonGroup[PurgeTestValves.NUM_VALVES];
    private final JRadioButton valveShutRB[] = new JRadioButton[PurgeTestValves.NUM_VALVES];
    private final JRadioButton valveOpenRB[] = new JRadioButton[PurgeTestValves.NUM_VALVES];
    private final TextFieldX valvePosnTF[] = new TextFieldX[PurgeTestValves.NUM_VALVES];

    /**
     * One set of VPC mode widgets; its button names carry id 0, which handleRadioButton parses but
     * does not use.
     */
    private JLabel vpcState;
    private ButtonGroup vpcBG;
    private JRadioButton vpcManualRB;
    private JRadioButton vpcTempRB;
    
    /**
     * Switch id to row index in the switch arrays; filled in initComponents and read by both
     * Runnables.
     */
    private final Map<Integer, Integer> switchLines = new HashMap<Integer, Integer>();

    private static final long serialVersionUID = 1L;

    // constructor
    public PurgeTestControlPanel(String subsys) {
        // Passes this panel as the ReplyHandler, so results of commands sent below come back to
        // onCommandReply or onCommandReject.
        sender = new CommandSender(subsys, this);
        uiUtils = new UiUtilities(this);
        // Every widget must exist before DisablePanel runs, since it touches each one. It runs
        // directly on the constructing thread, so the panel starts greyed out until the first
        // state reply arrives.
        initComponents();
        (new DisablePanel()).run();
    }

    // initialize panel
    public void initPanel() {
        // The reply to this request goes to onCommandReply, which fills in and enables the
        // widgets.
        sender.sendCommand(true, null, CMND_GET_STATE);
    }

    // handle command responses
    @Override
    public void onCommandReply(Object reply, String path, String command, Object[] args) {
        // Every reply is cast to PurgeTestState; a reply of another type would throw
        // ClassCastException here.
        updatePanel((PurgeTestState) reply);
    }
    
    /**
     * Skipping the refetch when the fetch itself was rejected avoids an endless chain of rejected
     * fetches. Any other rejection pulls fresh state, so the radio buttons return to the base
     * state the subsystem reports.
     */
    @Override
    public void onCommandReject(String path, String command, Object[] args) {
        // if needed refetch the state
        if (!command.equals(CMND_GET_STATE)) {
            sender.sendCommand(true, null, CMND_GET_STATE);
        }
    }
    
    // update the panel
    public void updatePanel(PurgeTestState ps) {
        // Swing widgets are changed only on the event dispatch thread, so the update is queued
        // there instead of running on the calling thread.
        SwingUtilities.invokeLater(new UpdatePurgeState(ps));
    }
    
    // disable the panel
    public void disablePanel() {
        // Queued on the event dispatch thread for the same reason as updatePanel.
        SwingUtilities.invokeLater(new DisablePanel());
    }

    //initialize the GUI components for this panel
    private void initComponents() {
        // line counts rows in switchNames order. Each switch gets button names "ST" or "SF" plus
        // its id; for example, an id of 3 gives "ST3", which handleRadioButton splits into type S,
        // action T and id 3.
        int line = 0;
        for (int swId : switchNames.keySet()) {
            switchLines.put(swId, line);
            switchLabel[line] = UiUtilities.newLabel(switchNames.get(swId) + ":", 0);
            // The placeholder text is given the width from maxEnumLabelWidth for SwitchState, so
            // the column width does not depend on the current state text.
            switchState[line] = UiUtilities.newLabel("XXX", UiUtilities.maxEnumLabelWidth(SwitchState.class));
            switchOnRB[line] = uiUtils.newRadioButton("On", "ST" + swId);
            switchOffRB[line] = uiUtils.newRadioButton("Off", "SF" + swId);
            // One ButtonGroup per switch makes its On and Off buttons exclusive of each other
            // only.
            final ButtonGroup bg = switchBG[line] = new ButtonGroup();
            bg.add(switchOnRB[line]);
            bg.add(switchOffRB[line]);
            ++line;
        }

        vpcState = UiUtilities.newLabel("XXX", UiUtilities.maxEnumLabelWidth(VpcControlState.class));
        // Same two-letter scheme with id 0: MF selects MANUAL and MT selects TEMP.
        vpcManualRB = uiUtils.newRadioButton("Manual", "MF0");
        vpcTempRB = uiUtils.newRadioButton("Temp", "MT0");
        vpcBG = new ButtonGroup();
        vpcBG.add(vpcManualRB);
        vpcBG.add(vpcTempRB);

        // Fan buttons use FF, FS and FT for off, speed and temp. The text fields are named S or T
        // plus the fan id, which handleTextFieldX treats as speed and delta temperature. Every fan
        // gets temp widgets even when addFanLine does not place them.
        for (int fanId = 0; fanId < PurgeTestFans.NUM_FANS; ++ fanId) {
            fanState[fanId] = UiUtilities.newLabel("XXX", UiUtilities.maxEnumLabelWidth(FanState.class));
            fanOffRB[fanId] = uiUtils.newRadioButton("Off", "FF" + fanId);
            fanSpeedRB[fanId] = uiUtils.newRadioButton("Speed", "FS" + fanId);
            fanTempRB[fanId] = uiUtils.newRadioButton("Temp", "FT" + fanId);
            final ButtonGroup bg = fanBG[fanId] = new ButtonGroup();
            bg.add(fanOffRB[fanId]);
            bg.add(fanSpeedRB[fanId]);
            bg.add(fanTempRB[fanId]);
            fanSpeedTF[fanId] = uiUtils.newTextFieldX("0000.00", "S" + fanId, TextFieldX.TYPE_DOUBLE, true);
            fanTempTF[fanId] = uiUtils.newTextFieldX("0000.00", "T" + fanId, TextFieldX.TYPE_DOUBLE, true);
        }
        
        // Heater buttons use HF for off and HT for on; the value field is named H plus the heater
        // id.
        for (int htrId = 0; htrId < PurgeTestHeaters.NUM_HEATERS; ++ htrId) {
            heaterState[htrId] = UiUtilities.newLabel("XXX", UiUtilities.maxEnumLabelWidth(HeaterState.class));
            heaterOffRB[htrId] = uiUtils.newRadioButton("Off", "HF" + htrId);
            heaterOnRB[htrId] = uiUtils.newRadioButton("On", "HT" + htrId);
            final ButtonGroup bg = heaterBG[htrId] = new ButtonGroup();
            bg.add(heaterOffRB[htrId]);
            bg.add(heaterOnRB[htrId]);
            heaterValueTF[htrId] = uiUtils.newTextFieldX("0000.00", "H" + htrId, TextFieldX.TYPE_DOUBLE, true);
        }

        // Valve buttons use VF for shut and VT for open; the position field is named V plus the
        // valve id.
        for (int vlvId = 0; vlvId < PurgeTestValves.NUM_VALVES; ++ vlvId) {
            valveState[vlvId] = UiUtilities.newLabel("XXX", UiUtilities.maxEnumLabelWidth(ValveState.class));
            valveShutRB[vlvId] = uiUtils.newRadioButton("Shut", "VF" + vlvId);
            valveOpenRB[vlvId] = uiUtils.newRadioButton("Open", "VT" + vlvId);
            final ButtonGroup bg = valveBG[vlvId] = new ButtonGroup();
            bg.add(valveShutRB[vlvId]);
            bg.add(valveOpenRB[vlvId]);
            valvePosnTF[vlvId] = uiUtils.newTextFieldX("0000.00", "V" + vlvId, TextFieldX.TYPE_DOUBLE, true);
        }

        // The status panel shares this panel's sender.
        statusPanel = new SystemStatusPanel(sender);
        
        switchPanel = UiUtilities.newBorderedPanel("Power Control");
        GridBagConstraints gbs = new GridBagConstraints();
        gbs.anchor = GridBagConstraints.WEST;
        gbs.insets = new Insets(0, 0, 4, 4);
        // Switches are laid out two per grid row: colm alternates 0, 1, 0, and gridy advances only
        // when colm is back at 0. With the five named switches, rows 0 and 1 share gridy 0, rows 2
        // and 3 share gridy 1, and row 4 sits alone on gridy 2.
        final int numColm = 2;
        int colm = 0;
        // Starts at -1 because the first switch increments it before use, giving gridy 0.
        gbs.gridy = -1;
        gbs.insets.top = 0;
        for (line = 0; line < switchLabel.length; line++) {
            if (switchLabel[line] != null) {
                if (colm == 0) {
                    gbs.gridx = 0;
                    // gridx is reset only at the start of a grid row, so the second switch in a
                    // row continues at gridx 4, after the first switch's four cells.
                    gbs .gridy++;
                }
                // Only grid row 0 gets a top gap of 4. The second column's label gets a left gap
                // of 40 to separate it from the first column, and each later cell goes back to 4.
                gbs.insets.top = (gbs.gridy == 0) ? 4 : 0;
                gbs.insets.left = (colm == 0) ? 4 : 40;
                switchPanel.add(switchLabel[line], gbs);
                gbs.gridx++;
                gbs.insets.left = 4;
                switchPanel.add(switchState[line], gbs);
                ++gbs.gridx;
                switchPanel.add(switchOffRB[line], gbs);
                ++gbs.gridx;
                switchPanel.add(switchOnRB[line], gbs);
                ++gbs.gridx;
                colm = (colm + 1) % numColm;
            }
        }
        // Pinning the minimum to the preferred size stops GridBagLayout from shrinking the
        // subpanel to its minimum size when the window is too small.
        switchPanel.setMinimumSize(switchPanel.getPreferredSize());

        mpcPanel = UiUtilities.newBorderedPanel("MPC Control");
        GridBagConstraints gbm = new GridBagConstraints();
        gbm.anchor = GridBagConstraints.WEST;
        gbm.insets = new Insets(4, 4, 4, 4);
        gbm.gridx = 0;
        gbm.gridy = 0;
        addFanLine(PurgeTestFans.FAN_MPC_ID, mpcPanel, gbm);
        mpcPanel.setMinimumSize(mpcPanel.getPreferredSize());

        vpcPanel = UiUtilities.newBorderedPanel("VPC Control");
        GridBagConstraints gbv = new GridBagConstraints();
        gbv.anchor = GridBagConstraints.WEST;
        // The bottom inset stays 0 between rows and is set to 4 only before the last row, so the
        // gaps inside the border stay even.
        gbv.insets = new Insets(4, 4, 0, 4);
        gbv.gridx = 0;
        gbv.gridy = 0;
        addModeLine(vpcPanel, gbv);
        // Each add...Line call leaves gridx past its last cell and insets.left at 4. Before the
        // next call, gridy must be advanced and gridx reset to 0, or the row would continue to the
        // right.
        ++gbv.gridy;
        gbv.insets.top = 0;
        gbv.gridx = 0;
        addHeaterLine(PurgeTestHeaters.HEATER_VPC1_ID, vpcPanel, gbv);
        ++gbv.gridy;
        gbv.gridx = 0;
        addHeaterLine(PurgeTestHeaters.HEATER_VPC2_ID, vpcPanel, gbv);
        ++gbv.gridy;
        gbv.gridx = 0;
        addFanLine(PurgeTestFans.FAN_VPC_ID, vpcPanel, gbv);
        ++gbv.gridy;
        gbv.gridx = 0;
        gbv.insets.bottom = 4;
        addValveLine(PurgeTestValves.VALVE_VPC_ID, vpcPanel, gbv);
        vpcPanel.setMinimumSize(vpcPanel.getPreferredSize());

        // The UT panel holds the UT fan row followed by the UT valve row.
        utPanel = UiUtilities.newBorderedPanel("UT Control");
        GridBagConstraints gbu = new GridBagConstraints();
        gbu.anchor = GridBagConstraints.WEST;
        gbu.insets = new Insets(4, 4, 0, 4);
        gbu.gridx = 0;
        gbu.gridy = 0;
        addFanLine(PurgeTestFans.FAN_UT_ID, utPanel, gbu);
        ++gbu.gridy;
        gbu.insets.top = 0;
        gbu.gridx = 0;
        gbu.insets.bottom = 4;
        addValveLine(PurgeTestValves.VALVE_UT_ID, utPanel, gbu);
        utPanel.setMinimumSize(utPanel.getPreferredSize());

        // The simulator panel holds only the simulator heater row.
        simPanel = UiUtilities.newBorderedPanel("Simulator Control");
        GridBagConstraints gbe = new GridBagConstraints();
        gbe.anchor = GridBagConstraints.WEST;
        gbe.insets = new Insets(4, 4, 4, 4);
        gbe.gridx = 0;
        gbe.gridy = 0;
        addHeaterLine(PurgeTestHeaters.HEATER_SIM_ID, simPanel, gbe);
        simPanel.setMinimumSize(simPanel.getPreferredSize());

        // Subpanels stack in a single column, each anchored to the top of its cell.
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(6, 6, 6, 6);
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.gridx = 0;
        gbc.gridy = 0;
        add(statusPanel, gbc);
        ++gbc.gridy;
        add(switchPanel, gbc);
        ++gbc.gridy;
        add(mpcPanel, gbc);
        ++gbc.gridy;
        add(vpcPanel, gbc);
        ++gbc.gridy;
        add(utPanel, gbc);
        ++gbc.gridy;
        add(simPanel, gbc);
    }

    /**
     * Adds one fan row, starting at the caller's gridx and gridy and advancing gridx once per
     * component; the shared gbc is left modified. The three temperature cells are added only when
     * hasTempState is true for this fan, so a fan without it fills six cells instead of nine.
     */
    private void addFanLine(int fanId, JPanel panel, GridBagConstraints gbc) {
        panel.add(UiUtilities.newLabel("Fan:", 0), gbc);
        ++ gbc.gridx;
        gbc.insets.left = 4;
        panel.add(fanState[fanId], gbc);
        ++ gbc.gridx;
        panel.add(fanOffRB[fanId], gbc);
        ++ gbc.gridx;
        panel.add(fanSpeedRB[fanId], gbc);
        ++ gbc.gridx;
        panel.add(fanSpeedTF[fanId], gbc);
        ++ gbc.gridx;
        // The unit label sits flush against its field: left inset 0 for this one cell, restored to
        // 4 afterwards.
        gbc.insets.left = 0;
        panel.add(UiUtilities.newLabel("D/C", 0), gbc);
        gbc.insets.left = 4;
        ++gbc.gridx;
        
        if (PurgeTestFans.hasTempState[fanId]) {
            panel.add(fanTempRB[fanId], gbc);
            ++ gbc.gridx;
            panel.add(fanTempTF[fanId], gbc);
            ++ gbc.gridx;
            gbc.insets.left = 0;
            panel.add(UiUtilities.newLabel("\u00B0C", 0), gbc);
            gbc.insets.left = 4;
            ++gbc.gridx;
        }
    }

    /**
     * Four cells: caption, current mode label, then the Manual and Temp buttons.
     */
    private void addModeLine(JPanel panel, GridBagConstraints gbc) {
        panel.add(UiUtilities.newLabel("Mode:", 0), gbc);
        ++ gbc.gridx;
        gbc.insets.left = 4;
        panel.add(vpcState, gbc);
        ++ gbc.gridx;
        panel.add(vpcManualRB, gbc);
        ++gbc.gridx;
        panel.add(vpcTempRB, gbc);
        ++gbc.gridx;
    }

    /**
     * Seven cells; the "%" suffix matches the field, which shows the position scaled to percent by
     * UpdatePurgeState.
     */
    private void addValveLine(int valveId, JPanel panel, GridBagConstraints gbc) {
        panel.add(UiUtilities.newLabel("Valve:", 0), gbc);
        ++ gbc.gridx;
        gbc.insets.left = 4;
        panel.add(valveState[valveId], gbc);
        ++ gbc.gridx;
        panel.add(valveShutRB[valveId], gbc);
        ++ gbc.gridx;
        panel.add(valveOpenRB[valveId], gbc);
        ++ gbc.gridx;
        panel.add(valvePosnTF[valveId], gbc);
        ++ gbc.gridx;
        panel.add(UiUtilities.newLabel("%", 0), gbc);
        ++gbc.gridx;
    }

    private void addHeaterLine(int htrId, JPanel panel, GridBagConstraints gbc) {
        panel.add(UiUtilities.newLabel(heaterNames[htrId] + ":", 0), gbc);
        ++ gbc.gridx;
        gbc.insets.left = 4;
        panel.add(heaterState[htrId], gbc);
        ++ gbc.gridx;
        panel.add(heaterOffRB[htrId], gbc);
        ++ gbc.gridx;
        panel.add(heaterOnRB[htrId], gbc);
        ++ gbc.gridx;
        panel.add(heaterValueTF[htrId], gbc);
        ++ gbc.gridx;
        gbc.insets.left = 0;
        // The simulator heater's value is labelled D/C; every other heater's value is labelled in
        // degrees Celsius.
        panel.add(UiUtilities.newLabel((htrId == PurgeTestHeaters.HEATER_SIM_ID) ? "D/C" : "\u00B0C", 0), gbc);
        gbc.insets.left = 4;
        ++gbc.gridx;
    }

    // handle radio button events
    @Override
    public void handleRadioButton(String name) {
        // Names are one type letter, one action letter and a decimal id; for example, "FS1" means
        // fan 1, action S. A name shorter than three characters, or with a non-numeric suffix,
        // throws here.
        char type = name.charAt(0);
        char action = name.charAt(1);
        int id = Integer.valueOf(name.substring(2));
        // A type letter not listed below sends nothing.
        switch(type) {
            case 'F':
                // T selects TEMP and S selects SPEED; any other action, in practice F from the Off
                // button, selects OFF.
                FanState fState = (action == 'T') ? FanState.TEMP : (action == 'S') ? FanState.SPEED : FanState.OFF;
                sender.sendCommand(null, "setFanState", PurgeTestFans.fanIdToName.get(id), fState);
                break;
            case 'H':
                // Only T maps to ON; anything else is OFF.
                HeaterState hState = (action == 'T') ? HeaterState.ON : HeaterState.OFF;
                sender.sendCommand(null, "setHeaterState", PurgeTestHeaters.heaterIdToName.get(id), hState);
                break;
            case 'M':
                VpcControlState mState = (action == 'T') ? VpcControlState.TEMP : VpcControlState.MANUAL;
                // The parsed id is ignored, and no device name is sent, because there is only one
                // VPC mode.
                sender.sendCommand(null, "setVpcState", mState);
                break;
            case 'S':
                // Sends a boolean instead of an enum: true for the On button (T) and false for Off
                // (F).
                sender.sendCommand(null, "setSwitchOn", PurgeTestSwitches.switchIdToName.get(id), (action == 'T'));
                break;
            case 'V':
                // The Open button (T) maps to POSN; anything else maps to SHUT.
                ValveState vState = (action == 'T') ? ValveState.POSN : ValveState.SHUT;
                sender.sendCommand(null, "setValveState", PurgeTestValves.valveIdToName.get(id), vState);
                break;
        }
    }

    // handle text field events
    @Override
    public void handleTextFieldX(String name, Object value) {
        // Names are one type letter plus a decimal id. S here means fan speed, not a switch,
        // because text-field names never reach handleRadioButton. The (double) casts require value
        // to be a Double, or they throw ClassCastException.
        char type = name.charAt(0);
        int id = Integer.valueOf(name.substring(1));
        switch(type) {
            case 'H':
                sender.sendCommand(null, "setHeaterValue", PurgeTestHeaters.heaterIdToName.get(id), (double) value);
                break;
            case 'S':
                sender.sendCommand(null, "setFanSpeed", PurgeTestFans.fanIdToName.get(id), (double) value);
                break;
            case 'T':
                sender.sendCommand(null, "setFanDeltaTemp", PurgeTestFans.fanIdToName.get(id), (double) value);
                break;
            case 'V':
                // The field is in percent and the command takes a fraction, so entering 25 sends
                // 0.25.
                sender.sendCommand(null, "setValvePosition", PurgeTestValves.valveIdToName.get(id), (double) value / 100.0);
                break;
        }
    }

    // update the button states and labels
    class UpdatePurgeState implements Runnable {
        /**
         * The state snapshot this update draws from; it is captured when updatePanel is called and
         * read later on the event thread.
         */
        private final PurgeTestState ps;

        UpdatePurgeState(PurgeTestState ps) {
            this.ps = ps;
        }

        @Override
        public void run() {
            
            // The status panel is refreshed from the state's tick time.
            statusPanel.updatePanel(ps.getTickMillis());
            
            // For each device type, the label shows the actual state, with null treated as
            // OFFLINE. The radio button follows the base state, so the label and the selected
            // button can disagree.
            for (int swId : switchNames.keySet()) {
                int line = switchLines.get(swId);
                // do the state label
                SwitchState st = ps.getSwitchState(swId);
                st = (st == null) ? SwitchState.OFFLINE : st;
                JLabel label = switchState[line];
                label.setText(st.toString());
                // ON shows green and OFF black; OFFLINE and any other state show blue.
                label.setForeground((st == SwitchState.ON) ? UiConstants.GREEN : (st == SwitchState.OFF) ? Color.BLACK : UiConstants.BLUE);
                // do the RB
                st = ps.getSwitchBaseState(swId);
                // Any base state other than ON, including null, selects Off.
                JRadioButton selButton = (st == SwitchState.ON) ? switchOnRB[line] : switchOffRB[line];
                selButton.setSelected(true);
                // do the other elements
                switchState[line].setEnabled(true);
                switchOffRB[line].setEnabled(true);
                switchOnRB[line].setEnabled(true);
            }
            
            for (int fanId = 0; fanId < PurgeTestFans.NUM_FANS; ++ fanId) {
                // do the label
                FanState st = ps.getFanState(fanId);
                st = (st == null) ? FanState.OFFLINE : st;
                JLabel label = fanState[fanId];
                label.setText(st.toString());
                // TEMP shows green, SPEED yellow and OFF black; OFFLINE and any other state show
                // blue.
                label.setForeground((st == FanState.TEMP) ? UiConstants.GREEN : 
                                    (st == FanState.SPEED) ? UiConstants.YELLOW :
                                    (st == FanState.OFF) ? Color.BLACK : UiConstants.BLUE);
                // do the RB
                st = ps.getFanBaseState(fanId);
                // A null or OFF base state selects the Off button.
                JRadioButton selButton = (st == FanState.TEMP) ? fanTempRB[fanId] : (st == FanState.SPEED) ? fanSpeedRB[fanId] : fanOffRB[fanId];
                selButton.setSelected(true);
                // do the speed and temp fields
                fanSpeedTF[fanId].update(ps.getFanSpeed(fanId), true);
                fanTempTF[fanId].update(ps.getDeltaTemp(fanId), true);
                // do the other elements
                fanState[fanId].setEnabled(true);
                fanOffRB[fanId].setEnabled(true);
                fanSpeedRB[fanId].setEnabled(true);
                fanTempRB[fanId].setEnabled(true);
            }
            
            for (int htrId = 0; htrId < PurgeTestHeaters.NUM_HEATERS; ++ htrId) {
                // do the label
                HeaterState st = ps.getHeaterState(htrId);
                st = (st == null) ? HeaterState.OFFLINE : st;
                JLabel label = heaterState[htrId];
                label.setText(st.toString());
                // TEMP shows green, ON yellow and OFF black; anything else shows blue.
                label.setForeground((st == HeaterState.TEMP) ? UiConstants.GREEN : 
                                    (st == HeaterState.ON) ? UiConstants.YELLOW : 
                                    (st == HeaterState.OFF) ? Color.BLACK : UiConstants.BLUE);
                // do the RB
                st = ps.getHeaterBaseState(htrId);
                // Only an ON base state selects On; every other value selects Off.
                JRadioButton selButton = (st == HeaterState.ON) ? heaterOnRB[htrId] : heaterOffRB[htrId];
                selButton.setSelected(true);
                // do the other parameters
                heaterValueTF[htrId].update(ps.getHeaterValue(htrId), true);
                heaterState[htrId].setEnabled(true);
                heaterOffRB[htrId].setEnabled(true);
                heaterOnRB[htrId].setEnabled(true);
            }
            
            for (int vlvId = 0; vlvId < PurgeTestValves.NUM_VALVES; ++ vlvId) {
                // do the label
                ValveState st = ps.getValveState(vlvId);
                st = (st == null) ? ValveState.OFFLINE : st;
                JLabel label = valveState[vlvId];
                label.setText(st.toString());
                // TEMP shows green, POSN yellow and SHUT black; anything else shows blue.
                label.setForeground((st == ValveState.TEMP) ? UiConstants.GREEN : 
                                    (st == ValveState.POSN) ? UiConstants.YELLOW :
                                    (st == ValveState.SHUT) ? Color.BLACK : UiConstants.BLUE);
                // do the RB
                st = ps.getValveBaseState(vlvId);
                // POSN selects Open; every other base state, including null, selects Shut.
                JRadioButton selButton = (st == ValveState.POSN) ? valveOpenRB[vlvId] : valveShutRB[vlvId];
                selButton.setSelected(true);
                // do the other elements
                valvePosnTF[vlvId].update(100.0 * ps.getValvePosition(vlvId), true);
                valveState[vlvId].setEnabled(true);
                valveShutRB[vlvId].setEnabled(true);
                valveOpenRB[vlvId].setEnabled(true);
            }

            // do the label
            VpcControlState vst = ps.getVpcState();
            // Unlike the device states, a missing VPC state falls back to MANUAL, so the label
            // then reads MANUAL in black.
            vst = (vst == null) ? VpcControlState.MANUAL : vst;
            JLabel label = vpcState;
            label.setText(vst.toString());
            label.setForeground((vst == VpcControlState.TEMP) ? UiConstants.GREEN : Color.BLACK);
            // do the RB
            JRadioButton selButton = (vst == VpcControlState.TEMP) ? vpcTempRB : vpcManualRB;
            selButton.setSelected(true);
            // do the other parameters
            vpcState.setEnabled(true);
            vpcManualRB.setEnabled(true);
            vpcTempRB.setEnabled(true);

            // A single repaint after all widgets are changed.
            repaint();
        }
    }

    // disable the panel elements
    class DisablePanel implements Runnable {
        @Override
        public void run() {
            // Controls are greyed out but keep their current selections and text, so the last
            // known state stays visible.
            statusPanel.disablePanel();
            
            for (int swId : switchNames.keySet()) {
                int line = switchLines.get(swId);
                switchState[line].setEnabled(false);
                switchOffRB[line].setEnabled(false);
                switchOnRB[line].setEnabled(false);
            }
            
            for (int fanId = 0; fanId < PurgeTestFans.NUM_FANS; ++ fanId) {
                fanState[fanId].setEnabled(false);
                fanOffRB[fanId].setEnabled(false);
                fanSpeedRB[fanId].setEnabled(false);
                fanTempRB[fanId].setEnabled(false);
                // Text fields are turned off through their own setDisabled rather than setEnabled.
                fanSpeedTF[fanId].setDisabled();
                fanTempTF[fanId].setDisabled();
            }
            
            for (int htrId = 0; htrId < PurgeTestHeaters.NUM_HEATERS; ++ htrId) {
                heaterState[htrId].setEnabled(false);
                heaterOffRB[htrId].setEnabled(false);
                heaterOnRB[htrId].setEnabled(false);
                heaterValueTF[htrId].setDisabled();
            }
            
            for (int vlvId = 0; vlvId < PurgeTestValves.NUM_VALVES; ++ vlvId) {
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
}
