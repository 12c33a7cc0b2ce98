/*
 * Displays and controls the power switches of a camera quad box in a Swing panel. A status strip
 * sits on top, with five titled boxes below it: one for the BFR and one for each PDU. Each box row
 * holds a switch name, its state and Off/On radio buttons. A switch id gives its box as id >> 8
 * and its row from the order of the name table; switchLines records that row so the builder, the
 * updaters and the button handler all reach the same widgets. The panel starts disabled. initPanel
 * asks the agent for the full state, and each state is drawn on the Swing thread, which enables
 * the rows and marks boxes whose feeding switches are not on.
 */
package org.galvirio.ccs.subsystem.power.ui;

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
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import org.galvirio.ccs.subsystem.common.ui.SystemStatusPanel;
import org.galvirio.ccs.subsystem.common.ui.UiConstants;
import org.galvirio.ccs.subsystem.common.ui.UiUtilities;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;
import org.galvirio.ccs.subsystem.power.constants.ComCamQuadBoxSwitches;
import org.galvirio.ccs.subsystem.power.constants.SwitchState;
import org.galvirio.ccs.subsystem.power.data.ComCamQuadBoxState;

/**
 * Receives radio-button clicks through handleRadioButton and command results through
 * onCommandReply and onCommandReject.
 */
public class ComCamQuadBoxControlPanel extends JPanel implements UiUtilities.ActionHandler, CommandSender.ReplyHandler {

    /**
     * Command that returns the whole quad box state; it is also resent after a switch command is
     * rejected.
     */
    private static final String CMND_GET_STATE = "getFullState";

    private static final String[] panelNames = new String[5];
    /**
     * Switch id to display name, kept in insertion order so rows in each box follow this listing.
     * For example, BFR ids 11, 10, 8, 7 and 2 take rows 0 to 4.
     */
    private static final Map<Integer, String> switchNames;
    private static final int[] nameWidths = new int[5];
    /**
     * Wide enough for the longest SwitchState label, so changing status text does not shift the
     * row.
     */
    private static final int statusLabelWidth;
    private final CommandSender sender;
    private final UiUtilities uiUtils;
    private SystemStatusPanel statusPanel;
    private final JPanel topPanel = new JPanel();
    private final JPanel[] switchPanel = new JPanel[5];
    /**
     * Row widgets are indexed by box and then by row; each inner array is sized per box in
     * initComponents.
     */
    private final JLabel[][] switchLabel = new JLabel[5][];
    private final JLabel[][] switchStatus = new JLabel[5][];
    private final ButtonGroup[][] switchBG = new ButtonGroup[5][];
    private final JRadioButton[][] switchOffRB = new JRadioButton[5][];
    private final JRadioButton[][] switchOnRB = new JRadioButton[5][];
    /**
     * Switch id to its row within its box, filled once in initComponents and read by every later
     * lookup.
     */
    private final Map<Integer, Integer> switchLines = new HashMap<>();
    /**
     * Box index to the BFR switch that powers that PDU; for example, box 2 (24V Clean PDU) maps to
     * switch 10.
     */
    private static final Map<Integer, Integer> bfrSwitchMap;
    /**
     * Box index to the PDU's own Main switch. Box 1 has no entry and is treated as on, while 767
     * >> 8 = 2 places Main 767 in box 2.
     */
    private static final Map<Integer, Integer> mainSwitchMap;
    private static final long serialVersionUID = 1L;

