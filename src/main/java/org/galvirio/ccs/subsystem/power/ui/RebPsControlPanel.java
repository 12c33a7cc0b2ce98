/*
 * Swing panel that shows and controls a REB power supply through a command agent. The constructor
 * builds every component once and shows them disabled. initPanel asks the agent for its full
 * state, and each reply goes to updatePanel, which queues UpdatePowerStatus on the event thread to
 * redraw the grid when the REB count or supply type changes and then recolor it. Button and text
 * field events arrive in handleButton and handleTextFieldX, which route on the first character of
 * the component name and send the matching command. Status bits and buttons are linked by keys
 * packed as reb << 4 | ps and translated through per-type maps, because SR and CR supplies put
 * some supplies in different columns.
 */
package org.galvirio.ccs.subsystem.power.ui;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.subsystem.common.ui.TextFieldX;
import org.galvirio.ccs.subsystem.common.ui.UiConstants;
import org.galvirio.ccs.subsystem.common.ui.UiUtilities;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;
import org.galvirio.ccs.subsystem.power.data.RebPsState;

/**
 * <pre>
 * <b>Title:</b>
 *
 *      RebPsControlPanel
 *
 * <b>Description:</b>
 *
 *      Swing component for power supply control.
 *
 *      This panel can be used with either the SR or the CR
 *      power supply type.
 *
 * </pre>
 *
 */
