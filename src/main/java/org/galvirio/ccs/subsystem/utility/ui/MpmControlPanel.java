/*
 * Displays the state of the MPM protection system and sends switch and latch commands back to the
 * subsystem that owns it. The constructor builds every widget and then greys it out. initPanel
 * requests the full state. Each MpmSysState, whether it comes as a command reply or through
 * updatePanel, is queued to the Swing event thread, where UpdateMpmStatus rewrites every label and
 * re-enables the controls; disablePanel queues the reverse. Clicks on radio buttons and Reset
 * buttons come back through the ActionHandler callbacks, which turn the button's action name into
 * a switch or latch name and send a command without changing the display themselves.
 */
package org.galvirio.ccs.subsystem.utility.ui;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.subsystem.common.ui.SystemStatusPanel;
import org.galvirio.ccs.subsystem.common.ui.UiConstants;
import org.galvirio.ccs.subsystem.common.ui.UiUtilities;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;
import org.galvirio.ccs.subsystem.utility.constants.ConditionState;
import org.galvirio.ccs.subsystem.utility.constants.LatchState;
import org.galvirio.ccs.subsystem.utility.constants.MpmConditions;
import org.galvirio.ccs.subsystem.utility.constants.MpmLatches;
import org.galvirio.ccs.subsystem.utility.constants.MpmLimits;
import org.galvirio.ccs.subsystem.utility.constants.MpmPlcs;
import org.galvirio.ccs.subsystem.utility.constants.MpmSwitches;
import org.galvirio.ccs.subsystem.utility.constants.PLCState;
import org.galvirio.ccs.subsystem.utility.constants.SwitchState;
import org.galvirio.ccs.subsystem.utility.data.MpmSysState;

/**
 * Panel showing the MPM system state and allowing switches to be set and
 * latches to be cleared.
 *
 * Things are shown as they exist in the MpmSysState object, so any
 * update from the server will overwrite any local change.
 */
