/*
 * Builds a Swing panel that shows and controls a vacuum subsystem. It has a header with system,
 * PLC and CC states and the update period, bordered sections for switches, PLC latches with reset
 * buttons and PLC conditions, and a cooling section with one fan and two heaters. User actions
 * become commands sent through a CommandSender: switch buttons and the period field call private
 * senders, while radio buttons and TextFieldX edits come back through handleRadioButton and
 * handleTextFieldX, which decode the name strings given at creation. initPanel requests the state,
 * onCommandReply passes it to updatePanel, and updatePanel and disablePanel queue Runnables on the
 * Swing event thread that refresh and enable the widgets or grey them out. Switch, latch and
 * condition rows are laid out only for entries the state reports, and bitmasks track which rows
 * are shown so a section is rebuilt only when that set changes.
 */
package org.galvirio.ccs.subsystem.pathfinder.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.galvirio.ccs.subsystem.common.ui.TextFieldX;
import org.galvirio.ccs.subsystem.common.ui.UiConstants;
import org.galvirio.ccs.subsystem.common.ui.UiUtilities;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;
import org.galvirio.ccs.subsystem.pathfinder.constants.DeviceState;
import org.galvirio.ccs.subsystem.pathfinder.constants.SwitchEnable;
import org.galvirio.ccs.subsystem.pathfinder.constants.TrimHeaterOpState;
import org.galvirio.ccs.subsystem.pathfinder.constants.UtilTrunkFans;
import org.galvirio.ccs.subsystem.pathfinder.data.VacSysState;
import org.galvirio.ccs.subsystem.utility.constants.ConditionState;
import org.galvirio.ccs.subsystem.utility.constants.FanState;
import org.galvirio.ccs.subsystem.utility.constants.LatchState;
import org.galvirio.ccs.subsystem.utility.constants.PLCState;
import org.galvirio.ccs.subsystem.utility.constants.SwitchState;

/**
 * Serves as both callback target: UiUtilities is built with this panel as its action handler and
 * CommandSender with it as its reply handler, so widget actions and command replies land in
 * methods of this class.
 */