public class RebPsControlPanel extends JPanel implements
        UiUtilities.ActionHandler, CommandSender.ReplyHandler {

    /**
     * Command whose reply is a RebPsState; it is sent at start and again after a rejected command,
     * to resynchronize the display.
     */
    private static final String CMND_GET_STATE = "getFullState";
    /**
     * Number of REBs per group
     */
    private static final int REB_Q = 3;

    /**
     * Number of REBs per supply
     */
    private static final int N_REB = 6;

    /**
     * Number of power supplies per REB
     */
    private static final int N_PS = 8;

    /**
     * Supply indices serve as the low four bits of a packed key and as the column order; bit ps +
     * 1 of a REB's state word holds supply ps.
     */
    private static final int PS_DIG = 0;
    private static final int PS_ANA = 1;
    private static final int PS_OD = 2;
    private static final int PS_CLKH = 3;
    private static final int PS_CLKL = 4;
    private static final int PS_HTR = 5;
    private static final int PS_DPHI = 6;
    private static final int PS_HV = 7;

    /**
     * Column header text, indexed by supply index.
     */
    private static final String[] psNames;

    /**
     * Map power supply/REB indices to button indices
     * for SR supplies.
     */
    private static final Map<Integer, Integer> btnMapSR;
    /**
     * Inverse of btnMapSR: it maps a clicked component key back to the supply key sent to the
     * agent.
     */
    private static final Map<Integer, Integer> invBtnMapSR;
    /**
     * Maps status keys to component keys for CR supplies; the static block below shows how the
     * heater and digital entries move.
     */
    private static final Map<Integer, Integer> btnMapCR;
    private static final Map<Integer, Integer> invBtnMapCR;

    static {

        psNames = new String[N_PS];
        psNames[PS_DIG] = "Dig";
        psNames[PS_ANA] = "Ana";
        psNames[PS_OD] = "OD";
        psNames[PS_CLKH] = "ClkH";
        psNames[PS_CLKL] = "ClkL";
        psNames[PS_HTR] = "Htr";
        psNames[PS_DPHI] = "Dphi";
        psNames[PS_HV] = "HVbias";

        // On SR, supplies 0 through 5 keep their own column and status index PS_DPHI is drawn on
        // the HV bias cell. For REB 2, key 2 << 4 | 6 = 38 maps to 39.
        btnMapSR = new HashMap<>();
        for (int reb = 0; reb < N_REB; ++reb) {
            btnMapSR.put(reb << 4 | PS_DIG, reb << 4 | PS_DIG);
            btnMapSR.put(reb << 4 | PS_ANA, reb << 4 | PS_ANA);
            btnMapSR.put(reb << 4 | PS_OD, reb << 4 | PS_OD);
            btnMapSR.put(reb << 4 | PS_CLKH, reb << 4 | PS_CLKH);
            btnMapSR.put(reb << 4 | PS_CLKL, reb << 4 | PS_CLKL);
            btnMapSR.put(reb << 4 | PS_HTR, reb << 4 | PS_HTR);
            btnMapSR.put(reb << 4 | PS_DPHI, reb << 4 | PS_HV);
        }
        // Built by swapping each entry; since no two keys share a value, each component key leads
        // back to exactly one supply key.
        invBtnMapSR = new HashMap<>();
        for (int ps : btnMapSR.keySet()) {
            invBtnMapSR.put(btnMapSR.get(ps), ps);
        }

        btnMapCR = new HashMap<>();
        for (int reb = 0; reb < N_REB; ++reb) {
            // The last REB of each group of three (REB 2 and 5) has its digital status drawn on
            // the heater cell of the group's first REB: for REB 5, key 80 maps to 3 << 4 | 5 = 53.
            if (reb % REB_Q != (REB_Q - 1)) {
                btnMapCR.put(reb << 4 | PS_DIG, reb << 4 | PS_DIG);
            } else {
                btnMapCR.put(reb << 4 | PS_DIG, (reb - (REB_Q - 1)) << 4 | PS_HTR);
            }
            btnMapCR.put(reb << 4 | PS_ANA, reb << 4 | PS_ANA);
            btnMapCR.put(reb << 4 | PS_OD, reb << 4 | PS_OD);
            btnMapCR.put(reb << 4 | PS_CLKH, reb << 4 | PS_CLKH);
            btnMapCR.put(reb << 4 | PS_CLKL, reb << 4 | PS_CLKL);
            // On CR the heater status moves to the Dphi button and status index PS_DPHI moves to
            // the HV bias button, each shifting one column right.
            btnMapCR.put(reb << 4 | PS_HTR, reb << 4 | PS_DPHI);
            btnMapCR.put(reb << 4 | PS_DPHI, reb << 4 | PS_HV);
        }
        // Inverse used by handleButton; the CR values are also all distinct, so no key is lost in
        // the swap.
        invBtnMapCR = new HashMap<>();
        for (int ps : btnMapCR.keySet()) {
            invBtnMapCR.put(btnMapCR.get(ps), ps);
        }
    }

    private static final String SOLID_BAR = "\u2588\u2588";

    // Resources
    private final CommandSender sender;
    private final UiUtilities uiUtils;

    // Components of the Control Panel.
    private final JPanel pnlSystemState = new JPanel();
    private JLabel lblPowerStateValue;
    private JLabel lblPsIdValue;
    private JButton btnMainPower;
    private TextFieldX tfPowerPeriod;

    private final JPanel pnlPowerControl = new JPanel();
    /**
     * Status cells indexed [reb][ps]; only the Dphi and HV cells are buttons and the rest are
     * labels, so only those two columns react to clicks.
     */
    private final JComponent[][] cmpPsState = new JComponent[N_REB][N_PS];
    private final JButton[] btnSeqOn = new JButton[N_REB];
    private final JButton[] btnSeqOff = new JButton[N_REB];
    private final TextFieldX[] tfBiasDac = new TextFieldX[N_REB];
    private final TextFieldX[] tfDphiDac = new TextFieldX[N_REB];

    // Current panel configuration (controlled by PS type)
    private int numReb = 0;
    /**
     * The layout currently drawn; drawControl compares against these to skip needless redraws, and
     * DisablePanel walks numReb rows.
     */
    private boolean gotCR = false;

    private static final long serialVersionUID = 1L;

    /**
     * Create a RebPsControlPanel object.
     *
     * @param agent The name of the power supply agent
     */
    public RebPsControlPanel(String agent) {

        sender = new CommandSender(agent, this);
        uiUtils = new UiUtilities(this);

        initComponents();

        // Runs directly on the constructing thread, after initComponents has set numReb to N_REB,
        // so all six rows start greyed.
        new DisablePanel().run();
    }

    /**
     * Initialize the control panel.
     */
    public void initPanel() {

        // The reply comes back through onCommandReply.
        sender.sendCommand(true, null, CMND_GET_STATE);
    }

    /**
     * @see org.galvirio.ccs.subsystem.common.ui.jas.CommandSender.ReplyHandler#onCommandReply(java.lang.Object,
     * java.lang.String, java.lang.String, java.lang.Object[])
     */
    @Override
    public void onCommandReply(Object reply, String path, String command, Object[] args) {

        // Each reply is treated as a RebPsState and drawn via updatePanel.
        updatePanel((RebPsState) reply);
    }

    @Override
    public void onCommandReject(String path, String command, Object[] args) {

        // After a control command is rejected the display may be stale, so the full state is
        // fetched again; a rejected getFullState is not resent, which keeps it from requesting
        // forever.
        if (!command.equals(CMND_GET_STATE)) {
            sender.sendCommand(true, null, CMND_GET_STATE);
        }
    }

    /**
     * @param status The power supply state to display
     */
    public void updatePanel(RebPsState status) {

        // Queues the update on the event dispatch thread, where all component changes happen apart
        // from the constructor's initial disable.
        SwingUtilities.invokeLater(new UpdatePowerStatus(status));
    }

    public void disablePanel() {

        SwingUtilities.invokeLater(new DisablePanel());
    }

    private void initComponents() {

        // Create base components.
        lblPowerStateValue = UiUtilities.newLabel("X", UiUtilities.maxLabelWidth(new String[]{"STOPPED", "RUNNING"}, ""));
        lblPsIdValue = UiUtilities.newLabel("MM-9999", SwingConstants.CENTER);
        // Block character shows the state by its color
        btnMainPower = uiUtils.newButton("\u2588\u2588", "M", true);
        // Component names are the handlers' routing keys: the first character picks the action and
        // the rest carries a REB index or a packed key.
        tfPowerPeriod = uiUtils.newTextFieldX("00000.0", "P", TextFieldX.TYPE_DOUBLE, true);
        //
        for (int reb = 0; reb < N_REB; ++reb) {
            btnSeqOn[reb] = uiUtils.newButton("On", "N"+reb, true);
            btnSeqOn[reb].setForeground(UiConstants.GREEN);
            btnSeqOff[reb] = uiUtils.newButton("Off", "F"+reb, true);
            btnSeqOff[reb].setForeground(UiConstants.RED);
            for (int ps = 0; ps < N_PS; ++ps) {
                if (ps == PS_HV || ps == PS_DPHI) {
                    // The packed key in the name lets handleButton recover the clicked cell; for
                    // example, REB 3 HV bias gives 3 << 4 | 7 = 55, named R55.
                    cmpPsState[reb][ps] = uiUtils.newButton(SOLID_BAR, "R"+(reb<<4|ps), true);
                } else {
                    cmpPsState[reb][ps] = UiUtilities.newLabel(SOLID_BAR, SwingConstants.CENTER);
                }
            }
            tfDphiDac[reb] = uiUtils.newTextFieldX("000000", "D"+reb, TextFieldX.TYPE_INT, true);
            tfBiasDac[reb] = uiUtils.newTextFieldX("000000", "B"+reb, TextFieldX.TYPE_INT, true);
        }
        //
        // Layout components.
        drawStatus();
        //
        pnlPowerControl.setLayout(new GridBagLayout());
        // Config for SR supply to start
        drawControl(N_REB, false);
        //
        setLayout(new GridBagLayout());
        // The status row sits above the control grid in a single column.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(6, 10, 6, 10);
        gbc.gridx = 0;
        gbc.gridy = 0;
        add(pnlSystemState, gbc);
        gbc.gridy++;
        add(pnlPowerControl, gbc);
    }

    private void drawStatus() {

        // One row of label and value pairs, where a left inset of 30 separates pairs and an inset
        // of 5 separates each label from its value.
        pnlSystemState.setLayout(new GridBagLayout());
        GridBagConstraints gbs = new GridBagConstraints();
        gbs.anchor = GridBagConstraints.WEST;
        gbs.insets = new Insets(5, 0, 5, 0);
        gbs.gridx = 0;
        gbs.gridy = 0;
        pnlSystemState.add(UiUtilities.newLabel("System State:", SwingConstants.CENTER), gbs);
        gbs.gridx += 1;
        gbs.insets.left = 5;
        pnlSystemState.add(lblPowerStateValue, gbs);
        gbs.gridx += 1;
        gbs.insets.left = 30;
        pnlSystemState.add(UiUtilities.newLabel("PS ID: ", SwingConstants.CENTER), gbs);
        gbs.gridx += 1;
        gbs.insets.left = 5;
        pnlSystemState.add(lblPsIdValue, gbs);
        gbs.gridx += 1;
        gbs.insets.left = 30;
        pnlSystemState.add(UiUtilities.newLabel("Main Power:", SwingConstants.CENTER), gbs);
        gbs.gridx += 1;
        gbs.insets.left = 5;
        pnlSystemState.add(btnMainPower, gbs);
        gbs.gridx += 1;
        gbs.insets.left = 30;
        pnlSystemState.add(UiUtilities.newLabel("Update Period:", SwingConstants.CENTER), gbs);
        gbs.gridx += 1;
        gbs.insets.left = 5;
        pnlSystemState.add(tfPowerPeriod, gbs);
        gbs.gridx += 1;
        pnlSystemState.add(UiUtilities.newLabel("sec", SwingConstants.CENTER), gbs);
    }

    private void drawControl(int nReb, boolean isCR) {

        // Ignore if no REBs or no change.
        if (nReb == 0 || (nReb == numReb && isCR == gotCR)) {
            // Skipping unchanged layouts avoids rebuilding the grid on every status update; a
            // status with no REBs leaves the current layout.
            return;
        }

        // Recorded before drawing because the loops below read gotCR.
        numReb = nReb;
        gotCR = isCR;

        // Clear everything.
        pnlPowerControl.removeAll();

        // Set up header row.
        GridBagConstraints gbp = new GridBagConstraints();
        gbp.insets = new Insets(0, 6, 4, 6);
        //
        gbp.gridx = 1;
        // Column 0 holds the REB labels; Sequenced spans the On and Off columns 1 and 2, so supply
        // headers start at column 3.
        gbp.gridwidth = 2;
        gbp.gridy = 0;
        pnlPowerControl.add(UiUtilities.newLabel("Sequenced", SwingConstants.CENTER), gbp);
        gbp.gridx += 2;
        gbp.gridwidth = 1;

        // Headers must advance gridx exactly as the row loop does, or the columns would not line
        // up. On SR, Dig through Htr, HVbias and Bias DAC fill columns 3 to 10; on CR, Dphi and
        // Dphi DAC come before HVbias, reaching column 12.
        for (int ps = 0; ps < N_PS; ++ps) {
            if (gotCR || ps != PS_DPHI) {
                pnlPowerControl.add(UiUtilities.newLabel(psNames[ps], SwingConstants.CENTER), gbp);
                gbp.gridx += 1;
            }
            if (gotCR && ps == PS_DPHI) {
                pnlPowerControl.add(UiUtilities.newLabel("Dphi DAC", SwingConstants.CENTER), gbp);
                gbp.gridx += 1;
            }
            if (ps == PS_HV) {
                pnlPowerControl.add(UiUtilities.newLabel("Bias DAC", SwingConstants.CENTER), gbp);
                gbp.gridx += 1;
            }
        }

        // Now add REB power components.
        gbp.gridx = 0;
        gbp.gridy += 1;
        for (int reb = 0; reb < numReb; ++reb) {

            // Skip if not used on a CR supply.
            if (gotCR && reb % REB_Q == (REB_Q - 1)) {
                // On CR, REB 2 and 5 get no row and gridy is not advanced; their digital status
                // still appears on another REB's heater cell through btnMapCR.
                continue;
            }

            pnlPowerControl.add(UiUtilities.newLabel("REB" + reb + ":", SwingConstants.CENTER), gbp);
            gbp.gridx += 1;
            pnlPowerControl.add(btnSeqOn[reb], gbp);
            gbp.gridx += 1;
            pnlPowerControl.add(btnSeqOff[reb], gbp);
            gbp.gridx += 1;

            for (int ps = 0; ps < N_PS; ++ps) {
                if (gotCR || ps != PS_DPHI) {
                    // On CR, HTR is shown only for the first REB of each group
                    if (ps != PS_HTR || !gotCR || reb % REB_Q == 0) {
                        pnlPowerControl.add(cmpPsState[reb][ps], gbp);
                    }
                    // gridx advances even when the heater cell is left out, so on CR, REB 1 and 4
                    // keep an empty heater column.
                    gbp.gridx += 1;
                }
                if (gotCR && ps == PS_DPHI) {
                    pnlPowerControl.add(tfDphiDac[reb], gbp);
                    gbp.gridx += 1;
                }
                if (ps == PS_HV) {
                    pnlPowerControl.add(tfBiasDac[reb], gbp);
                    gbp.gridx += 1;
                }
            }
            // Next row
            gbp.gridx = 0;
            gbp.gridy += 1;
        }
    }

    /**
     * @see org.galvirio.ccs.subsystem.common.ui.UiUtilities.ActionHandler#handleButton(java.lang.String)
     */
    @Override
    public void handleButton(String name) {

        char type = name.charAt(0);
        // M toggles main power, R carries a packed component key, and N or F followed by a REB
        // index sequences that REB on or off.
        if (type == 'M') {
            sender.sendCommand(null, "toggleMainPower");
        } else if (type == 'R') {
            Integer srcPsReb = Integer.valueOf(name.substring(1));
            // Translates the clicked cell back to the agent's supply: on CR, REB 0's Dphi button
            // (key 6) maps to key 5, so the heater is toggled; on SR, HV bias key 7 maps to supply
            // 6.
            Integer dstPsReb = (gotCR) ? invBtnMapCR.get(srcPsReb) : invBtnMapSR.get(srcPsReb);
            sender.sendCommand(null, "togglePower", dstPsReb >> 4, dstPsReb & 0xf);
        } else {
            // Reads one digit only, which covers REB indices 0 to 5.
            int reb = Integer.valueOf(name.substring(1, 2));
            sender.sendCommand(null, "sequencePower", reb, type == 'N');
        }
    }

    /**
     * @param name The name/ID of the GUI component that generated this event.
     * @param value The value entered into the field.
     */
    @Override
    public void handleTextFieldX(String name, Object value) {

        char type = name.charAt(0);
        if (type == 'P') {
            // The field is in seconds and the agent takes milliseconds, so 2.5 becomes 2500; the
            // cast drops fractions of a millisecond.
            int msec = (int) (1000.0 * (Double) value);
            sender.sendCommand(null, "setUpdatePeriod", msec);
        } else {
            int reb = Integer.valueOf(name.substring(1));
            // Any name other than P that does not start with B is treated as a Dphi DAC field.
            sender.sendCommand(null, (type == 'B') ? "setBiasDac" : "setDphiDac", reb, (Integer) value);
        }
    }

    /**
     * Holds one status and applies it on the event thread: redraws the grid if the layout changed,
     * then colors every cell from the state words.
     */
    class UpdatePowerStatus implements Runnable {

        private final RebPsState status;

        UpdatePowerStatus(RebPsState status) {

            this.status = status;
        }

        /**
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {

            int nReb = status.getPowerState().length;
            // Type 1 is read as CR; any other value uses the SR layout and maps.
            boolean isCR = status.getPsType() == 1;

            drawControl(nReb, isCR);

            // Top level stuff
            lblPowerStateValue.setText("RUNNING");
            lblPowerStateValue.setForeground(UiConstants.GREEN);
            lblPsIdValue.setText(status.getPsId());
            int mps = status.getMainPowerState();
            // 1 means on and 0 means off; any other value greys the main power button and disables
            // it.
            Color color = (mps == 1) ? UiConstants.GREEN
                    : (mps == 0) ? UiConstants.RED : Color.GRAY;
            btnMainPower.setEnabled(color != Color.GRAY);
            btnMainPower.setForeground(color);
            // The tick period arrives in milliseconds and is shown in seconds, so 2500 appears as
            // 2.5.
            tfPowerPeriod.update(status.getTickMillis() / 1000.0, true);

            Map<Integer, Integer> btnMap = (isCR) ? btnMapCR : btnMapSR;
            //
            int[] state = status.getPowerState();
            double[] bDacs = status.getHvBiasDacs();
            double[] dDacs = status.getDphiDacs();
            for (int reb = 0; reb < nReb; ++reb) {
                // A negative state word marks the REB as absent, which disables and greys its
                // controls.
                boolean present = state[reb] >= 0;
                btnSeqOn[reb].setEnabled(present);
                btnSeqOff[reb].setEnabled(present);
                // Only supplies 0 to 6 are read, each from bit ps + 1, and each is drawn on the
                // cell the type's map names. State 6 (binary 110) turns Dig and Ana green and the
                // rest red.
                for (int ps = 0; ps < PS_HV; ++ps) {
                    color = (!present) ? Color.GRAY
                            : (state[reb] & (1 << (ps + 1))) == 0 ? UiConstants.RED : UiConstants.GREEN;
                    Integer btnPsReb = btnMap.get((reb << 4 | ps));
                    // The cell index is unpacked from the mapped key, which is how REB 2's digital
                    // status on CR colors REB 0's heater label.
                    cmpPsState[btnPsReb >> 4][btnPsReb & 0xf].setEnabled(present);
                    cmpPsState[btnPsReb >> 4][btnPsReb & 0xf].setForeground(color);
                }
                // When a DAC array is shorter than the REB count, the remaining fields show 0.
                int value = reb < bDacs.length ? (int) bDacs[reb] : 0;
                tfBiasDac[reb].update(value, present);
                value = reb < dDacs.length ? (int) dDacs[reb] : 0;
                tfDphiDac[reb].update(value, present);
            }
        }
    }

    /**
     * Greys and disables every control; used at construction and by disablePanel.
     */
    class DisablePanel implements Runnable {

        /**
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {

            lblPowerStateValue.setText("STOPPED");
            lblPowerStateValue.setForeground(UiConstants.RED);
            btnMainPower.setEnabled(false);
            btnMainPower.setForeground(Color.GRAY);
            tfPowerPeriod.setDisabled();

            // Walks only the numReb rows of the current layout but every supply, including cells
            // the layout hides.
            for (int reb = 0; reb < numReb; ++reb) {
                btnSeqOn[reb].setEnabled(false);
                btnSeqOff[reb].setEnabled(false);
                for (int ps = 0; ps < N_PS; ++ps) {
                    cmpPsState[reb][ps].setEnabled(false);
                    cmpPsState[reb][ps].setForeground(Color.GRAY);
                }
                tfBiasDac[reb].setDisabled();
                tfDphiDac[reb].setDisabled();
            }
        }
    }
}
