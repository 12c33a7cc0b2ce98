/*
 * Swing panel that shows and controls the vacuum subsystem. initPanel asks the subsystem for its
 * state; each reply, or any call to updatePanel, caches the VacSysState under vacStateLock, queues
 * an UpdateVacState redraw on the event thread and passes the state to the turbo and pump cart
 * panel. Button and radio-button presses come back through handleButton and handleRadioButton,
 * which either send switch and latch commands through the shared CommandSender or open the pump
 * cart dialog. Controls start greyed by DisablePanel and are re-enabled by the next redraw, and
 * periodicPanelUpdate flashes the switch area while switch 7 reports an error.
 */
package org.galvirio.ccs.subsystem.vacuum.ui;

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
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.subsystem.common.ui.SystemStatusPanel;
import org.galvirio.ccs.subsystem.common.ui.UiConstants;
import org.galvirio.ccs.subsystem.common.ui.UiUtilities;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;
import org.galvirio.ccs.subsystem.vacuum.constants.ConditionState;
import org.galvirio.ccs.subsystem.vacuum.constants.CryoVacuumState;
import org.galvirio.ccs.subsystem.vacuum.constants.DeviceState;
import org.galvirio.ccs.subsystem.vacuum.constants.HxVacuumState;
import org.galvirio.ccs.subsystem.vacuum.constants.LatchState;
import org.galvirio.ccs.subsystem.vacuum.constants.PLCState;
import org.galvirio.ccs.subsystem.vacuum.constants.SwitchEnable;
import org.galvirio.ccs.subsystem.vacuum.constants.SwitchState;
import org.galvirio.ccs.subsystem.vacuum.constants.Switches;
import org.galvirio.ccs.subsystem.vacuum.data.VacSysState;

/**
 * The integer keys used throughout are indices shared by the per-widget arrays below and by the
 * VacSysState getters, so each map entry ties one row of widgets to one slot of the state.
 */