public class PathfinderControlPanel extends JPanel
        implements UiUtilities.ActionHandler, CommandSender.ReplyHandler {

    /**
     * Bold font for the switch labels, switch status labels, switch radio buttons and the header's
     * stand-alone labels; the latch reset buttons use UiConstants.FONT instead.
     */
    static final Font FONT = new Font("Tahoma", Font.BOLD, 12);
    /**
     * Switch status colors: RED marks disabled or FAILED switches, GREEN an ON switch, BLUE any
     * other non-OFF state, and PURPLE a gate valve whose open and closed conditions agree (both or
     * neither). Other widgets use UiConstants colors.
     */
    static final Color RED = new Color(175, 0, 0);
    static final Color GREEN = new Color(0, 175, 0);
    static final Color BLUE = new Color(0, 75, 175);
    static final Color PURPLE = new Color(175, 0, 175);

    /**
     * Switch type codes. A pump gets Off/On buttons and keeps its state name, while a valve gets
     * Shut/Open buttons and has OFF/ON shown as SHUT/OPEN.
     */
    static final int SWTP_PUMP = 0;
    static final int SWTP_VALVE = 1;

    /**
     * Display names indexed by switch id 0..4. Only ids 1 to 3 are assigned, so entries 0 and 4
     * stay null.
     */
    static final String[] switchNames = new String[5];
    static {
        switchNames[1] = "Hx Turbo Pump";
        switchNames[2] = "Hx Ion Pump";
        switchNames[3] = "Hx Gate Valve";
    }
    /**
     * Type per switch id. Unassigned entries keep the int default 0, which equals SWTP_PUMP, so
     * switches 0 and 4 are treated as pumps.
     */
    static final int[] switchTypes = new int[5];
    static {
        switchTypes[1] = SWTP_PUMP;
        switchTypes[2] = SWTP_PUMP;
        switchTypes[3] = SWTP_VALVE;
    }

    /**
     * Latch names indexed by the latch's bit position in latchMask: 0 to 3 are cryo latches and 4
     * to 7 are Hx latches. The assignments are out of order, but every index 0..7 is filled.
     */
    private static final String[] latchNames = new String[8];
    static {
        latchNames[2] = "Cryo Gate Can't Open";
        latchNames[1] = "Cryo Gate Forced Shut";
        latchNames[0] = "Cryo Vacuum Bad";
        latchNames[3] = "Cryo Turbo Pump Bad";
        latchNames[6] = "Hx Gate Can't Open";
        latchNames[5] = "Hx Gate Forced Shut";
        latchNames[4] = "Hx Vacuum Bad";
        latchNames[7] = "Hx Turbo Pump Bad";
    }

    /**
     * Condition names indexed by bit position in conditionMask. Indices 10 to 13 have no name.
     * Indices 14 and 15 (gate open, gate closed) are also read by the switch 3 status logic in
     * UpdateVacStatus.
     */
    private static final String[] conditionNames = new String[16];
    static {
        conditionNames[0] = "Cryo Foreline OK";
        conditionNames[2] = "Cryo Turbo Pr < 10";
        conditionNames[1] = "Cryo Turbo Pump Off";
        conditionNames[4] = "Cryo Vacuum < 0.001";
        conditionNames[3] = "Cryo Vacuum < 0.1";
        conditionNames[5] = "HX Foreline OK";
        conditionNames[7] = "HX Turbo Pr < 10";
        conditionNames[6] = "HX Turbo Pump On";
        conditionNames[9] = "HX Vacuum < 0.001";
        conditionNames[8] = "HX Vacuum < 0.1";
        conditionNames[14] = "HX Gate Valve Open";
        conditionNames[15] = "HX Gate Valve Closed";
    }
    /**
     * Fixed widths for the value labels, computed once from the set of texts each label can show.
     */
    private static final int sysStateWidth = UiUtilities.maxLabelWidth(new String[]{"RUNNING", "STOPPED"}, "");
    private static final int plcStateWidth = UiUtilities.maxEnumLabelWidth(PLCState.class);
    private static final int pfCCStateWidth = UiUtilities.maxEnumLabelWidth(SwitchState.class);
    private static final int turboCCStateWidth = UiUtilities.maxEnumLabelWidth(SwitchState.class);

    /**
     * The switch status label can show either a SwitchState name or a DeviceState name (see
     * UpdateVacStatus), so it takes the larger of the two widths.
     */
    private static final int switchStatusWidth = Math.max(
            UiUtilities.maxEnumLabelWidth(SwitchState.class),
            UiUtilities.maxEnumLabelWidth(DeviceState.class));

    private static final int latchStatusWidth = UiUtilities.maxEnumLabelWidth(LatchState.class);

    private static final int condStatusWidth = UiUtilities.maxEnumLabelWidth(ConditionState.class);

    private static final int FAN_STATE_WIDTH = UiUtilities.maxEnumLabelWidth(FanState.class);

    private static final int HEATER_STATE_WIDTH = UiUtilities.maxEnumLabelWidth(TrimHeaterOpState.class);

    /**
     * Sends every command. It is built with the constructor's subsystem name and this panel as
     * reply handler.
     */
    private final CommandSender sender;
    /**
     * Target path for the setUpdatePeriod, setSwitchOn and clearCondition commands; only
     * setSubsystem assigns it. Fan, heater, latch and state commands pass null as the target
     * instead.
     */
    private String subsys;
    /**
     * Period in seconds last reported by the subsystem, or 5.0 before any report. setUpdatePeriod
     * puts it back into the field when the typed text is not a number.
     */
    private double mainPeriod = 5.0;
    /**
     * Bit n set means row n is currently placed in the matching section. UpdateVacStatus compares
     * a freshly built mask against these to decide whether to re-lay out.
     */
    private int switchMask = 0;
    private int latchMask = 0;
    private int conditionMask = 0;

    private final UiUtilities uiUtils;

    private final JPanel mainPanel = new JPanel();

    private final JPanel headPanel = new JPanel();
    private JLabel sysStateValue;
    private JLabel plcStateValue;
    private JLabel pfCCStateValue;
    private JLabel turboCCStateValue;
    private TextFieldX periodTextField;

    /**
     * Per-fan widgets, indexed by fan id. Only id 0 exists; UtilTrunkFans maps the id to the name
     * used in fan commands.
     */
    private final JLabel[] fanState = new JLabel[1];
    private final ButtonGroup[] fanBG = new ButtonGroup[1];
    private final JRadioButton[] fanOffRB = new JRadioButton[1];
    private final JRadioButton[] fanSpeedRB = new JRadioButton[1];
    private final TextFieldX[] fanSpeedTF = new TextFieldX[1];
    private final JRadioButton[] fanTempRB = new JRadioButton[1];
    private final TextFieldX[] fanTempTF = new TextFieldX[1];

    /**
     * Per-heater widgets for heater ids 0 and 1. The id is sent as-is in heater commands.
     */
    private final JLabel[] heaterState = new JLabel[2];
    private final ButtonGroup[] heaterBG = new ButtonGroup[2];
    private final JRadioButton[] heaterOffRB = new JRadioButton[2];
    private final JRadioButton[] heaterPowerRB = new JRadioButton[2];
    private final TextFieldX[] heaterPowerTF = new TextFieldX[2];
    private final JRadioButton[] heaterTempRB = new JRadioButton[2];
    private final TextFieldX[] heaterTempTF = new TextFieldX[2];

    /**
     * Styled in initComponents; the header itself uses freshly created labels rather than these.
     */
    private final JLabel stateLabel = new JLabel("System State:  ");
    private final JLabel stateStatus = new JLabel("STOPPED");
    private final JPanel periodPanel = new JPanel();
    private final JLabel periodLabel = new JLabel("Update Period: ");
    private final JLabel periodUnitsLabel = new JLabel("sec");

    /**
     * Bordered switch section. Its rows are added and removed by updateSwitchLayout as the
     * reported switch set changes.
     */
    private final JPanel switchPanel = new JPanel();
    private final JLabel[] switchLabel = new JLabel[5];
    private final JLabel[] switchStatus = new JLabel[5];
    private final ButtonGroup[] switchBG = new ButtonGroup[5];
    private final JRadioButton[] switchOffRB = new JRadioButton[5];
    private final JRadioButton[] switchOnRB = new JRadioButton[5];

    /**
     * Created in initComponents as a bordered panel. Rows are placed by updateLatchLayout.
     */
    private JPanel latchPanel;
    private final JLabel[] latchLabel = new JLabel[8];
    private final JLabel[] latchStatus = new JLabel[8];
    private final JButton[] latchResetBtn = new JButton[8];

    /**
     * Created in initComponents. Condition rows are placed by updateConditionLayout; conditions
     * have no reset buttons in the layout.
     */
    private JPanel conditionPanel;
    private final JLabel[] conditionLabel = new JLabel[16];
    private final JLabel[] conditionStatus = new JLabel[16];
    private final JButton[] conditionResetBtn = new JButton[16];

    /**
     * Cooling section with one fan row followed by the two heater rows, laid out once in
     * initComponents.
     */
    private JPanel utPanel;

    // Standard serial version UID
    private static final long serialVersionUID = 1L;

    /**
     * Creates new form PathfinderControlPanel
     */
    public PathfinderControlPanel(String subsys) {
        // uiUtils must exist before initComponents, because it creates the radio buttons, buttons
        // and text fields wired to this panel's handlers.
        this.uiUtils = new UiUtilities(this);
        this.sender = new CommandSender(subsys, this);
        // DisablePanel runs directly rather than through invokeLater, so it needs the widgets from
        // initComponents. The panel therefore starts as STOPPED with all controls greyed until the
        // first state arrives.
        this.initComponents();
        // Disable on startup
        (new DisablePanel()).run();
    }

    /**
     * Sets the command target used by the period, switch and condition commands.
     */
    public void setSubsystem(String name) {
        subsys = name;
    }

    /**
     * Creates every widget, including all five switch rows, eight latch rows and sixteen condition
     * rows. It then assembles the header, the three initially empty bordered sections and the
     * cooling section, and stacks them vertically.
     */
    private void initComponents() {
        Dimension d;

        sysStateValue = UiUtilities.newLabel("X", sysStateWidth);

        plcStateValue = UiUtilities.newLabel("X", plcStateWidth);

        pfCCStateValue = UiUtilities.newLabel("X", pfCCStateWidth);

        turboCCStateValue = UiUtilities.newLabel("X", turboCCStateWidth);

        // The sample text sizes the field. The ActionListener added below sends the period when
        // the user presses Enter.
        periodTextField = uiUtils.newTextFieldX("00000.0", "U", TextFieldX.TYPE_DOUBLE);

        stateLabel.setFont(FONT);

        stateStatus.setFont(FONT);
        // Pins the label's width to 150 px while keeping its natural height, so text changes do
        // not resize it.
        d = stateStatus.getPreferredSize();
        d.width = 150;
        stateStatus.setMinimumSize(d);
        stateStatus.setPreferredSize(d);

        periodLabel.setFont(FONT);
        d = periodTextField.getPreferredSize();
        d.width = 45;
        periodTextField.setMinimumSize(d);
        periodTextField.setPreferredSize(d);
        periodTextField.setHorizontalAlignment(JTextField.CENTER);
        // Placeholder shown until the first state update writes the real period.
        periodTextField.setText("...");
        periodTextField.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                setUpdatePeriod();
            }
        });

        periodUnitsLabel.setFont(FONT);

        // Action names encode a type letter, an action letter and the fan id. For fan 0 they are
        // "FF0", "FS0" and "FT0", which handleRadioButton decodes to OFF, SPEED and TEMP. The text
        // field names "S0" and "T0" are decoded by handleTextFieldX as speed and delta
        // temperature.
        for (int fanId = 0; fanId < 1; ++fanId) {
            // State
            fanState[fanId] = UiUtilities.newLabel("XXX", FAN_STATE_WIDTH);

            // Radio buttons
            fanOffRB[fanId] = uiUtils.newRadioButton("Off", "FF" + fanId);

            fanSpeedRB[fanId] = uiUtils.newRadioButton("Speed", "FS" + fanId);
            fanTempRB[fanId] = uiUtils.newRadioButton("Delta Temp", "FT" + fanId);
            // Grouping makes the three mode buttons mutually exclusive, so selecting one from a
            // state update clears the others.
            ButtonGroup bg = fanBG[fanId] = new ButtonGroup();
            bg.add(fanOffRB[fanId]);
            bg.add(fanSpeedRB[fanId]);
            bg.add(fanTempRB[fanId]);
            // Speed field
            fanSpeedTF[fanId] = uiUtils.newTextFieldX("0000.00", "S" + fanId, TextFieldX.TYPE_DOUBLE, true);
            // Temperature field
            fanTempTF[fanId] = uiUtils.newTextFieldX("0000.00", "T" + fanId, TextFieldX.TYPE_DOUBLE, true);
        }

        // Heater names follow the same scheme. "HP1" decodes to type 'H', action 'P', id 1, which
        // sends POWER for heater 1. The field names "K"+id and "P"+id carry the temperature and
        // power setpoints.
        for (int heaterId = 0; heaterId < 2; ++heaterId) {
            // State
            heaterState[heaterId] = UiUtilities.newLabel("XXX", HEATER_STATE_WIDTH);

            // Radio buttons
            heaterOffRB[heaterId] = uiUtils.newRadioButton("Off", "HH" + heaterId);

            heaterTempRB[heaterId] = uiUtils.newRadioButton("Temp", "HT" + heaterId);

            heaterPowerRB[heaterId] = uiUtils.newRadioButton("Power", "HP" + heaterId);
            ButtonGroup bg = heaterBG[heaterId] = new ButtonGroup();
            bg.add(heaterOffRB[heaterId]);
            bg.add(heaterTempRB[heaterId]);
            bg.add(heaterPowerRB[heaterId]);

            // Temp field
            heaterTempTF[heaterId] = uiUtils.newTextFieldX("0000.00", "K" + heaterId, TextFieldX.TYPE_DOUBLE, true);

            // Power field
            heaterPowerTF[heaterId] = uiUtils.newTextFieldX("0000.00", "P" + heaterId, TextFieldX.TYPE_DOUBLE, true);
        }

        // All five switch rows are built up front. updateSwitchLayout later adds only the rows the
        // state reports.
        for (int sw = 0; sw < 5; ++sw) {
            JLabel label = switchLabel[sw] = new JLabel(switchNames[sw]);
            label.setFont(FONT);
            d = label.getPreferredSize();
            d.width = 130;
            label.setMinimumSize(d);
            label.setPreferredSize(d);

            label = switchStatus[sw] = new JLabel("XXX");
            label.setFont(FONT);
            d = label.getPreferredSize();
            d.width = 80;
            label.setMinimumSize(d);
            label.setPreferredSize(d);

            // The switch type picks the button captions: Off/On for pumps and Shut/Open for
            // valves.
            int swType = switchTypes[sw];
            JRadioButton buttonOff = switchOffRB[sw] = new JRadioButton(swType == SWTP_PUMP ? "Off" : "Shut");
            buttonOff.setFont(FONT);
            buttonOff.setFocusable(false);
            // The component name stores the switch index so the listener can recover it with
            // getName and Integer.valueOf. For example, switch 3's Off button calls setSwitchOn(3,
            // false).
            buttonOff.setName(Integer.toString(sw));
            buttonOff.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    String name = ((JRadioButton) evt.getSource()).getName();
                    setSwitchOn(Integer.valueOf(name), false);
                }
            });
            JRadioButton buttonOn = switchOnRB[sw] = new JRadioButton(swType == SWTP_PUMP ? "On" : "Open");
            buttonOn.setFont(FONT);
            buttonOn.setFocusable(false);
            buttonOn.setName(Integer.toString(sw));
            buttonOn.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    String name = ((JRadioButton) evt.getSource()).getName();
                    setSwitchOn(Integer.valueOf(name), true);
                }
            });
            ButtonGroup bg = switchBG[sw] = new ButtonGroup();
            bg.add(buttonOff);
            bg.add(buttonOn);
        }

        // Each latch gets a label, a status label and a reset button. The button's name carries
        // the latch index for the listener, which calls clearLatch with it.
        for (int cond = 0; cond < 8; ++cond) {
            latchLabel[cond] = UiUtilities.newLabel(latchNames[cond] + ":", 0);

            latchStatus[cond] = UiUtilities.newLabel("X", latchStatusWidth);

            latchResetBtn[cond] = uiUtils.newButton("Reset", "R" + cond, true);
            JButton button = latchResetBtn[cond];
            // Narrows the reset button by taking 3 px off its left and right margins. The modified
            // Insets are set back because the margin is changed only through setMargin.
            Insets i = button.getMargin();
            i.left -= 3; i.right -= 3;
            button.setMargin(i);
            // Pins the preferred size to the value just computed after the margin change.
            d = button.getPreferredSize();
            button.setPreferredSize(d);
            button.setFont(UiConstants.FONT);
            button.setFocusable(false);
            button.setName(Integer.toString(cond));
            button.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    String name = ((JButton) evt.getSource()).getName();
                    clearLatch(Integer.valueOf(name));
                }
            });
        }

        // Conditions get only a label and a status label, with no reset button.
        for (int cond = 0; cond < 16; ++cond) {
            conditionLabel[cond] = UiUtilities.newLabel(conditionNames[cond] + ":", 0);

            conditionStatus[cond] = UiUtilities.newLabel("X", condStatusWidth);
        }

        periodPanel.add(periodTextField);
        periodPanel.add(periodUnitsLabel);

        // The header is a single GridBag row, with gridx advanced for each cell. A left inset of
        // 25 opens a gap before each caption and 5 before each value.
        headPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbh = new GridBagConstraints();
        gbh.insets = new Insets(5, 0, 5, 0);
        gbh.gridx = 0;
        gbh.gridy = 0;
        gbh.anchor = GridBagConstraints.WEST;
        gbh.insets.left = 5;
        headPanel.add(UiUtilities.newLabel("System State: ", 0), gbh);
        ++gbh.gridx;
        headPanel.add(sysStateValue, gbh);
        ++gbh.gridx;
        gbh.insets.left = 25;
        headPanel.add(UiUtilities.newLabel("PLC State: ", 0), gbh);
        ++gbh.gridx;
        gbh.insets.left = 5;
        headPanel.add(plcStateValue, gbh);
        ++gbh.gridx;
        gbh.insets.left = 25;
        headPanel.add(UiUtilities.newLabel("PF CC: ", 0), gbh);
        ++gbh.gridx;
        gbh.insets.left = 5;
        headPanel.add(pfCCStateValue, gbh);
        ++gbh.gridx;
        gbh.insets.left = 25;
        headPanel.add(UiUtilities.newLabel("Turbo CC: ", 0), gbh);
        ++gbh.gridx;
        gbh.insets.left = 5;
        headPanel.add(turboCCStateValue, gbh);
        ++gbh.gridx;
        gbh.insets.left = 25;
        headPanel.add(UiUtilities.newLabel("Update Period: ", 0), gbh);
        ++gbh.gridx;
        gbh.insets.left = 5;
        // Adding the field here takes it out of periodPanel, since a Swing component belongs to
        // only one container at a time.
        headPanel.add(periodTextField, gbh);
        ++gbh.gridx;
        gbh.insets.right = 5;
        headPanel.add(UiUtilities.newLabel("sec", 0), gbh);

        // Each bordered section starts with a blank placeholder label at cell (0,0) with a
        // negative bottom inset. Real rows are added later by the layout methods.
        TitledBorder border = BorderFactory.createTitledBorder("Switches");
        border.setTitleJustification(TitledBorder.CENTER);
        switchPanel.setBorder(border);
        switchPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbs = new GridBagConstraints();
        gbs.gridx = 0;
        gbs.gridy = 0;
        gbs.insets.bottom = -8;
        switchPanel.add(new JLabel(" "), gbs);

        latchPanel = UiUtilities.newBorderedPanel("PLC Error Conditions");
        GridBagConstraints gbl = new GridBagConstraints();
        gbl.gridx = 0;
        gbl.gridy = 0;
        gbl.insets.bottom = -8;
        latchPanel.add(new JLabel(" "), gbl);

        conditionPanel = UiUtilities.newBorderedPanel("PLC Running Conditions");
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets.bottom = -8;
        conditionPanel.add(new JLabel(" "), gbc);

        // The fan row goes on gridy 0 and the heaters on rows 1 and 2. The add helpers advance
        // gridx on the shared constraints, so gridx is reset to 0 before each row.
        utPanel = UiUtilities.newBorderedPanel("UT Cooling Control");
        GridBagConstraints gbu = new GridBagConstraints();
        gbu.anchor = GridBagConstraints.WEST;
        gbl.insets.bottom = -8;
        gbu.gridx = 0;
        gbu.gridy = 0;
        addFanLine(UtilTrunkFans.FAN_UT_ID, utPanel, gbu);
        gbu.gridx = 0;
        ++gbu.gridy;
        addHeaterLine(0, utPanel, gbu);
        gbu.gridx = 0;
        ++gbu.gridy;
        addHeaterLine(1, utPanel, gbu);
        // Locks the minimum size to the fully populated preferred size so the section is not
        // squeezed below its contents.
        utPanel.setMinimumSize(utPanel.getPreferredSize());

        // Stacks the header and the four sections in a single column, each anchored to the top of
        // its cell.
        mainPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbm = new GridBagConstraints();
        gbm.insets = new Insets(0, 0, 0, 0);
        gbm.anchor = GridBagConstraints.NORTH;
        gbm.gridx = 0;
        gbm.gridy = 0;
        mainPanel.add(headPanel, gbm);
        ++gbm.gridy;
        mainPanel.add(switchPanel, gbm);
        ++gbm.gridy;
        mainPanel.add(latchPanel, gbm);
        ++gbm.gridy;
        mainPanel.add(conditionPanel, gbm);
        ++gbm.gridy;
        mainPanel.add(utPanel, gbm);

        add(mainPanel);
    }

    private void updateSwitchLayout(int switches) {
        for (int sw = 0; sw < 5; ++sw) {
            if ((switchMask & (1 << sw)) != 0) {
                switchPanel.remove(switchLabel[sw]);
                switchPanel.remove(switchStatus[sw]);
                switchPanel.remove(switchOffRB[sw]);
                switchPanel.remove(switchOnRB[sw]);
            }
        }
        GridBagConstraints gbs = new GridBagConstraints();
        gbs.anchor = GridBagConstraints.NORTHWEST;
        gbs.gridy = 0;
        int colm = 0;
        for (int sw = 0; sw < 5; ++sw) {
            if ((switches & (1 << sw)) != 0) {
                if (colm == 0) {
                    gbs.gridx = 0;
                    ++gbs.gridy;
                }
                gbs.insets.top = 0;
                gbs.insets.left = (colm == 0) ? 4 : 50;
                switchPanel.add(switchLabel[sw], gbs);
                gbs.insets.left = 0;
                ++gbs.gridx;
                switchPanel.add(switchStatus[sw], gbs);
                ++gbs.gridx;
                // The radio buttons get a -4 top inset; label cells reset it to 0.
                gbs.insets.top = -4;
                switchPanel.add(switchOffRB[sw], gbs);
                ++gbs.gridx;
                gbs.insets.left = 6;
                gbs.insets.right = 3;
                switchPanel.add(switchOnRB[sw], gbs);
                gbs.insets.right = 0;
                ++gbs.gridx;
                colm = (colm + 1) % 2;
            }
        }
        // Records the new set so the next removal pass takes out exactly these rows.
        switchMask = switches;
    }

    /**
     * Same scheme as the switch layout, with three cells per latch (label, status, reset). gridy
     * starts at -1, so the first line lands on row 0 with a 4 px top inset. For 0b10000001, row 0
     * holds latch 0 in columns 0 to 2 and latch 7 in columns 3 to 5 with a 40 px left gap.
     */
    private void updateLatchLayout(int conditions) {
        for (int cond = 0; cond < 8; ++cond) {
            if ((latchMask & (1 << cond)) != 0) {
                latchPanel.remove(latchLabel[cond]);
                latchPanel.remove(latchStatus[cond]);
                latchPanel.remove(latchResetBtn[cond]);
            }
        }
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 0, 4, 4);
        gbc.gridy = -1;
        int colm = 0;
        for (int cond = 0; cond < 8; ++cond) {
            if ((conditions & (1 << cond)) != 0) {
                if (colm == 0) {
                    gbc.gridx = 0;
                    ++gbc.gridy;
                }
                gbc.insets.top = (gbc.gridy == 0) ? 4 : 0;
                gbc.insets.left = (colm == 0) ? 4 : 40;
                latchPanel.add(latchLabel[cond], gbc);
                gbc.insets.left = 4;
                ++gbc.gridx;
                latchPanel.add(latchStatus[cond], gbc);
                ++gbc.gridx;
                latchPanel.add(latchResetBtn[cond], gbc);
                ++gbc.gridx;
                colm = (colm + 1) % 2;
            }
        }
        latchMask = conditions;
    }

    /**
     * Condition version of the same two-per-line layout, with two cells per condition (label and
     * status).
     */
    private void updateConditionLayout(int conditions) {
        for (int cond = 0; cond < 16; ++cond) {
            if ((conditionMask & (1 << cond)) != 0) {
                conditionPanel.remove(conditionLabel[cond]);
                conditionPanel.remove(conditionStatus[cond]);
            }
        }
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 0, 4, 4);
        gbc.gridy = -1;
        int colm = 0;
        for (int cond = 0; cond < 16; ++cond) {
            if ((conditions & (1 << cond)) != 0) {
                if (colm == 0) {
                    gbc.gridx = 0;
                    ++gbc.gridy;
                }
                gbc.insets.top = (gbc.gridy == 0) ? 4 : 0;
                gbc.insets.left = (colm == 0) ? 4 : 40;
                conditionPanel.add(conditionLabel[cond], gbc);
                ++gbc.gridx;
                gbc.insets.left = 4;
                conditionPanel.add(conditionStatus[cond], gbc);
                ++gbc.gridx;
                colm = (colm + 1) % 2;
            }
        }
        conditionMask = conditions;
    }

    /**
     * Converts seconds to whole milliseconds by truncation: "2.5" becomes 2500 and "0.0015"
     * becomes 1. Text that does not parse throws NumberFormatException, so no command is sent and
     * the last reported period is written back. The field is disabled only after a successful
     * send.
     */
    private void setUpdatePeriod() {
        try {
            double value = Double.valueOf(periodTextField.getText());
            sender.sendCommand(subsys, "setUpdatePeriod", new Object[]{(int) (1000.0 * value)});
            periodTextField.setEnabled(false);
        } catch (NumberFormatException nfe) {
            periodTextField.setText(String.valueOf(mainPeriod));       // restore
        }
    }

    /**
     * Disables both buttons for that switch. UpdateVacStatus re-enables them for every reported
     * switch when the next state arrives.
     */
    private void setSwitchOn(int sw, boolean value) {
        switchOffRB[sw].setEnabled(false);
        switchOnRB[sw].setEnabled(false);
        sender.sendCommand(subsys, "setSwitchOn", new Object[]{sw, value});
    }

    /**
     * Decodes the names given in initComponents: character 0 is the device type, character 1 the
     * action, and the rest the numeric id. A fan action other than 'T' or 'S' (that is, 'F') means
     * OFF, and a heater action other than 'T' or 'P' means OFF. Type letters other than 'F' and
     * 'H' fall through the switch and send nothing.
     */
    public void handleRadioButton(String name) {
        char type = name.charAt(0);
        char action = name.charAt(1);
        int id = Integer.valueOf(name.substring(2));
        switch (type) {
            case 'F':
                FanState fState = (action == 'T') ? FanState.TEMP :
                        ((action == 'S') ? FanState.SPEED : FanState.OFF);
                sender.sendCommand(null, "setFanState", new Object[]{UtilTrunkFans.getName(id), fState});
                break;
            case 'H':
                TrimHeaterOpState hState = (action == 'T') ? TrimHeaterOpState.TEMP :
                        ((action == 'P') ? TrimHeaterOpState.POWER : TrimHeaterOpState.OFF);
                sender.sendCommand(null, "setTrimHeaterState", new Object[]{id, hState});
        }
    }

    /**
     * Character 0 selects the command and the rest is the id, so "K1" with 300.0 sends
     * setTemperature(1, 300.0). The value is cast to Double, matching the TYPE_DOUBLE fields
     * created with these names. Fan ids are converted to names through UtilTrunkFans, while heater
     * ids are sent as integers.
     */
    public void handleTextFieldX(String name, Object value) {
        char type = name.charAt(0);
        int id = Integer.valueOf(name.substring(1));
        switch (type) {
            case 'K':
                sender.sendCommand(null, "setTemperature", new Object[]{id, (Double) value});
                break;
            case 'P':
                sender.sendCommand(null, "setPower", new Object[]{id, (Double) value});
                break;
            case 'S':
                sender.sendCommand(null, "setFanSpeed", new Object[]{UtilTrunkFans.getName(id), (Double) value});
                break;
            case 'T':
                sender.sendCommand(null, "setFanDeltaTemp", new Object[]{UtilTrunkFans.getName(id), (Double) value});
        }
    }

    /**
     * Greys the reset button until the next state update, which re-enables it for each latch the
     * state reports.
     */
    public void clearLatch(int cond) {
        latchResetBtn[cond].setEnabled(false);
        sender.sendCommand(null, "clearLatch", new Object[]{cond});
    }

    private void clearCondition(int cond) {
        conditionResetBtn[cond].setEnabled(false);
        sender.sendCommand(subsys, "clearCondition", new Object[]{cond});
    }

    /**
     * Places one fan row on the caller's constraints, advancing gridx per cell; the caller resets
     * gridx between rows. The delta temperature controls and their degree label are added only
     * when UtilTrunkFans says this fan has a temperature state.
     */
    private void addFanLine(int fanId, JPanel panel, GridBagConstraints gbc) {
        panel.add(UiUtilities.newLabel("Fan:", 0), gbc);
        ++gbc.gridx;
        gbc.insets.left = 4;
        panel.add(fanState[fanId], gbc);
        ++gbc.gridx;
        panel.add(fanOffRB[fanId], gbc);
        ++gbc.gridx;
        panel.add(fanSpeedRB[fanId], gbc);
        ++gbc.gridx;
        panel.add(fanSpeedTF[fanId], gbc);
        ++gbc.gridx;
        gbc.insets.left = 0;
        panel.add(UiUtilities.newLabel("D/C", 0), gbc);
        gbc.insets.left = 4;
        ++gbc.gridx;
        if (UtilTrunkFans.hasTempState(fanId)) {
            panel.add(fanTempRB[fanId], gbc);
            ++gbc.gridx;
            panel.add(fanTempTF[fanId], gbc);
            ++gbc.gridx;
            gbc.insets.left = 0;
            panel.add(UiUtilities.newLabel("\u00b0C", 0), gbc);
            gbc.insets.left = 4;
            ++gbc.gridx;
        }
    }

    /**
     * Places one heater row of nine cells: caption, state, Off, Temp, temperature field, degree
     * unit, Power, power field, and the "(0 to 1)" hint for the power value.
     */
    private void addHeaterLine(int heaterId, JPanel panel, GridBagConstraints gbc) {
        panel.add(UiUtilities.newLabel("Heater" + heaterId + ":", 0), gbc);
        ++gbc.gridx;
        gbc.insets.left = 4;
        panel.add(heaterState[heaterId], gbc);
        ++gbc.gridx;
        panel.add(heaterOffRB[heaterId], gbc);
        ++gbc.gridx;
        panel.add(heaterTempRB[heaterId], gbc);
        ++gbc.gridx;
        panel.add(heaterTempTF[heaterId], gbc);
        ++gbc.gridx;
        gbc.insets.left = 0;
        panel.add(UiUtilities.newLabel("\u00b0C", 0), gbc);
        gbc.insets.left = 4;
        ++gbc.gridx;
        panel.add(heaterPowerRB[heaterId], gbc);
        ++gbc.gridx;
        panel.add(heaterPowerTF[heaterId], gbc);
        ++gbc.gridx;
        gbc.insets.left = 0;
        panel.add(UiUtilities.newLabel("(0 to 1)", 0), gbc);
        gbc.insets.left = 4;
        ++gbc.gridx;
    }

    /**
     * Requests the full state once. The reply comes back through onCommandReply.
     */
    public void initPanel() {
        sender.sendCommand(true, null, "getVacuumState", new Object[0]);
    }

    /**
     * Treats every reply as a VacSysState and hands it to updatePanel.
     */
    public void onCommandReply(Object reply, String path, String command, Object[] args) {
        updatePanel((VacSysState) reply);
    }

    /**
     * Queues the refresh on the Swing event thread, so widgets are touched only there whichever
     * thread delivers the reply.
     */
    public void updatePanel(VacSysState rs) {
        javax.swing.SwingUtilities.invokeLater(new UpdateVacStatus(rs));
    }

    /**
     * Queues the greying-out on the Swing event thread, the same way updatePanel queues a refresh.
     */
    public void disablePanel() {
        javax.swing.SwingUtilities.invokeLater(new DisablePanel());
    }

    /**
     * Refreshes every widget from one state snapshot. It re-enables the controls that DisablePanel
     * or a pending command greyed out, and re-lays out a section when its reported set of entries
     * changes.
     */
    class UpdateVacStatus implements Runnable {

        private final VacSysState vs;
        private final Logger sLog = Logger.getLogger("org.galvirio.ccs.subsystem.pathfinder.ui.PathfinderControlPanel");

        UpdateVacStatus(VacSysState vs) {
            this.vs = vs;
        }

        public void run() {
            sLog.info("VacStatus update");
            sysStateValue.setText("RUNNING");
            sysStateValue.setForeground(UiConstants.GREEN);
            PLCState plcState = vs.getPlcState();
            plcStateValue.setText(plcState.name());
            // The PLC state shows green when ALIVE, blue when OFFLINE and red otherwise.
            plcStateValue.setForeground((plcState == PLCState.ALIVE) ? UiConstants.GREEN
                    : ((plcState == PLCState.OFFLINE) ? UiConstants.BLUE : UiConstants.RED));
            plcStateValue.setEnabled(true);
            // A null Boolean from the state is shown as "unset" rather than on or off.
            if (vs.isPFCCon() != null) {
                pfCCStateValue.setText(vs.isPFCCon() ? "on" : "off");
            } else {
                pfCCStateValue.setText("unset");
            }
            pfCCStateValue.setForeground(Color.BLACK);
            pfCCStateValue.setEnabled(true);
            if (vs.isTURBOCCon() != null) {
                turboCCStateValue.setText(vs.isTURBOCCon() ? "on" : "off");
            } else {
                turboCCStateValue.setText("unset");
            }
            turboCCStateValue.setForeground(Color.BLACK);
            turboCCStateValue.setEnabled(true);
            // Converts reported milliseconds to seconds, for example 5000 to 5.0. The result also
            // becomes the fallback value that setUpdatePeriod restores.
            mainPeriod = vs.getTickMillis() / 1000.0;
            periodTextField.update(mainPeriod, true);

            for (int fanId = 0; fanId < 1; ++fanId) {
                FanState st = vs.getFanState(fanId);
                // A missing fan state is shown as OFFLINE, which falls to the blue color.
                st = (st == null) ? FanState.OFFLINE : st;
                JLabel label = fanState[fanId];
                label.setText(st.toString());
                label.setForeground((st == FanState.TEMP) ? UiConstants.GREEN
                        : (st == FanState.SPEED) ? UiConstants.YELLOW
                        : (st == FanState.OFF) ? Color.BLACK : UiConstants.BLUE);
                // The radio selection follows the base state rather than the displayed one. TEMP
                // and SPEED pick their buttons, and anything else, including null, selects Off.
                st = vs.getFanBaseState(fanId);
                JRadioButton selButton = (st == FanState.TEMP) ? fanTempRB[fanId]
                        : (st == FanState.SPEED) ? fanSpeedRB[fanId] : fanOffRB[fanId];
                selButton.setSelected(true);
                fanSpeedTF[fanId].update(vs.getFanSpeed(fanId), true);
                fanTempTF[fanId].update(vs.getDeltaTemp(fanId), true);
                fanState[fanId].setEnabled(true);
                fanOffRB[fanId].setEnabled(true);
                fanSpeedRB[fanId].setEnabled(true);
                fanTempRB[fanId].setEnabled(true);
            }
            sLog.info("heater update");
            for (int heaterId = 0; heaterId < 2; ++heaterId) {
                sLog.info("updating heater infor for heater ID - " + heaterId);
                TrimHeaterOpState st = vs.getHeaterState(heaterId);
                // A missing heater state is displayed as OFF in black.
                st = (st == null) ? TrimHeaterOpState.OFF : st;
                JLabel label = heaterState[heaterId];
                label.setText(st.toString());
                label.setForeground((st == TrimHeaterOpState.TEMP) ? UiConstants.GREEN
                        : (st == TrimHeaterOpState.POWER) ? UiConstants.YELLOW
                        : (st == TrimHeaterOpState.OFF) ? Color.BLACK : UiConstants.BLUE);
                // Re-reads the raw state for the selection, so null and any state other than TEMP
                // or POWER select the Off button.
                st = vs.getHeaterState(heaterId);
                JRadioButton selButton = (st == TrimHeaterOpState.TEMP) ? heaterTempRB[heaterId]
                        : (st == TrimHeaterOpState.POWER) ? heaterPowerRB[heaterId] : heaterOffRB[heaterId];
                selButton.setSelected(true);
                sLog.info("heater temp - " + vs.getHeaterTemp(heaterId));
                heaterTempTF[heaterId].update(vs.getHeaterTemp(heaterId), true);
                heaterPowerTF[heaterId].update(vs.getHeaterPower(heaterId), true);
                heaterState[heaterId].setEnabled(true);
                heaterOffRB[heaterId].setEnabled(true);
                heaterPowerRB[heaterId].setEnabled(true);
                heaterTempRB[heaterId].setEnabled(true);
            }

            // Builds a bitmask of the switches this state reports, to compare with switchMask
            // after the loop.
            int switches = 0;
            for (int sw = 0; sw < 5; ++sw) {
                if (vs.hasSwitch(sw)) {
                    switches |= (1 << sw);
                    SwitchState state = vs.getSwitchState(sw);
                    SwitchEnable enable = vs.getSwitchEnable(sw);
                    String text;
                    Color color;
                    // A switch whose enable is OFF or WAS_OFF reads DISABLED in red. Switch 3, the
                    // Hx gate valve, instead reads "DIS " plus a summary of condition 14 (open)
                    // and 15 (closed): 14 YES and 15 NO gives "DIS OPEN", both YES gives "DIS
                    // BOTH" in purple, and neither YES gives "DIS NONE" in purple.
                    if (enable == SwitchEnable.OFF || enable == SwitchEnable.WAS_OFF) {
                        text = "DISABLED";
                        color = RED;
                        if (sw == 3) {
                            text = "DIS ";
                            if (vs.getCondition(14) == ConditionState.YES && vs.getCondition(15) == ConditionState.YES) {
                                text = text + "BOTH";
                                color = PURPLE;
                            } else if (vs.getCondition(14) != ConditionState.YES && vs.getCondition(15) != ConditionState.YES ) {
                                text = text + "NONE";
                                color = PURPLE;
                            } else if (vs.getCondition(14) == ConditionState.YES)   {
                                text =  text + "OPEN";
                            } else {
                                text =  text + "SHUT";
                            }
                        }
                    } else {
                        // An enabled switch shows its state name: OFF in black, ON in green and
                        // others in blue. Valves then show SHUT or OPEN, except switch 3, whose
                        // text comes from conditions 14 and 15 as in the disabled case, without
                        // the prefix.
                        text = state.name();
                        color = (state == SwitchState.OFF) ? Color.black
                                : ((state == SwitchState.ON) ? GREEN : BLUE);
                        if (switchTypes[sw] == SWTP_VALVE) {
                            if (sw == 3) {
                                if (vs.getCondition(14) == ConditionState.YES && vs.getCondition(15) == ConditionState.YES) {
                                    text = "BOTH";
                                    color = PURPLE;
                                } else if (vs.getCondition(14) != ConditionState.YES && vs.getCondition(15) != ConditionState.YES ) {
                                    text = "NONE";
                                    color = PURPLE;
                                } else if (vs.getCondition(14) == ConditionState.YES)   {
                                    text = "OPEN";
                                } else {
                                    text = "SHUT";
                                }
                            } else {
                                text = (state == SwitchState.OFF) ? "SHUT"
                                        : ((state == SwitchState.ON) ? "OPEN" : text);
                            }
                        }

                        // A device state, when present and the switch is not OFFLINE, replaces the
                        // text computed above, including switch 3's OPEN or SHUT. FAILED turns it
                        // red.
                        DeviceState devState = vs.getDeviceState(sw);
                        if (devState != null && state != SwitchState.OFFLINE) {
                            text = devState.name();
                            if (devState == DeviceState.FAILED) {
                                color = RED;
                            }
                        }
                        // For switch 3 with a device state shown, "BOTH" or "NONE" is appended
                        // directly to the device state name and the color becomes purple. When
                        // exactly one of conditions 14 and 15 is YES, the device state name stands
                        // alone.
                        if (sw == 3 && devState != null && state != SwitchState.OFFLINE) { /* gate valve*/
                            if (vs.getCondition(14) == ConditionState.YES && vs.getCondition(15) == ConditionState.YES) {
                                text = text + "BOTH";
                                color = PURPLE;
                            } else if (vs.getCondition(14) != ConditionState.YES && vs.getCondition(15) != ConditionState.YES ) {
                                text = text + "NONE";
                                color = PURPLE;
                            }  
                        }
                    }
                    switchStatus[sw].setText(text);
                    switchStatus[sw].setForeground(color);
                    // Only ON selects the On/Open button. OFF, OFFLINE and any other state select
                    // Off/Shut.
                    JRadioButton selButton = (state == SwitchState.ON) ? switchOnRB[sw]
                            : switchOffRB[sw];
                    selButton.setSelected(true);
                    switchStatus[sw].setEnabled(true);
                    switchOffRB[sw].setEnabled(true);
                    switchOnRB[sw].setEnabled(true);
                }
            }

            // Rebuilding only on a change avoids removing and re-adding unchanged rows on every
            // update.
            if (switches != switchMask) {
                updateSwitchLayout(switches);
            }

            // Each reported latch shows its state: OFFLINE in blue, CLEAR in green, ACTIVE in red
            // and any other state in purple. Its reset button is re-enabled after a clearLatch.
            int conditions = 0;
            for (int cond = 0; cond < 8; ++cond) {
                if (vs.hasLatch(cond)) {
                    conditions |= (1 << cond);
                    LatchState state = vs.getLatch(cond);
                    sLog.info("PathfinderControlPanel: cond = " + cond + " name = " + state.name() + " length of latchStatus is " + latchStatus.length);
                    sLog.info("PathfinderControlPanel: latchStatus = " + latchStatus);
                    latchStatus[cond].setText(state.name());
                    latchStatus[cond].setForeground((state == LatchState.OFFLINE) ? UiConstants.BLUE
                            : ((state == LatchState.CLEAR) ? UiConstants.GREEN
                            : ((state == LatchState.ACTIVE) ? UiConstants.RED : UiConstants.PURPLE)));
                    latchStatus[cond].setEnabled(true);
                    latchResetBtn[cond].setEnabled(true);
                }
            }
            if (conditions != latchMask) {
                updateLatchLayout(conditions);
            }

            // The conditions variable is reused as the condition bitmask. Condition colors are OFF
            // in blue, NO in black and anything else in green.
            conditions = 0;
            for (int cond = 0; cond < 16; ++cond) {
                if (vs.hasCondition(cond)) {
                    conditions |= (1 << cond);
                    ConditionState state = vs.getCondition(cond);
                    conditionStatus[cond].setText(state.name());
                    conditionStatus[cond].setForeground((state == ConditionState.OFF) ? UiConstants.BLUE
                            : ((state == ConditionState.NO) ? Color.BLACK : UiConstants.GREEN));
                    conditionStatus[cond].setEnabled(true);
                }
            }
            if (conditions != conditionMask) {
                updateConditionLayout(conditions);
            }
            sLog.info("end VacStatus update");
        }
    }

    /**
     * Marks the system STOPPED and disables every widget, leaving the last shown texts in place.
     * Section layouts and masks are not touched, so the reported rows stay visible but greyed.
     */
    class DisablePanel implements Runnable {

        public void run() {
            sysStateValue.setText("STOPPED");
            sysStateValue.setForeground(UiConstants.RED);
            plcStateValue.setEnabled(false);
            pfCCStateValue.setEnabled(false);
            turboCCStateValue.setEnabled(false);
            // TextFieldX has its own setDisabled, used here for the period, fan and heater fields
            // in place of setEnabled(false).
            periodTextField.setDisabled();
            for (int fanId = 0; fanId < 1; ++fanId) {
                fanState[fanId].setEnabled(false);
                fanOffRB[fanId].setEnabled(false);
                fanSpeedRB[fanId].setEnabled(false);
                fanTempRB[fanId].setEnabled(false);
                fanSpeedTF[fanId].setDisabled();
                fanTempTF[fanId].setDisabled();
            }
            for (int heaterId = 0; heaterId < 2; ++heaterId) {
                heaterState[heaterId].setEnabled(false);
                heaterOffRB[heaterId].setEnabled(false);
                heaterPowerRB[heaterId].setEnabled(false);
                heaterTempRB[heaterId].setEnabled(false);
                heaterPowerTF[heaterId].setDisabled();
                heaterTempTF[heaterId].setDisabled();
            }
            for (int sw = 0; sw < 5; ++sw) {
                switchStatus[sw].setEnabled(false);
                switchOffRB[sw].setEnabled(false);
                switchOnRB[sw].setEnabled(false);
            }
            // The loops cover every slot. The empty catch means a NullPointerException from an
            // unfilled slot silently ends that loop, leaving any later slots unchanged.
            try {
                for (int cond = 0; cond < 8; ++cond) {
                    latchStatus[cond].setEnabled(false);
                    latchResetBtn[cond].setEnabled(false);
                }
            } catch (NullPointerException npe) {
            }
            try {
                for (int cond = 0; cond < 16; ++cond) {
                    conditionStatus[cond].setEnabled(false);
                }
            } catch (NullPointerException npe) {
            }
        }
    }
}