public class MpmControlPanel extends JPanel
        implements UiUtilities.ActionHandler, CommandSender.ReplyHandler {


    /**
     * Display names indexed by the MpmPlcs constants, so a PLC's position here must match the
     * index passed to MpmSysState.getPlcState.
     */
    private static final String[] plcNames = new String[MpmPlcs.NUM_PLCS];

    static {
        plcNames[MpmPlcs.PLC_POWER] = "Power";
        plcNames[MpmPlcs.PLC_COLD] = "Cold";
        plcNames[MpmPlcs.PLC_CRYO] = "Cryo";
    }

    /**
     * Indexed by MpmSwitches constants; the same index is carried in the radio button action names
     * and later turned back into a switch name with MpmSwitches.getName.
     */
    private static final String[] switchNames = new String[MpmSwitches.NUM_SWITCHES];

    static {
        switchNames[MpmSwitches.SW_BLOCK_UT_POWER] = "Block UT Power";
        switchNames[MpmSwitches.SW_BLOCK_REB_POWER] = "Block REB Power";
        switchNames[MpmSwitches.SW_BLOCK_COOLANT] = "Block UT Coolant";

        switchNames[MpmSwitches.SW_BLOCK_COLD_REFG] = "Block Cold Refrig";
        switchNames[MpmSwitches.SW_BLOCK_COLD_HEAT] = "Block Cold Heater";
        switchNames[MpmSwitches.SW_BLOCK_CRYO_REFG] = "Block Cryo Refrig";
        switchNames[MpmSwitches.SW_BLOCK_CRYO_HEAT] = "Block Cryo Heater";
    }

    /**
     * Indexed by MpmLatches constants. The four temperature entries are only initial text:
     * UpdateMpmStatus replaces them with the limits reported by the server the first time those
     * limits are present.
     */
    private static final String[] latchNames = new String[MpmLatches.NUM_LATCHES];

    static {
        latchNames[MpmLatches.LATCH_UT_TEMP] = "UT Temp High";
        latchNames[MpmLatches.LATCH_UT_LEAK] = "UT Leak";
        latchNames[MpmLatches.LATCH_UT_LEAK_FAULT] = "UT Leak Fault";
        latchNames[MpmLatches.LATCH_UT_SMOKE] = "UT Smoke";
        latchNames[MpmLatches.LATCH_UT_SMOKE_FAULT] = "UT Smoke Fault";

        latchNames[MpmLatches.LATCH_COLD_TEMP_HIGH] = "Cold Temp > 99C";
        latchNames[MpmLatches.LATCH_COLD_TEMP_LOW] = "Cold Temp < -99C";
        latchNames[MpmLatches.LATCH_CRYO_TEMP_HIGH] = "Cryo Temp > 99C";
        latchNames[MpmLatches.LATCH_CRYO_TEMP_LOW] = "Cryo Temp < -999C";
        latchNames[MpmLatches.LATCH_CRYO_VACUUM] = "Cryo Vacuum Bad";
        latchNames[MpmLatches.LATCH_HEX_VACUUM] = "Hex Vacuum Bad";
    }

    /**
     * Indexed by MpmConditions constants; each condition is read-only and shown with a label but
     * no control.
     */
    private static final String[] conditionNames = new String[MpmConditions.NUM_CONDITIONS];

    static {
        conditionNames[MpmConditions.COND_UT_POWER] = "UT Power Permit";
        conditionNames[MpmConditions.COND_REB_POWER] = "REB Power Permit";
        conditionNames[MpmConditions.COND_COOLANT] = "UT Coolant Permit";

        conditionNames[MpmConditions.COND_COLD_REFG] = "Cold Refrig Permit";
        conditionNames[MpmConditions.COND_COLD_HEAT] = "Cold Heater Permit";
        conditionNames[MpmConditions.COND_CRYO_REFG] = "Cryo Refrig Permit";
        conditionNames[MpmConditions.COND_CRYO_HEAT] = "Cryo Heater Permit";
    }

    //--- widths for status labels establish the panel size
    private static final int plcStateWidth = UiUtilities.maxEnumLabelWidth(PLCState.class);
    /**
     * Sizing each status label to its widest enum name keeps the grid columns from resizing when
     * the text changes between states.
     */
    private static final int switchStateWidth = UiUtilities.maxEnumLabelWidth(SwitchState.class);
    private static final int latchStateWidth = UiUtilities.maxEnumLabelWidth(LatchState.class);
    private static final int conditionStateWidth = UiUtilities.maxEnumLabelWidth(ConditionState.class);


    private SystemStatusPanel systemPanel;
    private JPanel plcPanel;
    private final JLabel[] plcStatus = new JLabel[MpmPlcs.NUM_PLCS];

    private JPanel switchPanel;
    private final JLabel[] switchStatus = new JLabel[MpmSwitches.NUM_SWITCHES];
    private final ButtonGroup[] switchBG = new ButtonGroup[MpmSwitches.NUM_SWITCHES];
    private final JRadioButton[] switchOffRB = new JRadioButton[MpmSwitches.NUM_SWITCHES];
    private final JRadioButton[] switchOnRB = new JRadioButton[MpmSwitches.NUM_SWITCHES];
    private JPanel latchPanel;
    private final JLabel[] latchLabel = new JLabel[MpmLatches.NUM_LATCHES];
    private final JLabel[] latchStatus = new JLabel[MpmLatches.NUM_LATCHES];
    private final JButton[] latchResetBtn = new JButton[MpmLatches.NUM_LATCHES];

    private JPanel conditionPanel;
    private final JLabel[] conditionStatus = new JLabel[MpmConditions.NUM_CONDITIONS];

    private final CommandSender sender;
    private final UiUtilities uiUtils;
    /**
     * Read and set only inside UpdateMpmStatus.run, which runs on the event thread, so the
     * temperature labels are rewritten at most once for the life of the panel.
     */
    private boolean gotTempLimits = false;

    /**
     * Simple constructor.
     * @param subsys Name of the subsystem containing this panel.
     */
    public MpmControlPanel(String subsys) {
        super();
        // The panel is its own reply handler, so command replies reach onCommandReply below.
        sender = new CommandSender(subsys, this);
        uiUtils = new UiUtilities(this);
        // Every array element must exist before DisablePanel runs, since it dereferences all of
        // them without null checks.
        initComponents();
        // Run directly rather than through invokeLater, so the controls are already greyed out
        // before the panel is shown and stay that way until the first state arrives.
        new DisablePanel().run();
    }


    public void initPanel() {
        // Requests the whole system state once; the reply comes back through onCommandReply and
        // fills the panel.
        sender.sendCommand(true, null, "getSystemState", new Object[0]);
    }


    /**
     * Update the text of all labels in the panel to match the input MpmSysState.
     * @param rs object to parse to set the label text
     * @param path Path to the object on the server
     * @param command methodName that created this reply
     * @param args input arguments to the command
     */
    @Override
    public void onCommandReply(Object rs, String path, String command, Object[] args) {
        // Any reply object that is not an MpmSysState fails here with a ClassCastException before
        // anything is queued.
        updatePanel((MpmSysState) rs);
    }


    public void updatePanel(MpmSysState rs) {
        // Labels may only be changed on the Swing event thread, so the update is queued rather
        // than done on the caller's thread.
        SwingUtilities.invokeLater( new UpdateMpmStatus(rs) );
    }


    public void disablePanel() {
        SwingUtilities.invokeLater( new DisablePanel() );
    }


    /*******************************************************************************
     * Private methods called when building the panel.
     */

    private void initComponents() {
        systemPanel = new SystemStatusPanel(sender);

        for (int plc=0; plc<MpmPlcs.NUM_PLCS; ++plc) {
            // "XXX" is placeholder text; the fixed width, not this text, sets the label size.
            plcStatus[plc] = UiUtilities.newLabel("XXX", plcStateWidth);
        }

        for (int sw=0; sw<MpmSwitches.NUM_SWITCHES; ++sw) {  // for all 7 switches
            switchStatus[sw] = UiUtilities.newLabel("XXX", switchStateWidth);
            // Action names encode the requested state and the switch index, e.g. "F3" and "T3" for
            // switch 3; handleRadioButton splits them apart again.
            switchOffRB[sw] = uiUtils.newRadioButton("Off", "F" + sw);
            switchOnRB[sw] = uiUtils.newRadioButton("On", "T" + sw);
            // Grouping the pair keeps exactly one of Off and On selected for each switch.
            final ButtonGroup bg = switchBG[sw] = new ButtonGroup();
            bg.add(switchOffRB[sw]);
            bg.add(switchOnRB[sw]);
        }

        for (int cond=0; cond<MpmLatches.NUM_LATCHES; ++cond) {
            latchLabel[cond] = UiUtilities.newLabel(latchNames[cond] + ":", 0);
            latchStatus[cond] = UiUtilities.newLabel("XXX", latchStateWidth);
            // The action name is just the latch index, e.g. "4", which handleButton parses back
            // into an integer.
            latchResetBtn[cond] = uiUtils.newButton("Reset", String.valueOf(cond), true);
        }

        for (int cond=0; cond<MpmConditions.NUM_CONDITIONS; ++cond) {
            conditionStatus[cond] = UiUtilities.newLabel("XXX", conditionStateWidth);
        }

        plcPanel = UiUtilities.newBorderedPanel("PLC States");
        final GridBagConstraints gbp = new GridBagConstraints();
        gbp.anchor = GridBagConstraints.WEST;
        gbp.gridx = 0;
        gbp.gridy = 0;
        gbp.insets = new Insets(4, 4, 4, 4);
        // All PLCs go on one row as label and status pairs. The first label keeps the 4-pixel left
        // inset; each later label gets 35 pixels to separate the pairs.
        for (int plc=0; plc<MpmPlcs.NUM_PLCS; ++plc) {
            plcPanel.add(UiUtilities.newLabel(plcNames[plc] + ":", 0), gbp);
            gbp.gridx++;
            gbp.insets.left = 4;
            plcPanel.add(plcStatus[plc], gbp);
            gbp.gridx++;
            gbp.insets.left = 35;
        }

        switchPanel = UiUtilities.newBorderedPanel("Switches");
        final GridBagConstraints gbs = new GridBagConstraints();
        gbs.anchor = GridBagConstraints.WEST;
        gbs.insets = new Insets(0, 0, 4, 4);
        // Starting at -1 lets the first pass through the loop step to row 0.
        gbs.gridy = -1;
        int numColm = 2;
        int colm = 0;
        // Switches are laid out two per row with four cells each (name, status, Off, On). For
        // example, switch 0 fills row 0 columns 0 to 3, switch 1 fills columns 4 to 7 with a
        // 40-pixel gap before its name, and switch 2 starts row 1 back at column 0.
        for (int sw=0; sw<MpmSwitches.NUM_SWITCHES; ++sw) {
            if (colm == 0) { gbs.gridx = 0; ++gbs.gridy; }
            // Only the first row gets a top inset, so it sits clear of the border title.
            gbs.insets.top = gbs.gridy==0 ? 4 : 0;
            gbs.insets.left = colm==0 ? 4 : 40;
            switchPanel.add(UiUtilities.newLabel(switchNames[sw]+":", 0), gbs);
            // Reset after the name so the status and buttons of this switch sit close to it; only
            // the name of a right-hand item gets the wide gap.
            gbs.insets.left = 4;
            ++gbs.gridx;
            switchPanel.add(switchStatus[sw], gbs);
            ++gbs.gridx;
            switchPanel.add(switchOffRB[sw], gbs);
            ++gbs.gridx;
            switchPanel.add(switchOnRB[sw], gbs);
            ++gbs.gridx;
            colm = (colm + 1) % numColm;
        }

        latchPanel = UiUtilities.newBorderedPanel("PLC Error Conditions");
        final GridBagConstraints gbl = new GridBagConstraints();
        gbl.anchor = GridBagConstraints.WEST;
        gbl.insets = new Insets(0, 0, 4, 4);
        gbl.insets.bottom = 4;
        gbl.gridy = -1;
        numColm = 2;
        colm = 0;
        // Same two-per-row scheme as the switches, with three cells per latch: name, status and
        // Reset button.
        for (int cond=0; cond<MpmLatches.NUM_LATCHES; ++cond) {
            if (colm == 0) { gbl.gridx = 0; ++gbl.gridy; }
            gbl.insets.top = gbl.gridy==0 ? 4 : 0;
            gbl.insets.left = colm==0 ? 4 : 40;
            latchPanel.add(latchLabel[cond], gbl);
            gbl.insets.left = 4;
            ++gbl.gridx;
            latchPanel.add(latchStatus[cond], gbl);
            ++gbl.gridx;
            latchPanel.add(latchResetBtn[cond], gbl);
            ++gbl.gridx;
            colm = (colm + 1) % numColm;
        }

        conditionPanel = UiUtilities.newBorderedPanel("PLC Running Conditions");
        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 0, 4, 4);
        gbc.gridy = -1;
        numColm = 2;
        colm = 0;
        // Two conditions per row, two cells each; the right-hand item uses a 35-pixel gap instead
        // of 40.
        for (int cond=0; cond<MpmConditions.NUM_CONDITIONS; ++cond) {
            if (colm == 0) { gbc.gridx = 0; ++gbc.gridy; }
            gbc.insets.top = gbc.gridy==0 ? 4 : 0;
            gbc.insets.left = colm==0 ? 4 : 35;
            conditionPanel.add(UiUtilities.newLabel(conditionNames[cond] + ":", 0), gbc);
            gbc.insets.left = 4;
            ++gbc.gridx;
            conditionPanel.add(conditionStatus[cond], gbc);
            ++gbc.gridx;
            colm = (colm + 1) % numColm;
        }

        setLayout(new GridBagLayout());

        // The five sub-panels are stacked in one column, each anchored to the top with 6 pixels
        // above and below.
        final GridBagConstraints gbm = new GridBagConstraints();
        gbm.anchor = GridBagConstraints.NORTH;
        gbm.insets = new Insets(6, 0, 6, 0);
        gbm.gridx = 0;
        gbm.gridy = 0;

        add(systemPanel, gbm);
        ++gbm.gridy;
        add(plcPanel, gbm);
        ++gbm.gridy;
        add(switchPanel, gbm);
        ++gbm.gridy;
        add(latchPanel, gbm);
        ++gbm.gridy;
        add(conditionPanel, gbm);
    }


    /***************************************************************************
     * Implementation of the ActionHandler interface
     */
    @Override
    public void handleRadioButton(String name) {
        // The leading character says which button fired; only 'T' means On, and any other
        // character sends false.
        final char action = name.charAt(0);
        // A name whose remainder is not a number throws NumberFormatException here, and no command
        // is sent.
        final String swName = MpmSwitches.getName(Integer.valueOf(name.substring(1)));
        // The radio selection is not kept locally; the next state update resets it to whatever the
        // server reports.
        sender.sendCommand(null, 
                "setNamedSwitchOn", 
                new Object[]{swName,
                Boolean.valueOf(action == 'T')} );
    }


    @Override
    public void handleButton(String name) {
        // The action name is the latch index set when the button was created; it is mapped back to
        // the name the server command expects.
        final String lName = MpmLatches.getName(Integer.valueOf(name));
        sender.sendCommand(null, "clearLatch", new Object[]{lName});
    }



    /*******************************************************************************
     * <code>Runnable</code> class to update the MPM Status Panel
     */
    class UpdateMpmStatus implements Runnable {
        /**
         * The snapshot this runnable applies; it is read only on the event thread when run
         * executes.
         */
        private final MpmSysState ps;

        UpdateMpmStatus(MpmSysState ps) {
            this.ps = ps;
        }

        @Override
        public void run() {
                systemPanel.updatePanel(ps.getTickMillis());

            for (int plc=0; plc<MpmPlcs.NUM_PLCS; ++plc) {
                // Colour rule: OFFLINE is blue, DEAD is red, and every other state is green.
                final PLCState state = ps.getPlcState(plc);
                plcStatus[plc].setText(state.name());
                plcStatus[plc].setForeground( state==PLCState.OFFLINE ? UiConstants.BLUE :
                                              state==PLCState.DEAD    ? UiConstants.RED  :
                                                                        UiConstants.GREEN );
                // Re-enabling here undoes DisablePanel, so the panel comes back to life on the
                // first update received.
                plcStatus[plc].setEnabled(true);
            }
            for (int sw=0; sw<MpmSwitches.NUM_SWITCHES; ++sw) {  // for all 7 switches
                final SwitchState state = ps.getSwitchState(sw);
                final String text = state.name();
                final Color color = (state==SwitchState.OFF ? Color.black :
                                     state==SwitchState.ON ? UiConstants.GREEN :
                                                          UiConstants.BLUE);
                switchStatus[sw].setText(text);
                switchStatus[sw].setForeground(color);
                // Only ON selects the On button; OFF and every other state select Off, so a state
                // shown in blue still displays Off.
                final JRadioButton selButton = state==SwitchState.ON ? 
                        switchOnRB[sw] : switchOffRB[sw];
                selButton.setSelected(true);
                switchStatus[sw].setEnabled(true);
                switchOffRB[sw].setEnabled(true);
                switchOnRB[sw].setEnabled(true);
            }

            for (int cond=0; cond<MpmLatches.NUM_LATCHES; ++cond) {
                // Colour rule: OFFLINE is blue, CLEAR is green, ACTIVE is red, and any other state
                // is purple.
                final LatchState state = ps.getLatch(cond);
                latchStatus[cond].setText(state.name());
                latchStatus[cond].setForeground(
                                        state==LatchState.OFFLINE ? UiConstants.BLUE  :
                                        (state==LatchState.CLEAR ? UiConstants.GREEN : 
                                         (state==LatchState.ACTIVE ? UiConstants.RED :
                                            UiConstants.PURPLE)) );
                latchStatus[cond].setEnabled(true);
                latchResetBtn[cond].setEnabled(true);
            }

            for (int cond=0; cond<MpmConditions.NUM_CONDITIONS; ++cond) {
                // Colour rule: OFF is blue, NO is black, and any other state is green.
                final ConditionState state = ps.getCondition(cond);
                conditionStatus[cond].setText(state.name());
                conditionStatus[cond].setForeground(
                                        state==ConditionState.OFF ? UiConstants.BLUE  :
                                        (state==ConditionState.NO ? Color.BLACK : UiConstants.GREEN) );
                conditionStatus[cond].setEnabled(true);
            }

            // Integer.MAX_VALUE in the cold low limit is taken to mean the limits are not yet
            // known, and only that one limit is tested before all four are read. After the first
            // time, later changes to the limits are not shown.
            if (!gotTempLimits && (ps.getLimit(MpmLimits.LIMIT_COLD_LOW) != Integer.MAX_VALUE)) {
                latchLabel[MpmLatches.LATCH_COLD_TEMP_HIGH].setText("Cold Temp > " + ps.getLimit(MpmLimits.LIMIT_COLD_HIGH) + "C:");
                latchLabel[MpmLatches.LATCH_COLD_TEMP_LOW].setText("Cold Temp < " + ps.getLimit(MpmLimits.LIMIT_COLD_LOW) + "C:");
                latchLabel[MpmLatches.LATCH_CRYO_TEMP_HIGH].setText("Cryo Temp > " + ps.getLimit(MpmLimits.LIMIT_CRYO_HIGH) + "C:");
                latchLabel[MpmLatches.LATCH_CRYO_TEMP_LOW].setText("Cryo Temp < " + ps.getLimit(MpmLimits.LIMIT_CRYO_LOW) + "C:");
                gotTempLimits = true; // we only need to change the labels once.
            }
            // One repaint after all the label changes, rather than one for each widget.
            repaint();
        }
    }


    /*******************************************************************************
     * <code>Runnable</code> class to disable the panel
     */
    class DisablePanel implements Runnable {
        @Override
        public void run() {
            // Greys out the widgets without changing their text, so the last known values stay
            // visible but dimmed. Latch and condition name labels are not touched.
            systemPanel.disablePanel();

            for (int plc=0; plc<MpmPlcs.NUM_PLCS; ++plc) {  // for all 3 plc's
                plcStatus[plc].setEnabled(false);
            }

            for (int sw=0; sw<MpmSwitches.NUM_SWITCHES; ++sw) {  // for all 7 switches
                switchStatus[sw].setEnabled(false);
                switchOffRB[sw].setEnabled(false);
                switchOnRB[sw].setEnabled(false);
            }

            for (int cond=0; cond<MpmLatches.NUM_LATCHES; ++cond) {
                latchStatus[cond].setEnabled(false);
                latchResetBtn[cond].setEnabled(false);
            }

            for (int cond=0; cond<MpmConditions.NUM_CONDITIONS; ++cond) {
                conditionStatus[cond].setEnabled(false);
            }
            repaint();
        }
    }


    /** The serial version UID for this class. */
    private static final long serialVersionUID = 1L;

}
