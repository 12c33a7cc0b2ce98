/*
 * Shows and drives the on/off switches of seven power devices through a Swing panel that talks to
 * a remote agent via a CommandSender. Each switch ID carries its device index in the bits above
 * the low byte, and that index selects the bordered sub-panel and the row arrays that hold the
 * switch's widgets. initPanel asks for the full state, and every reply is turned into a
 * QuadBoxState and applied on the event thread by UpdatePowerStatus. Clicking a radio button sends
 * setSwitchOn, and a rejected command triggers a fresh state request so the widgets resync. Until
 * a state arrives, DisablePanel keeps every switch control grayed out.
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
import javax.swing.border.TitledBorder;

import org.galvirio.ccs.subsystem.common.ui.SystemStatusPanel;
import org.galvirio.ccs.subsystem.common.ui.UiConstants;
import org.galvirio.ccs.subsystem.common.ui.UiUtilities;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;
import org.galvirio.ccs.subsystem.power.constants.QuadBoxSwitches;
import org.galvirio.ccs.subsystem.power.constants.SwitchState;
import org.galvirio.ccs.subsystem.power.data.QuadBoxState;

/**
 * Panel for controlling quad power units (contained in boxes).
 */
public class QuadBoxControlPanel extends JPanel
        implements UiUtilities.ActionHandler, CommandSender.ReplyHandler {
    private static final String CMND_GET_STATE = "getFullState";
    /**
     * Indexed by device number, the value of swId >> 8, so each entry titles the sub-panel holding
     * that device's switches.
     */
    private static final String[] panelNames = new String[7];

    static {
        panelNames[0] = "BFR";
        panelNames[1] = "5V Clean PDU";
        panelNames[2] = "24V Clean PDU";
        panelNames[3] = "24V Dirty PDU";
        panelNames[4] = "48V Dirty PDU";
        panelNames[5] = "REB Bulk PS";
        panelNames[6] = "HCU/PLC Control";
    }

    private static final Map<Integer, String> switchNames;

    static {
        // Insertion order matters: it fixes the row order of switches inside each device panel,
        // because rows are numbered as keys are visited. IDs ending in FF are that device's main
        // switch, for example 0x2FF is device 2's "Main".
        switchNames = new LinkedHashMap<>();
        switchNames.put(0x0B, "5V Clean PDU");
        switchNames.put(0x0A, "24V Clean PDU");
        switchNames.put(0x03, "24V Dirty PDU");
        switchNames.put(0x02, "48V Dirty Power");
        switchNames.put(0x05, "REB PS 0-2");
        switchNames.put(0x06, "REB PS 3-5");
        switchNames.put(0x07, "REB PS 6-8");
        switchNames.put(0x08, "REB PS 9-12");
        switchNames.put(0x04, "Trim Heaters");
        switchNames.put(0x09, "REB PS spare");
        switchNames.put(0x108, "OTM 0-A");
        switchNames.put(0x109, "OTM 0-B");
        switchNames.put(0x10A, "OTM 1-A");
        switchNames.put(0x10B, "OTM 1-B");
        switchNames.put(0x10C, "OTM 2-A");
        switchNames.put(0x10D, "OTM 2-B");
        switchNames.put(0x10E, "OTM 3-A");
        switchNames.put(0x10F, "OTM 3-B");
        switchNames.put(0x110, "OTM 4-A");
        switchNames.put(0x111, "OTM 4-B");
        switchNames.put(0x112, "OTM 5-A");
        switchNames.put(0x113, "OTM 5-B");
        switchNames.put(0x2FF, "Main");
        switchNames.put(0x208, "Cryo MAQ20");
        switchNames.put(0x203, "Body MAQ20");
        switchNames.put(0x209, "Gauges");
        switchNames.put(0x200, "Ion pumps");
        switchNames.put(0x20A, "Int valves");
        switchNames.put(0x206, "FES carousel");
        switchNames.put(0x202, "FES changer");
        switchNames.put(0x207, "FES loader");
        switchNames.put(0x204, "Shtr PLC 1");
        switchNames.put(0x205, "Shtr PLC 2");
        switchNames.put(0x3FF, "Main");
        switchNames.put(0x302, "Cryo turbo");
        switchNames.put(0x303, "Hex turbo");
        switchNames.put(0x304, "FES clamps");
        switchNames.put(0x305, "FES brakes");
        switchNames.put(0x300, "FES changer");
        switchNames.put(0x301, "FES loader");
        switchNames.put(0x306, "Shtr brakes");
        switchNames.put(0x4FF, "Main");
        switchNames.put(0x404, "MPC fan");
        switchNames.put(0x400, "FES carousel");
        switchNames.put(0x405, "FES heater");
        switchNames.put(0x402, "Shtr Motor 1");
        switchNames.put(0x403, "Shtr Motor 2");
        switchNames.put(0x500, "REB PS 0-2");
        switchNames.put(0x501, "REB PS 3-5");
        switchNames.put(0x502, "REB PS 6-8");
        switchNames.put(0x503, "REB PS 9-12");
        switchNames.put(0x504, "REB PS Spare");
        switchNames.put(0x600, "REB PS HCU");
        switchNames.put(0x601, "Cryostat HCU");
        switchNames.put(0x602, "FES HCU");
        switchNames.put(0x603, "Shutter HCU");
        switchNames.put(0x604, "FES PLC");
    }

    /**
     * Map from box device IDs to BFR switch IDs.
     */
    private static final Map<Integer, Integer> bfrSwitchMap;

    static {
        // Devices 1 to 4 each hang off one BFR switch on device 0, for example device 2 off 0x0A.
        // Only these four devices get their titles annotated with upstream state.
        bfrSwitchMap = new HashMap<>();
        bfrSwitchMap.put(0x1, 0x0B);
        bfrSwitchMap.put(0x2, 0x0A);
        bfrSwitchMap.put(0x3, 0x03);
        bfrSwitchMap.put(0x4, 0x02);
    }

    /**
     * Map from box device IDs to main switch IDs.
     */
    private static final Map<Integer, Integer> mainSwitchMap;

    static {
        // Device 1 has no entry, so the title logic treats its main switch as always on.
        mainSwitchMap = new HashMap<>();
        mainSwitchMap.put(0x2, 0x2FF);
        mainSwitchMap.put(0x3, 0x3FF);
        mainSwitchMap.put(0x4, 0x4FF);
    }

    /**
     * Width for status labels.
     */
    private static final int STATUS_LABEL_WIDTH
            = UiUtilities.maxEnumLabelWidth(SwitchState.class);
    /**
     * Map from switch states to display colors.
     */
    private static final Map<SwitchState, Color> swStateColors;

    static {
        swStateColors = new HashMap<>();
        swStateColors.put(SwitchState.ON, UiConstants.GREEN);
        swStateColors.put(SwitchState.OFF, Color.BLACK);
        swStateColors.put(SwitchState.OFFLINE, UiConstants.BLUE);
        swStateColors.put(SwitchState.ALERT, UiConstants.RED);
    }

    private final CommandSender sender;
    private final UiUtilities uiUtils;
    private SystemStatusPanel statusPanel;
    // constant elements
    private final JPanel topPanel = new JPanel();
    private final JPanel[] switchPanel = new JPanel[7];
    private final JLabel[][] switchLabel = new JLabel[7][];
    private final JLabel[][] switchStatus = new JLabel[7][];
    private final ButtonGroup[][] switchBG = new ButtonGroup[7][];
    private final JRadioButton[][] switchOffRB = new JRadioButton[7][];
    private final JRadioButton[][] switchOnRB = new JRadioButton[7][];
    /**
     * Maps each switch ID to its row within its device's arrays, filled once while the widgets are
     * built and read on every update or disable.
     */
    private final Map<Integer, Integer> switchLines = new HashMap<>();

    private static final long serialVersionUID = 1L;

    public QuadBoxControlPanel(String agent) {
        sender = new CommandSender(agent, this);
        uiUtils = new UiUtilities(this);
        initComponents();
        // Called directly rather than queued, so the panel is already grayed out before it is
        // first shown.
        new DisablePanel().run();
    }

    public void initPanel() {
        sender.sendCommand(true, null, CMND_GET_STATE);
    }

    @Override
    public void onCommandReply(Object obj, String id, String cmnd, Object[] cmndArgs) {
        // Every reply, whatever command it answers, is cast to QuadBoxState and redrawn, so the
        // agent must send a full state back.
        updatePanel((QuadBoxState) obj);
    }

    @Override
    public void onCommandReject(String id, String cmnd, Object[] cmndArgs) {
        // A rejected switch command can leave the radio buttons showing a choice that never took
        // effect, so a full state is requested to restore them. A rejected state request is not
        // retried, which avoids a loop.
        if (!cmnd.equals(CMND_GET_STATE)) {
            // request a status update
            sender.sendCommand(true, null, CMND_GET_STATE);
        }
    }

    /**
     * Update this panel with the given state.
     *
     * @param rs the power unit state
     */
    public void updatePanel(QuadBoxState rs) {
        // Queued on the Swing event thread because replies can arrive on other threads.
        SwingUtilities.invokeLater(new UpdatePowerStatus(rs));
    }

    /**
     * Disables/grays-out this panel.
     */
    public void disablePanel() {
        SwingUtilities.invokeLater(new DisablePanel());
    }

    /**
     * Build panel components.
     */
    private void initComponents() {
        statusPanel = new SystemStatusPanel(sender, "MonitorControl", true);
        // allocate arrays
        int nSwitch;
        // One spare slot per device beyond NUM_SWITCHES, and slots no switch uses stay null and
        // are skipped during layout.
        for (int dvc = 0; dvc < 7; dvc++) {
            nSwitch = QuadBoxSwitches.NUM_SWITCHES[dvc];
            switchLabel[dvc] = new JLabel[nSwitch + 1];
            switchStatus[dvc] = new JLabel[nSwitch + 1];
            switchBG[dvc] = new ButtonGroup[nSwitch + 1];
            switchOnRB[dvc] = new JRadioButton[nSwitch + 1];
            switchOffRB[dvc] = new JRadioButton[nSwitch + 1];
        }
        // construct switch components
        int dvc;
        int line;
        final int[] lines = new int[7];
        for (int swId : switchNames.keySet()) {
            // The device index is the switch ID shifted right by eight, for example 0x10A gives
            // device 1 and 0x0B gives device 0. The index must be below 7 to fit the arrays.
            dvc = (swId >> 8);
            // Rows are handed out per device in map order, so 0x108 becomes row 0 of device 1 and
            // 0x109 row 1.
            line = lines[dvc]++;
            switchLines.put(swId, line);
            switchLabel[dvc][line] = UiUtilities.newLabel(switchNames.get(swId) + ": ", 0);
            switchStatus[dvc][line] = UiUtilities.newLabel("X", STATUS_LABEL_WIDTH);
            // The action name is "N" or "F" plus the decimal switch ID, for example 0x10A becomes
            // "N266". handleRadioButton parses this format back.
            JRadioButton on = switchOnRB[dvc][line] = uiUtils.newRadioButton("On", "N" + Integer.toString(swId));
            JRadioButton off = switchOffRB[dvc][line] = uiUtils.newRadioButton("Off", "F" + Integer.toString(swId));
            // Grouping the pair makes selecting On clear Off and the reverse.
            ButtonGroup bg = switchBG[dvc][line] = new ButtonGroup();
            bg.add(on);
            bg.add(off);
        }

        GridBagConstraints gbt = new GridBagConstraints();

        topPanel.setLayout(new GridBagLayout());
        // status panel at top
        gbt.gridx = gbt.gridy = 0;
        topPanel.add(statusPanel, gbt);

        // layout device panels
        GridBagConstraints gbs = new GridBagConstraints();
        gbs.anchor = GridBagConstraints.WEST;
        gbs.insets = new Insets(0, 0, 4, 4);
        JPanel panel;
        for (dvc = 0; dvc < 7; dvc++) {
            panel = (switchPanel[dvc] = UiUtilities.newBorderedPanel(panelNames[dvc]));
            gbs.gridy = 0;
            // Only the first row gets top padding. It is reset to 0 after each row so rows stack
            // tightly.
            gbs.insets.top = 4;
            for (line = 0; line < switchLabel[dvc].length; line++) {
                if (switchLabel[dvc][line] != null) {
                    gbs.gridx = 0;
                    gbs.insets.left = 4;
                    panel.add(switchLabel[dvc][line], gbs);
                    gbs.gridx++;
                    panel.add(switchStatus[dvc][line], gbs);
                    gbs.gridx++;
                    panel.add(switchOffRB[dvc][line], gbs);
                    gbs.gridx++;
                    // The On button gets no left inset so it sits directly beside Off.
                    gbs.insets.left = 0;
                    panel.add(switchOnRB[dvc][line], gbs);
                    gbs.gridy++;
                    gbs.insets.top = 0;
                }
            }
            // Keeps GridBagLayout from shrinking the device panel below its natural size when
            // space is tight.
            panel.setMinimumSize(panel.getPreferredSize());
        }

        // layout constant content
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(6, 6, 6, 6);
        gbc.anchor = GridBagConstraints.NORTH;

        // first column - BFR plus REB PS and HCU/PLC
        gbc.gridx = gbc.gridy = 0;
        JPanel leftColumn = new JPanel();
        leftColumn.setLayout(new GridBagLayout());
        leftColumn.add(switchPanel[0], gbc);
        gbc.gridy++;
        leftColumn.add(switchPanel[5], gbc);
        gbc.gridy++;
        leftColumn.add(switchPanel[6], gbc);
        // second column - 5V clean PDU and 48V dirty PDU
        gbc.gridx = gbc.gridy = 0;
        JPanel centerColumn = new JPanel();
        centerColumn.setLayout(new GridBagLayout());
        centerColumn.add(switchPanel[1], gbc);
        gbc.gridy++;
        centerColumn.add(switchPanel[4], gbc);
        // third column - 24V clean PDU and 24V dirty PDU
        gbc.gridx = gbc.gridy = 0;
        JPanel rightColumn = new JPanel();
        rightColumn.setLayout(new GridBagLayout());
        rightColumn.add(switchPanel[2], gbc);
        gbc.gridy++;
        rightColumn.add(switchPanel[3], gbc);
        // overall layout configuration
        setLayout(new GridBagLayout());
        // Only the top inset of 6 is kept for the outer layout. The status panel spans all three
        // columns above them.
        gbc.insets.left = gbc.insets.right = gbc.insets.bottom = 0;
        gbc.gridx = gbc.gridy = 0;
        gbc.gridwidth = 3;
        add(topPanel, gbc);
        gbc.gridy++;
        gbc.gridwidth = 1;
        add(leftColumn, gbc);
        gbc.gridx++;
        add(centerColumn, gbc);
        gbc.gridx++;
        add(rightColumn, gbc);
    }

    @Override
    public void handleRadioButton(String name) {
        // Reverses the name built in initComponents: "N266" means switch 0x10A with on true, and
        // "F266" the same switch with on false.
        boolean on = (name.charAt(0) == 'N');
        int swId = Integer.valueOf(name.substring(1));
        // The switch is named by its QuadBoxSwitches name rather than its numeric ID. The widget
        // is not updated here; it changes only when a later state reply arrives.
        sender.sendCommand(null, "setSwitchOn",
                QuadBoxSwitches.getSwitchName(swId), on);
    }

    /**
     * Sets power and HCU widget states.
     */
    class UpdatePowerStatus implements Runnable {

        private final QuadBoxState qs;

        UpdatePowerStatus(QuadBoxState qs) {
            this.qs = qs;
        }

        @Override
        public void run() {
            // Runs on the event thread, so widgets are changed without further synchronization.
            statusPanel.updatePanel(qs.getTickMillis());
            // set enable device states
            for (int swId : switchNames.keySet()) {
                int devc = (swId >> 8);
                int line = switchLines.get(swId);
                SwitchState st = qs.getSwitchState(swId);
                // update label for switch state
                JLabel label = switchStatus[devc][line];
                label.setText(st.toString());
                // Any state missing from the color map, or a null state, falls back to black.
                label.setForeground(swStateColors.getOrDefault(st, Color.BLACK));
                // For states other than ON and OFF, such as OFFLINE or ALERT, the previous radio
                // selection is left as it was.
                if (st == SwitchState.ON || st == SwitchState.OFF) {
                    // select correct state radio buttons
                    JRadioButton selButton = (st == SwitchState.ON)
                            ? switchOnRB[devc][line] : switchOffRB[devc][line];
                    selButton.setSelected(true);
                }
                // enable status and commands
                switchStatus[devc][line].setEnabled(true);
                switchOffRB[devc][line].setEnabled(true);
                switchOnRB[devc][line].setEnabled(true);
            }
            // set titles with BFR and main states
            for (int devc : bfrSwitchMap.keySet()) {
                SwitchState bfrSwSt = qs.getSwitchState(bfrSwitchMap.get(devc));
                Integer mainSwId = mainSwitchMap.get(devc);
                // A missing main switch counts as ON, so only the BFR state can flag device 1.
                SwitchState mainSwSt = (mainSwId == null)
                        ? SwitchState.ON : qs.getSwitchState(mainSwId);
                // BFR takes priority over main. For example, if device 3's BFR switch 0x03 is ON
                // but its main 0x3FF is not, the title becomes "24V Dirty PDU (Main off)" in
                // purple. If both are ON the plain title appears in blue, and any BFR state other
                // than ON gives " (BFR off)" in red.
                String suffix = (bfrSwSt != SwitchState.ON) ? " (BFR off)"
                        : (mainSwSt != SwitchState.ON) ? " (Main off)" : "";
                Color color = (bfrSwSt != SwitchState.ON) ? UiConstants.RED
                        : (mainSwSt != SwitchState.ON) ? UiConstants.PURPLE : UiConstants.BLUE;
                JPanel panel = switchPanel[devc];
                // The cast needs newBorderedPanel to have given the panel a TitledBorder.
                TitledBorder border = (TitledBorder) panel.getBorder();
                border.setTitle(panelNames[devc] + suffix);
                border.setTitleColor(color);
            }
            // Border title changes do not repaint by themselves, so the whole panel is repainted.
            repaint();
        }
    }

    /**
     * Grays out the status panel and all switch components.
     */
    class DisablePanel implements Runnable {

        @Override
        public void run() {
            // Labels stay visible but are grayed. Their last text is kept until the next update.
            statusPanel.disablePanel();
            for (int swId : switchNames.keySet()) {
                int dvc = (swId >> 8);
                int line = switchLines.get(swId);
                switchStatus[dvc][line].setEnabled(false);
                switchOffRB[dvc][line].setEnabled(false);
                switchOnRB[dvc][line].setEnabled(false);
            }
            repaint();
        }
    }

}