    // Initialize name arrays
    static {
        panelNames[0] = "BFR";
        panelNames[1] = "5V Clean PDU";
        panelNames[2] = "24V Clean PDU";
        panelNames[3] = "24V Dirty PDU";
        panelNames[4] = "48V Dirty PDU";

        switchNames = new LinkedHashMap<>();
        // BFR Switches
        switchNames.put(11, "5V Clean PDU");
        switchNames.put(10, "24V Clean PDU");
        switchNames.put(8, "24V Dirty PDU");
        switchNames.put(7, "48V Dirty PDU");
        switchNames.put(2, "VAT valve");
        switchNames.put(6, "Scroll Pump");
        switchNames.put(5, "Cryo Turbo Pump");
        switchNames.put(4, "Shutter");
        switchNames.put(1, "External Power");
        // PDU  Switches
        switchNames.put(270, "OTM-A");
        switchNames.put(271, "OTM-B");
        switchNames.put(767, "Main");
        switchNames.put(512, "Ion Pump");
        switchNames.put(523, "FES/Shutter HCUs");
        switchNames.put(519, "CryoRTDs/HEX MAQ20");
        switchNames.put(518, "Gauges");
        switchNames.put(1023, "Main");
        switchNames.put(773, "Filter Changer");
        switchNames.put(776, "Booster Pump");
        switchNames.put(1279, "Main");
        switchNames.put(1026, "CryoTel Ctrl 0");
        switchNames.put(1027, "CryoTel Ctrl 1");
        switchNames.put(1028, "CryoTel Ctrl 2");
        switchNames.put(1030, "REB PS 0");

        // Set label name widths
        nameWidths[0] = 110;
        nameWidths[1] = 70;
        nameWidths[2] = 130;
        nameWidths[3] = 105;
        nameWidths[4] = 105;

        bfrSwitchMap = new HashMap<>();
        bfrSwitchMap.put(1, 11);
        bfrSwitchMap.put(2, 10);
        bfrSwitchMap.put(3, 8);
        bfrSwitchMap.put(4, 7);

        mainSwitchMap = new HashMap<>();
        mainSwitchMap.put(2, 767);
        mainSwitchMap.put(3, 1023);
        mainSwitchMap.put(4, 1279);

        statusLabelWidth = UiUtilities.maxEnumLabelWidth(SwitchState.class);
    }


    /**
     * Creates new form ComCamQuadBoxControlPanel
     *
     * @param agent  This application agent.
     */
    public ComCamQuadBoxControlPanel(String agent) {
        // Created first because SystemStatusPanel and the command methods use it.
        sender = new CommandSender(agent, this);
        uiUtils = new UiUtilities(this);
        initComponents();
        // Runs directly rather than through invokeLater, so the widgets are greyed before the
        // panel is first shown.
        new DisablePanel().run();
    }