@SuppressWarnings("ucd")
public class VacControlPanel
    extends JPanel
    implements UiUtilities.ActionHandler, CommandSender.ReplyHandler {

    /**
     * Sent by initPanel to fetch the full state; onCommandReject ignores rejections of this
     * command because there is nothing cached to restore.
     */
    private static final String CMND_GET_STATE = "getVacuumState";
    /**
     * Switch type codes stored in switchTypes; they choose "Off"/"On" or "Shut"/"Open" labels and
     * how the status text is written.
     */
    private static final int SWTP_PUMP = 0;
    private static final int SWTP_VALVE = 1;
    private static final String DSAB_TEXT = "DSAB";
    /**
     * Switch index to display name; only indices listed here get widgets. A LinkedHashMap keeps
     * insertion order, which is the on-screen order, so with 20 entries the first 10 (the cryo
     * entries and the instrument foreline valve) fill the left column.
     */
    private static final Map<Integer, String> switchMap;

    static {
        Map<Integer, String> m = new LinkedHashMap<>();
        m.put(0, "Cryo Turbo Pump");
        m.put(7, "Cryo Gate Valve"); 
        m.put(24,"Cryo Foreline Valve"); 
        m.put(1, "Cryo Ion Pump 1");
        m.put(2, "Cryo Ion Pump 2");
        m.put(3, "Cryo Ion Pump 3");
        m.put(4, "Cryo Ion Pump 4");
        m.put(5, "Cryo Ion Pump 5");
        m.put(6, "Cryo Ion Pump 6");
        m.put(23,"Inst Foreline Valve"); 
        m.put(9, "HX Turbo Pump");
        m.put(12,"HX Gate Valve"); 
        m.put(25,"HX Foreline Valve"); 
        m.put(10,"HX Ion Pump 1");
        m.put(11,"HX Ion Pump 2");
        m.put(14,"FTPP O-ring Valve");
        m.put(16,"L3H O-ring Valve");
        m.put(15,"FTH O-ring Valve");
        m.put(17,"L3LF O-ring Valve");
        m.put(18,"Inst Scroll Pump");
        switchMap = m;
    }
    private static final boolean DO_FLASH_TEST = false;
    /**
     * Minimum milliseconds between two background toggles while the switch panel flashes.
     */
    private static final long MIN_FLASH_TIME = 2000L;

    /**
     * Open pump cart dialog, or null when none is shown; handleButton uses it to toggle the
     * dialog.
     */
    private JDialog dialog = null;
    /**
     * Switch type per switch index; indices never assigned keep Java's default 0, which equals
     * SWTP_PUMP.
     */
    private static final int[] switchTypes;

    static {
        switchTypes = new int[Switches.NUM_SWITCHES];
        switchTypes[0] = SWTP_PUMP;
        switchTypes[26] = SWTP_VALVE;
        switchTypes[1] = SWTP_PUMP;
        switchTypes[2] = SWTP_PUMP;
        switchTypes[3] = SWTP_PUMP;
        switchTypes[4] = SWTP_PUMP;
        switchTypes[5] = SWTP_PUMP;
        switchTypes[6] = SWTP_PUMP;
        switchTypes[7] = SWTP_VALVE;
        switchTypes[24] = SWTP_VALVE;
        switchTypes[9] = SWTP_PUMP;
        switchTypes[27] = SWTP_VALVE;
        switchTypes[10] = SWTP_PUMP;
        switchTypes[11] = SWTP_PUMP;
        switchTypes[12] = SWTP_VALVE;
        switchTypes[25] = SWTP_VALVE;
        switchTypes[14] = SWTP_VALVE;
        switchTypes[15] = SWTP_VALVE;
        switchTypes[16] = SWTP_VALVE;
        switchTypes[17] = SWTP_VALVE;
        switchTypes[18] = SWTP_PUMP;
        switchTypes[23] = SWTP_VALVE;
    }

    /**
     * Latch index to label, in display order: with 8 entries the first 4 (cryo) fill the left
     * column and the HX latches the right.
     */
    private static final Map<Integer, String> latchMap;

    static {
        Map<Integer, String> m = new LinkedHashMap<>();
        m.put(0, "Cryo Vacuum Bad");
        m.put(2, "Cryo Gate Can't Open");
        m.put(1, "Cryo Gate Forced Shut");
        m.put(3, "Cryo Turbo Pump Bad");
        m.put(4, "HX Vacuum Bad");
        m.put(6, "HX Gate Can't Open");
        m.put(5, "HX Gate Forced Shut");
        m.put(7, "HX Turbo Pump Bad");
        latchMap = m;
    }

    /**
     * Condition index to label, in display order: 10 entries give 5 rows, cryo on the left and HX
     * on the right.
     */
    private static final Map<Integer, String> conditionMap;

    static {
        Map<Integer, String> m = new LinkedHashMap<>();
        m.put(0, "Cryo Foreline OK");
        m.put(2, "Cryo Turbo Vac < 10");
        m.put(3, "Cryo Gate Delta OK");
        m.put(1, "Cryo Turbo Stopped");
        m.put(4, "Cryo Vacuum < 0.01");
        m.put(5, "HX Foreline OK");
        m.put(7, "HX Turbo Vac < 10");
        m.put(8, "HX Gate Delta OK");
        m.put(6, "HX Turbo Stopped");
        m.put(9, "HX Vacuum < 0.01");
        conditionMap = m;
    }
    /**
     * Colour for a switch status when it is drawn from its SwitchState, used when the device state
     * is null or the switch is offline.
     */
    private static final Map<SwitchState, Color> switchStateColors;

    static {
        Map<SwitchState, Color> cm = new HashMap<>();
        cm.put(SwitchState.OFF, Color.BLACK);
        cm.put(SwitchState.ON, UiConstants.GREEN);
        cm.put(SwitchState.OFFLINE, UiConstants.BLUE);
        switchStateColors = cm;
    }

    /**
     * Colour for a switch status drawn from its DeviceState, the normal case when the switch is
     * online.
     */
    private static final Map<DeviceState, Color> deviceStateColors;

    static {
        Map<DeviceState, Color> cm = new HashMap<>();
        cm.put(DeviceState.AUTOTUN, Color.BLACK);
        cm.put(DeviceState.BRAKING, UiConstants.YELLOW);
        cm.put(DeviceState.FAILED, UiConstants.RED);
        cm.put(DeviceState.NORMAL, UiConstants.GREEN);
        cm.put(DeviceState.STARTNG, UiConstants.YELLOW);
        cm.put(DeviceState.STOPPED, Color.BLACK);
        cm.put(DeviceState.WAITING, UiConstants.YELLOW);
        cm.put(DeviceState.OPEN, UiConstants.GREEN);
        cm.put(DeviceState.SHUT, Color.BLACK);
        cm.put(DeviceState.TRANSIT, UiConstants.YELLOW);
        cm.put(DeviceState.ERROR, UiConstants.RED);
        cm.put(DeviceState.OFFLINE, UiConstants.BLUE);
        cm.put(DeviceState.NOPWR, UiConstants.BLUE);
        deviceStateColors = cm;
    }
    /**
     * Widths computed from the enum classes by UiUtilities.maxEnumLabelWidth and passed to
     * newLabel for each value label.
     */
    private static final int PLC_STATE_WIDTH = UiUtilities.maxEnumLabelWidth(PLCState.class);
    private static final int CRYO_STATE_WIDTH = UiUtilities.maxEnumLabelWidth(CryoVacuumState.class);
    private static final int HX_STATE_WIDTH = UiUtilities.maxEnumLabelWidth(HxVacuumState.class);
    /**
     * A switch status label can show either a SwitchState or a DeviceState name, so it takes the
     * larger of the two widths.
     */
    private static final int SWITCH_STATE_WIDTH =
        Math.max(UiUtilities.maxEnumLabelWidth(SwitchState.class),
            UiUtilities.maxEnumLabelWidth(DeviceState.class));
    private static final int LATCH_STATE_WIDTH = UiUtilities.maxEnumLabelWidth(LatchState.class);
    private static final int COND_STATUS_WIDTH = UiUtilities.maxEnumLabelWidth(ConditionState.class);
    private final CommandSender sender;
    private final UiUtilities uiUtils;

    private SystemStatusPanel sysStatPanel;
    private final JPanel headPanel = new JPanel();
    private JLabel plcStateValue;
    private JLabel cryoStateValue;
    private JLabel hxStateValue;
    /**
     * Background captured when the switch panel is built; periodicPanelUpdate restores it and
     * compares against it by reference to tell which flash phase is showing.
     */
    private Color switchPanelNominalColor;
    /**
     * Time of the last flash toggle; starting at 0 makes the first error check toggle at once,
     * since the current time minus 0 exceeds MIN_FLASH_TIME.
     */
    private long lastFlashUpdateT = 0;

    private JPanel switchPanel;
    /**
     * Sized to every switch index, but only indices in switchMap are filled; the rest stay null
     * and every loop goes through switchMap keys.
     */
    private final JLabel[] switchLabel = new JLabel[Switches.NUM_SWITCHES];
    private final JLabel[] switchStatus = new JLabel[Switches.NUM_SWITCHES];
    private final JLabel[] switchEnable = new JLabel[Switches.NUM_SWITCHES];
    private final ButtonGroup[] switchBG = new ButtonGroup[Switches.NUM_SWITCHES];
    private final JRadioButton[] switchOffRB = new JRadioButton[Switches.NUM_SWITCHES];
    private final JRadioButton[] switchOnRB = new JRadioButton[Switches.NUM_SWITCHES];
    private final TurboAndPumpCartControlPanel tpcPanel;
    private JButton tpcPanelButton;
    private JPanel latchPanel;
    private final JLabel[] latchLabel = new JLabel[VacSysState.NUM_LATCHES];
    private final JLabel[] latchStatus = new JLabel[VacSysState.NUM_LATCHES];
    private final JButton[] latchResetBtn = new JButton[VacSysState.NUM_LATCHES];
    private JPanel conditionPanel;
    private final JLabel[] conditionLabel = new JLabel[VacSysState.NUM_CONDITIONS];
    private final JLabel[] conditionStatus = new JLabel[VacSysState.NUM_CONDITIONS];
    /**
     * Latest state, written only inside vacStateLock and read without it by the press handlers,
     * onCommandReject and periodicPanelUpdate; it stays null until the first update arrives.
     */
    private volatile VacSysState vacState;
    private final Object vacStateLock = new Object();
    private JPanel flPumpsPanel;
    private static final long serialVersionUID = 1L;

    /**
     * sender must exist before initComponents because the status panel is built with it, and
     * uiUtils must exist before any button is made. DisablePanel runs directly on the constructing
     * thread, so every value starts greyed until the first state arrives.
     */
    public VacControlPanel(String subsys) {
        uiUtils = new UiUtilities(this);
        sender = new CommandSender(subsys, this);
        initComponents();
        tpcPanel = new TurboAndPumpCartControlPanel(sender);
        new DisablePanel().run();
    }

    /**
     * The reply is delivered to onCommandReply, which fills the panel.
     */
    public void initPanel() {
        sender.sendCommand(true, null, CMND_GET_STATE);
    }

    @Override
    public void onCommandReply(Object reply, String path, String command, Object[] args) {
        updatePanel((VacSysState) reply);
        tpcPanel.updatePanel((VacSysState) reply);
    }

    /**
     * A rejected switch or latch command leaves its controls disabled by the press handler;
     * redrawing from the cached state re-enables them and puts the radio selection back to the
     * last reported switch state.
     */
    @Override
    public void onCommandReject(String path, String command, Object[] args) {
        if (!command.equals(CMND_GET_STATE) && vacState != null) {
            updatePanel(vacState);
        }
    }

    /**
     * The runnable holds vss itself, so the event thread draws this snapshot even if vacState is
     * replaced before it runs; all Swing changes go through invokeLater, so this may be called
     * from any thread.
     */
    public void updatePanel(VacSysState vss) {
        synchronized (vacStateLock) {
            vacState = vss;
            SwingUtilities.invokeLater(new UpdateVacState(vss));
            tpcPanel.updatePanel(vss);
        }
    }

    /**
     * The local widgets are greyed on the event thread, while the pump cart panel is told
     * directly.
     */
    public void disablePanel() {
        SwingUtilities.invokeLater(new DisablePanel());
        tpcPanel.disablePanel();
    }

    /**
     * Builds all widgets first, then lays out the header, the switch, latch and condition panels,
     * and the foreline panel, and finally places them on this panel's grid.
     */
    private void initComponents() {
        sysStatPanel = new SystemStatusPanel(sender, "MonitorControl", true);
        plcStateValue = UiUtilities.newLabel("X", PLC_STATE_WIDTH);
        cryoStateValue = UiUtilities.newLabel("X", CRYO_STATE_WIDTH);
        hxStateValue = UiUtilities.newLabel("X", HX_STATE_WIDTH);
        tpcPanelButton = uiUtils.newButton("Turbo and Pump Cart Panel", "tpcPanel", true);
        // Radio buttons are named "S" or "O" plus the switch index, for example "S24" and "O24",
        // which handleRadioButton parses back into a type and an index.
        for (int sw : switchMap.keySet()) {
            // Skips any negative key, which could not index the widget arrays.
            if (sw < 0) continue;
            switchLabel[sw] = UiUtilities.newLabel(switchMap.get(sw) + ":", 0);
            switchStatus[sw] = UiUtilities.newLabel("X", SWITCH_STATE_WIDTH);
            // Each switch starts marked disabled in red; UpdateVacState clears the text once the
            // switch is reported enabled.
            switchEnable[sw] = UiUtilities.newLabel(DSAB_TEXT, 0);
            switchEnable[sw].setForeground(UiConstants.RED);
            int swType = switchTypes[sw];
            if (swType == SWTP_PUMP) {
                switchOffRB[sw] = uiUtils.newRadioButton(
                        swType == SWTP_PUMP ? "Off" : "Shut", "S" + sw, true);
            } else {
                switchOffRB[sw] = uiUtils.newRadioButton(
                        swType == SWTP_PUMP ? "Off" : "Shut", "S" + sw);
            }
            switchOnRB[sw] = uiUtils.newRadioButton(
                    swType == SWTP_PUMP ? "On" : "Open", "O" + sw, true);
            // Grouping the pair keeps at most one of Off and On selected.
            ButtonGroup bg = switchBG[sw] = new ButtonGroup();
            bg.add(switchOffRB[sw]);
            bg.add(switchOnRB[sw]);
        }
        for (int cond : latchMap.keySet()) {
            latchLabel[cond] = UiUtilities.newLabel(latchMap.get(cond) + ":", 0);
            latchStatus[cond] = UiUtilities.newLabel("X", LATCH_STATE_WIDTH);
            // Reset buttons are named "R" plus the latch index, which handleButton parses with
            // substring(1).
            latchResetBtn[cond] = uiUtils.newButton("Reset", "R" + cond, true);
        }
        for (int cond : conditionMap.keySet()) {
            conditionLabel[cond] = UiUtilities.newLabel(conditionMap.get(cond) + ":", 0);
            conditionStatus[cond] = UiUtilities.newLabel("X", COND_STATUS_WIDTH);
        }
        headPanel.setLayout(new GridBagLayout());
        GridBagConstraints gb = new GridBagConstraints();
        gb.insets = new Insets(5, 0, 5, 0);
        gb.gridx = 0;
        gb.gridy = 0;
        gb.anchor = GridBagConstraints.WEST;
        gb.insets.left = 5;
        headPanel.add(UiUtilities.newLabel("PLC State: ", 0), gb);
        gb.gridx++;
        headPanel.add(plcStateValue, gb);
        gb.gridx++;
        gb.insets.left = 25;
        headPanel.add(UiUtilities.newLabel("Cryo Vac State: ", 0), gb);
        gb.gridx++;
        gb.insets.left = 5;
        headPanel.add(cryoStateValue, gb);
        gb.gridx++;
        gb.insets.left = 25;
        headPanel.add(UiUtilities.newLabel("HX Vac State: ", 0), gb);
        gb.gridx++;
        gb.insets.left = 5;
        headPanel.add(hxStateValue, gb);

        // The foreline panel holds only the button that opens the pump cart dialog.
        flPumpsPanel = UiUtilities.newBorderedPanel("Foreline Pumps");
            GridBagConstraints gbt = new GridBagConstraints();
            gbt.anchor = GridBagConstraints.WEST;
            gbt.insets = new Insets(0, 0, 1, 1);
            gbt.gridy = 0;
            gbt.gridx = 0;
            flPumpsPanel.add(tpcPanelButton, gbt);
        switchPanel = UiUtilities.newBorderedPanel("Switches");
        switchPanelNominalColor = switchPanel.getBackground();
        GridBagConstraints gbs = new GridBagConstraints();
        gbs.anchor = GridBagConstraints.WEST;
        gbs.insets = new Insets(0, 0, 4, 4);
        gbs.gridy = 0;
        int colm = 0;
        // Rounds up so an odd count puts the extra row in the left column; 20 switches give
        // (20+1)/2 = 10 rows.
        int nRows = (switchMap.size()+1)/2;
        for (int sw : switchMap.keySet()) {
            if (sw < 0) continue;
            // Only the first row of each column gets a top gap, and the right column gets a
            // 40-pixel left gap to separate it from the left one.
            gbs.insets.top = (gbs.gridy == 0) ? 4 : 0;
            gbs.insets.left = (colm == 0) ? 4 : 40;
            // Each column group spans five grid cells: label, enable mark, status, Off and On, so
            // the right group starts at gridx 5.
            gbs.gridx = 5*colm;
            switchPanel.add(switchLabel[sw], gbs);
            gbs.insets.left = 4;
            gbs.gridx++;
            // The two turbo pumps get no on/off buttons
            if (sw == 0 || sw == 9) {
                switchPanel.add(switchEnable[sw], gbs);
                gbs.gridx++;
                switchPanel.add(switchStatus[sw], gbs);
                gbs.gridx += 2;
            } else {
                switchPanel.add(switchEnable[sw], gbs);
                gbs.gridx++;
                switchPanel.add(switchStatus[sw], gbs);
                gbs.gridx++;
                switchPanel.add(switchOffRB[sw], gbs);
                gbs.gridx++;
                switchPanel.add(switchOnRB[sw], gbs);
            }
            // After nRows entries the next entries wrap to the top of the right column.
            if (++gbs.gridy == nRows) {
                gbs.gridy = 0;
                colm = 1;
            }
        }

        latchPanel = UiUtilities.newBorderedPanel("PLC Error Conditions");
        GridBagConstraints gbl = new GridBagConstraints();
        gbl.anchor = GridBagConstraints.WEST;
        gbl.insets = new Insets(0, 0, 4, 4);
        gbl.gridy = 0;
        colm = 0;
        nRows = (latchMap.size()+1)/2;
        for (int cond : latchMap.keySet()) {
            gbl.insets.top = (gbl.gridy == 0) ? 4 : 0;
            gbl.insets.left = (colm == 0) ? 4 : 40;
            // Latch groups span three cells (label, status, Reset), so the right group starts at
            // gridx 3.
            gbl.gridx = 3*colm;
            latchPanel.add(latchLabel[cond], gbl);
            gbl.insets.left = 4;
            gbl.gridx++;
            latchPanel.add(latchStatus[cond], gbl);
            gbl.gridx++;
            latchPanel.add(latchResetBtn[cond], gbl);
            if (++gbl.gridy == nRows) { 
                gbl.gridy = 0;
                colm = 1;
            }
        }

        conditionPanel = UiUtilities.newBorderedPanel("PLC Running Conditions");
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 0, 4, 4);
        gbc.gridy = 0;
        colm = 0;
        nRows = (conditionMap.size()+1)/2;
        for (int cond : conditionMap.keySet()) {
            gbc.insets.top = (gbc.gridy == 0) ? 4 : 0;
            gbc.insets.left = (colm == 0) ? 4 : 40;
            // Condition groups span two cells (label, status), so the right group starts at gridx
            // 2.
            gbc.gridx = 2*colm;
            conditionPanel.add(conditionLabel[cond], gbc);
            gbc.gridx++;
            gbc.insets.left = 4;
            conditionPanel.add(conditionStatus[cond], gbc);
            if (++gbc.gridy == nRows) {
                gbc.gridy = 0;
                colm = 1;
            }
        }

        // Rows top to bottom: system status, header, then switches beside running conditions, then
        // error latches beside the foreline panel.
        setLayout(new GridBagLayout());
        GridBagConstraints gbm = new GridBagConstraints();
        gbm.insets = new Insets(6,0,6,0);
        gbm.anchor = GridBagConstraints.NORTH;
        gbm.gridx = 0;
        gbm.gridy = 0;
        add(sysStatPanel, gbm);
        gbm.gridy++;
        add(headPanel, gbm);
        gbm.gridy++;
        add(switchPanel, gbm);
        gbm.gridx++;
        add(conditionPanel, gbm);
        gbm.gridy++;
        gbm.gridx = 0;
        add(latchPanel, gbm);
        gbm.gridx++;
        add(flPumpsPanel, gbm);
    }

    /**
     * Only the first character is read for the type, so any name not starting with 'O' counts as
     * Off or Shut.
     */
    @Override
    public void handleRadioButton(String name) {
        char type = name.charAt(0);
        int sw = Integer.valueOf(name.substring(1));
        // A press reported on a button that is currently disabled re-enables it and redraws from
        // the cached state instead of sending a command.
        if (type == 'O' && !switchOnRB[sw].isEnabled()) {
            switchOnRB[sw].setEnabled(true);
            updatePanel(vacState);
        } else if (type != 'O' && !switchOffRB[sw].isEnabled()) {
            switchOffRB[sw].setEnabled(true);
            updatePanel(vacState);
        } else {
            // Both buttons stay disabled until a redraw re-enables them, either from a fresh state
            // or from onCommandReject restoring the cached one.
            switchOffRB[sw].setEnabled(false);
            switchOnRB[sw].setEnabled(false);
            // Sends the switch name from Switches.getName and true for On/Open or false for
            // Off/Shut.
            sender.sendCommand(null, "setSwitchOn", Switches.getName(sw), type == 'O');
        }
    }

    @Override
    public void handleButton(String name) {
        // Any name without "tpcPanel" is taken as a latch reset button, so "R3" clears latch 3.
        if (!name.contains("tpcPanel")) {
            int cond = Integer.valueOf(name.substring(1));
            // The Reset button stays disabled until the next UpdateVacState re-enables it.
            latchResetBtn[cond].setEnabled(false);
            sender.sendCommand(null, "clearLatch", cond);
        } else if (dialog != null) {
            dialog.setVisible(false);
            dialog.dispose();
            dialog = null;
            return;
        } else {
            Window window = SwingUtilities.getWindowAncestor(this);
            // Modeless, so the main panel stays usable while the dialog is open; it is centred on
            // the window holding this panel.
            dialog = new JDialog(window, "Pump Cart Control", Dialog.ModalityType.MODELESS);
            dialog.add(tpcPanel, BorderLayout.CENTER);
            dialog.pack();
            dialog.setLocationRelativeTo(window);
            // Clearing the reference on close lets the next button press build a new dialog
            // instead of trying to hide a disposed one.
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    dialog.setVisible(false);
                    dialog.dispose();
                    dialog = null;
                }
            });
            dialog.setVisible(true);
        }
    }

    /**
     * Called from outside at its own rate and uses the state cached by updatePanel. While switch 7
     * reports ERROR, the switch panel alternates between its nominal and a reddish background,
     * toggling on the first call more than MIN_FLASH_TIME after the last toggle; with calls every
     * second, a toggle happens every third call, about every 3 s.
     */
    public void periodicPanelUpdate() {
        Color currentColor = switchPanel.getBackground();
        if (vacState.getDeviceState(7) != DeviceState.ERROR) {
            // Once the error is gone the background returns to nominal, whichever phase the flash
            // was in.
            if (currentColor != switchPanelNominalColor) switchPanel.setBackground(switchPanelNominalColor);
        } else {
            long deltaFlashT = System.currentTimeMillis() - lastFlashUpdateT;
            if (deltaFlashT > MIN_FLASH_TIME) {
                deltaFlashT = 0L;
                lastFlashUpdateT = System.currentTimeMillis();
                if (currentColor == switchPanelNominalColor) {
                    switchPanel.setBackground(new Color(175, 100, 100));
                } else {
                    switchPanel.setBackground(switchPanelNominalColor);
                }
            }
        }
    }

    /**
     * Runs on the event thread with one state snapshot, re-enabling every control that
     * DisablePanel or a press handler greyed.
     */
    class UpdateVacState
        implements Runnable {

        private final VacSysState vs;

        UpdateVacState(VacSysState vs
        ) {
            this.vs = vs;
        }

        VacSysState getVacSysState() {
            return vs;
        }

        @Override
        public void run() {
            sysStatPanel.updatePanel(vs.getTickMillis());
            PLCState plcState = vs.getPlcState();
            plcStateValue.setText(plcState.name());
            // ALIVE is green, OFFLINE blue, and every other PLC state red.
            plcStateValue.setForeground((plcState == PLCState.ALIVE) ? UiConstants.GREEN
                : (plcState == PLCState.OFFLINE) ? UiConstants.BLUE
                : UiConstants.RED);
            plcStateValue.setEnabled(true);

            CryoVacuumState cvState = vs.getCryoVacuumState();
            cryoStateValue.setText(cvState.name());
            // VACUUM is green, UNKNOWN blue, OFF red and any other state black; the HX state below
            // uses the same scheme.
            cryoStateValue.setForeground((cvState == CryoVacuumState.VACUUM)
                ? UiConstants.GREEN : (cvState == CryoVacuumState.UNKNOWN) ? UiConstants.BLUE
                    : (cvState == CryoVacuumState.OFF) ? UiConstants.RED : Color.BLACK);
            cryoStateValue.setEnabled(true);

            HxVacuumState hvState = vs.getHxVacuumState();
            hxStateValue.setText(hvState.name());
            hxStateValue.setForeground((hvState == HxVacuumState.VACUUM)
                ? UiConstants.GREEN : (hvState == HxVacuumState.UNKNOWN) ? UiConstants.BLUE
                    : (hvState == HxVacuumState.OFF) ? UiConstants.RED : Color.BLACK);
            hxStateValue.setEnabled(true);

            for (int sw : switchMap.keySet()) {
                if (sw < 0) continue;
                SwitchState state = vs.getSwitchState(sw);
                DeviceState devState = vs.getDeviceState(sw);
                String text;
                Color color;
                // The switch state is shown when the switch is offline or has no device state;
                // otherwise the device state is shown, for example STARTNG in yellow for a pump
                // that is coming up.
                if (state == SwitchState.OFFLINE || devState == null) {
                    text = state.name();
                    if (switchTypes[sw] == SWTP_VALVE) {
                        // Valves read SHUT or OPEN instead of OFF or ON; OFFLINE keeps its own
                        // name.
                        text = (state == SwitchState.OFF) ? "SHUT" : (state == SwitchState.ON) ? "OPEN" : text;
                    }
                    color = switchStateColors.get(state);
                } else {
                    text = devState.name();
                    color = deviceStateColors.get(devState);
                }
                switchStatus[sw].setText(text);
                switchStatus[sw].setForeground(color);
                switchEnable[sw].setText((vs.getSwitchEnable(sw) == SwitchEnable.OFF) ? DSAB_TEXT : "");
                // Selecting from the reported state keeps the radio pair in step with the
                // hardware; any state other than ON selects Off/Shut.
                JRadioButton selButton = (state == SwitchState.ON) ? switchOnRB[sw] : switchOffRB[sw];
                selButton.setSelected(true);
                switchStatus[sw].setEnabled(true);
                switchEnable[sw].setEnabled(true);
                switchOffRB[sw].setEnabled(true);
                switchOnRB[sw].setEnabled(true);
            }
            for (int cond : latchMap.keySet()) {
                LatchState state = vs.getLatch(cond);
                latchStatus[cond].setText(state.name());
                // OFFLINE is blue, CLEAR green, ACTIVE red and any other latch state purple.
                latchStatus[cond].setForeground(state == LatchState.OFFLINE ? UiConstants.BLUE
                    : (state == LatchState.CLEAR) ? UiConstants.GREEN
                        : (state == LatchState.ACTIVE) ? UiConstants.RED : UiConstants.PURPLE);
                latchStatus[cond].setEnabled(true);
                latchResetBtn[cond].setEnabled(true);
            }
            for (int cond : conditionMap.keySet()) {
                ConditionState state = vs.getCondition(cond);
                conditionStatus[cond].setText(state.name());
                // OFF is blue, NO black and any other condition state green.
                conditionStatus[cond].setForeground((state == ConditionState.OFF) ? UiConstants.BLUE
                    : (state == ConditionState.NO) ? Color.BLACK : UiConstants.GREEN);
                conditionStatus[cond].setEnabled(true);
            }
            tpcPanelButton.setEnabled(true);
        }
    }

    /**
     * Greys the value labels, radio buttons and Reset buttons, leaving the layout and texts as
     * they were until the next UpdateVacState.
     */
    class DisablePanel
        implements Runnable {

        @Override
        public void run() {
            sysStatPanel.disablePanel();
            plcStateValue.setEnabled(false);
            cryoStateValue.setEnabled(false);
            hxStateValue.setEnabled(false);
            for (int sw : switchMap.keySet()) {
                if (sw < 0) continue;
                switchStatus[sw].setEnabled(false);
                switchEnable[sw].setEnabled(false);
                switchOffRB[sw].setEnabled(false);
                switchOnRB[sw].setEnabled(false);
            }
            for (int cond : latchMap.keySet()) {
                latchStatus[cond].setEnabled(false);
                latchResetBtn[cond].setEnabled(false);
            }
            for (int cond : conditionMap.keySet()) {
                conditionStatus[cond].setEnabled(false);
            }
        }
    }
}