    /**
     * Build the panels
     */
    private void initComponents() {
        statusPanel = new SystemStatusPanel(sender);
        for (int dvc = 0; dvc < 5; dvc++) {
            int nSwitch = ComCamQuadBoxSwitches.NUM_SWITCHES[dvc];
            // Each row array has one slot more than the device's switch count. Every name mapped
            // to this box must fit, or the row assignment below throws
            // ArrayIndexOutOfBoundsException.
            switchLabel[dvc] = new JLabel[nSwitch + 1];
            switchStatus[dvc] = new JLabel[nSwitch + 1];
            switchBG[dvc] = new ButtonGroup[nSwitch + 1];
            switchOnRB[dvc] = new JRadioButton[nSwitch + 1];
            switchOffRB[dvc] = new JRadioButton[nSwitch + 1];
        }
        int[] lines = new int[5];
        for (int swId : switchNames.keySet()) {
            // The high bits of the id select the box: 767 >> 8 is 2, 270 >> 8 is 1, and ids below
            // 256 fall in box 0, the BFR.
            int dvc = swId >> 8;
            // Rows are numbered per box in name-table order, counted separately for each box.
            int line = lines[dvc]++;
            switchLines.put(swId, line);
            // Labels
            switchLabel[dvc][line] = UiUtilities.newLabel(switchNames.get(swId) + ": ", 0);
            switchStatus[dvc][line] = UiUtilities.newLabel("X", statusLabelWidth);
            // JRadioButtons
            JRadioButton on;
            // The VAT valve row gets a red label, and its On button is built with an extra true
            // argument, unlike every other row.
            if(swId == 2){
                switchLabel[dvc][line].setForeground(Color.RED);
                // Action names are "N" or "F" followed by the id; handleRadioButton parses them
                // back.
                on = switchOnRB[dvc][line] = uiUtils.newRadioButton("On", "N" + Integer.toString(swId), true);
            }else{
                on = switchOnRB[dvc][line] = uiUtils.newRadioButton("On", "N" + Integer.toString(swId));
            }
            JRadioButton off = switchOffRB[dvc][line] = uiUtils.newRadioButton("Off", "F" + Integer.toString(swId));
            // Grouping makes On and Off exclusive, so selecting one clears the other.
            ButtonGroup bg = switchBG[dvc][line] = new ButtonGroup();
            bg.add(on);
            bg.add(off);
        }

        // Status panel
        GridBagConstraints gbt = new GridBagConstraints();
        topPanel.setLayout(new GridBagLayout());
        gbt.gridx = 0;
        gbt.gridy = 0;
        topPanel.add(statusPanel, gbt);

        // Power panels
        GridBagConstraints gbs = new GridBagConstraints();
        for (int dvc = 0; dvc < 5; dvc++) {
            JPanel panel = switchPanel[dvc] = new JPanel();
            TitledBorder border = new TitledBorder(new LineBorder(Color.BLACK), panelNames[dvc]);
            border.setTitleColor(UiConstants.BLUE);
            panel.setBorder(border);
            panel.setLayout(new GridBagLayout());
            // gbs is shared by all boxes, so the row and top inset are reset at the start of each
            // box.
            gbs.gridy = 0;
            gbs.insets.top = 0;
            // Common part
            gbs.ipady = 5;
            // The VAT valve is id 2, which is box 0, row 4, so only that row gets taller padding.
            int vlvswId = 2;
            int vlvDevc = vlvswId >> 8;
            int vlvLine = switchLines.get(vlvswId);
            for (int line = 0; line < switchLabel[dvc].length; line++) {
                // Null slots are skipped, since the arrays may be larger than the number of named
                // switches.
                if (switchLabel[dvc][line] != null) {
                    // Extra spacing
                    if(dvc == vlvDevc && line == vlvLine){
                        // Taller internal padding for this row only; it is restored after the row
                        // is placed.
                        gbs.ipady = 40;
                    }
                    // Label and status panel
                    gbs.gridx = 0;
                    gbs.insets.left = 4;
                    gbs.insets.right = 0;
                    panel.add(switchLabel[dvc][line], gbs);
                    gbs.gridx++;
                    gbs.insets.left = 0;
                    panel.add(switchStatus[dvc][line], gbs);
                    // JRadioButtons
                    gbs.gridx++;
                    gbs.insets.right = 4;
                    panel.add(switchOffRB[dvc][line], gbs);
                    gbs.gridx++;
                    panel.add(switchOnRB[dvc][line], gbs);
                    gbs.gridy++;
                    // Reset spacing
                    if(dvc == vlvDevc && line == vlvLine){
                        gbs.ipady = 5;
                    }
                    // Tighter spacing for following lines
                    gbs.insets.top = -4;
                }
            }
            // Setting the minimum size to the preferred size stops GridBagLayout from collapsing
            // the box when the window is too small.
            panel.setMinimumSize(panel.getPreferredSize());
        }
        // Final panel
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(6, 6, 6, 6);
        gbc.anchor = GridBagConstraints.NORTH;
        // Status panel at top
        gbc.gridx = 0;
        gbc.gridy = 0;
        // The status strip spans the three columns used by the boxes below.
        gbc.gridwidth = 3;
        add(topPanel, gbc);
        // Switch panels
        gbc.gridy++;
        gbc.gridwidth = 1;
        // The first row holds BFR, 48V Dirty and 24V Clean; 24V Dirty and 5V Clean go on the row
        // beneath.
        add(switchPanel[0], gbc);
        gbc.gridx++;
        add(switchPanel[4], gbc);
        gbc.gridx++;
        add(switchPanel[2], gbc);
        gbc.gridy++;
        gbc.gridx = 0;
        add(switchPanel[3], gbc);
        gbc.gridx++;
        add(switchPanel[1], gbc);
    }

    /**
     * Update the control panel
     *
     * @param rs	State from device.
     */
    public void updateControlPanel(ComCamQuadBoxState rs) {
        // Same as updatePanel: it hands the state to the Swing thread for drawing.
        SwingUtilities.invokeLater(new UpdatePowerStatus(rs));
    }

    /**
     * Enable the panel and request status
     */
    public void initPanel() {
        // The reply arrives in onCommandReply, which draws the state and enables the controls.
        sender.sendCommand(true, null, CMND_GET_STATE, new Object[0]);
    }

    @Override
    public void onCommandReply(Object reply, String path, String command, Object[] args) {
        updatePanel((ComCamQuadBoxState) reply);
    }

    @Override
    public void onCommandReject(String path, String command, Object[] args) {
        // After a switch command is rejected, the full state is fetched again so the buttons
        // return to the reported switch state. A rejected state request is not resent.
        if (!command.equals(CMND_GET_STATE)) {
            sender.sendCommand(true, null, CMND_GET_STATE, new Object[0]);
        }
    }

    /**
     * Copy the state into the panel using the 'Swing thread', so no need at the
     * moment to synchronise
     *
     * @param rs	State to display
     */
    public void updatePanel(ComCamQuadBoxState rs) {
        SwingUtilities.invokeLater(new UpdatePowerStatus(rs));
    }

    /**
     * Disable the panel If the state is known to be invalid
     */
    public void disablePanel() {
        SwingUtilities.invokeLater(new DisablePanel());
    }

    public void handleRadioButton(String name) {
        // For example, "N767" turns switch 767 on; its box is 767 >> 8 = 2 and its row comes from
        // switchLines. "F767" turns it off.
        boolean on = name.charAt(0) == 'N';
        int swId = Integer.valueOf(name.substring(1));
        int dvc = swId >> 8;
        int line = switchLines.get(swId);
        // An enabled On button means a state has been drawn, so the command is sent.
        // switchIdToName supplies the name passed to the agent.
        if (switchOnRB[dvc][line].isEnabled()) {
            sender.sendCommand(null,
                    "setNamedSwitchOn", ComCamQuadBoxSwitches.switchIdToName.get(swId), on);
        } else {
            // Otherwise, no command is sent and only that row's On button is enabled.
            switchOnRB[dvc][line].setEnabled(true);
        }
    }

    class UpdatePowerStatus implements Runnable {

        private final ComCamQuadBoxState qs;

        UpdatePowerStatus(ComCamQuadBoxState qs) {
            this.qs = qs;
        }

        @Override
        public void run() {
            statusPanel.updatePanel(qs.getTickMillis());
            for (int swId : switchNames.keySet()) {
                int devc = swId >> 8;
                int line = switchLines.get(swId);
                SwitchState st = qs.getSwitchState(swId);
                // A switch missing from the state is shown as OFFLINE.
                st = st == null ? SwitchState.OFFLINE : st;
                JLabel label = switchStatus[devc][line];
                label.setText(st.toString());
                // ON is shown in green, OFF in black and any other state in blue.
                label.setForeground(st == SwitchState.ON ? UiConstants.GREEN
                        : st == SwitchState.OFF ? Color.BLACK : UiConstants.BLUE);
                // OFFLINE leaves the radio selection unchanged, since neither button matches it.
                if (st != SwitchState.OFFLINE) {
                    JRadioButton selButton = st == SwitchState.ON ? switchOnRB[devc][line] : switchOffRB[devc][line];
                    selButton.setSelected(true);
                }
                // Every update enables all rows, which undoes DisablePanel.
                switchStatus[devc][line].setEnabled(true);
                switchOffRB[devc][line].setEnabled(true);
                switchOnRB[devc][line].setEnabled(true);
            }
            // Mark panels according to main switch state
            for (int devc : bfrSwitchMap.keySet()) {
                // For each PDU box, its BFR feed and its Main switch decide the title suffix and
                // colour.
                SwitchState bfrSwSt = qs.getSwitchState(bfrSwitchMap.get(devc));
                Integer mainSwId = mainSwitchMap.get(devc);
                SwitchState mainSwSt = mainSwId == null ? SwitchState.ON : qs.getSwitchState(mainSwId);
                // BFR off takes precedence over Main off, and a missing BFR state counts as not
                // on. For example, in box 2, switch 10 ON with 767 OFF gives "24V Clean PDU (Main
                // off)" in purple.
                String suffix = bfrSwSt != SwitchState.ON ? " (BFR off)"
                        : (mainSwSt != SwitchState.ON ? " (Main off)" : "");
                Color color = bfrSwSt != SwitchState.ON ? UiConstants.RED
                        : (mainSwSt != SwitchState.ON ? UiConstants.PURPLE : UiConstants.BLUE);
                JPanel panel = switchPanel[devc];
                TitledBorder border = (TitledBorder) panel.getBorder();
                border.setTitle(panelNames[devc] + suffix);
                border.setTitleColor(color);
            }
            // Repaints so that the changed titles and labels are redrawn.
            repaint();
        }
    }

    class DisablePanel implements Runnable {

        @Override
        public void run() {
            // Greys out the status strip and every switch row until the next state arrives.
            statusPanel.disablePanel();
            for (int swId : switchNames.keySet()) {
                int dvc = swId >> 8;
                int line = switchLines.get(swId);
                switchStatus[dvc][line].setEnabled(false);
                switchOffRB[dvc][line].setEnabled(false);
                switchOnRB[dvc][line].setEnabled(false);
            }
            repaint();
        }
    }
}
