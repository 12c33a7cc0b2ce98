/*
 * Swing panel that shows pump cart pressures, valve states and routine status for a vacuum
 * subsystem, and sends pump cart commands through a CommandSender. State arrives as a VacSysState,
 * either in a command reply or through a direct updatePanel call. updatePanel stores it and queues
 * an UpdateVacState runnable on the event thread, which refreshes the pressure, status and limit
 * fields and sets the pump and vent radio pairs to the reported switch states. User actions come
 * back through the UiUtilities.ActionHandler callbacks: radio buttons and buttons send pump or
 * vent commands, and text fields set the pulse periods and pressure limits that this panel keeps.
 * A rejected command redisplays the stored state, so the radio buttons return to what the
 * subsystem last reported.
 */
package org.galvirio.ccs.subsystem.vacuum.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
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
import org.galvirio.ccs.subsystem.vacuum.constants.DeviceState;
import org.galvirio.ccs.subsystem.vacuum.data.VacSysState;

/**
 * Panel to provide interface for pump cart commands
 */
public class PumpCartControlPanel extends JPanel
        implements UiUtilities.ActionHandler, CommandSender.ReplyHandler {

    /**
     * Standard font.
     */
    final static Font FONT = new Font("Tahoma", Font.BOLD, 12);

    /**
     * Command used to initialize the panel.
     */
    private static final String CMND_GET_STATE = "getVacuumState";

    /**
     * Switch type code for the pump switch
     */
    private static final int SWTP_PUMP = 0;

    /**
     * Switch type code for the valve switch
     */
    private static final int SWTP_VALVE = 1;

    /**
     * Status abbreviation.
     */
    private static final String DSAB_TEXT = "DSAB";

    /**
     * Colour per device state: NORMAL and OPEN are green; BRAKING, STARTNG, WAITING and TRANSIT
     * are yellow; FAILED and ERROR are red; OFFLINE is blue; AUTOTUN, STOPPED and SHUT are black.
     */
    private static final Map<DeviceState, Color> deviceStateColors = new HashMap<DeviceState, Color>();

    static {
        deviceStateColors.put(DeviceState.AUTOTUN, Color.BLACK);
        deviceStateColors.put(DeviceState.BRAKING, UiConstants.YELLOW);
        deviceStateColors.put(DeviceState.FAILED, UiConstants.RED);
        deviceStateColors.put(DeviceState.NORMAL, UiConstants.GREEN);
        deviceStateColors.put(DeviceState.STARTNG, UiConstants.YELLOW);
        deviceStateColors.put(DeviceState.STOPPED, Color.BLACK);
        deviceStateColors.put(DeviceState.WAITING, UiConstants.YELLOW);
        deviceStateColors.put(DeviceState.OPEN, UiConstants.GREEN);
        deviceStateColors.put(DeviceState.SHUT, Color.BLACK);
        deviceStateColors.put(DeviceState.TRANSIT, UiConstants.YELLOW);
        deviceStateColors.put(DeviceState.ERROR, UiConstants.RED);
        deviceStateColors.put(DeviceState.OFFLINE, UiConstants.BLUE);
    }

    private final CommandSender sender;

    private final UiUtilities uiUtils;

    private SystemStatusPanel sysStatPanel;

    /**
     * State most recently handed to an UpdateVacState. It is set when the runnable is built, on
     * the caller's thread, before the event thread shows it. handleRadioButton reads it to restore
     * a refused switch change. It stays null until the first update.
     */
    private VacSysState last_vs;

    private final JPanel headPanel = new JPanel();

    /**
     * A single logger is shared by the radio and button handlers and by the update runnable.
     */
    private static final Logger LOG = Logger.getLogger(PumpCartControlPanel.class.getName());

    private JRadioButton pumpOn = new JRadioButton();

    private JRadioButton pumpOff = new JRadioButton();

    private JRadioButton ventOn = new JRadioButton();

    private JRadioButton ventOff = new JRadioButton();

    /**
     * Vent pulse period in seconds, as labelled. The Pulse Venting button sends it. It starts at 1
     * and is first shown as "0001".
     */
    private int pulseVentTime = 1;

    private JButton pulseVent = new JButton();

    private TextFieldX pulseVentPeriodTextField;

    private final JLabel pulseVentPeriodLabel = new JLabel("Pulse Period: ");

    private final JLabel pulseVentPeriodUnitsLabel = new JLabel("            sec");

    /**
     * Pump pulse period in seconds. The Pulse Pumping button sends it. It is set only by editing
     * the "PP" field.
     */
    private int pulsePumpTime = 1;

    private JButton pulsePump = new JButton();

    /**
     * Lower pressure limit, kept locally and sent with setMinPumpPressure only when an edit
     * parses. Each state update redisplays this local value, not a value read from the state.
     */
    private double minPumpPressure = 0;

    private TextFieldX pulsePumpPeriodTextField;

    private final JLabel pulsePumpPeriodLabel = new JLabel("Pulse Period: ");

    private final JLabel pulsePumpPeriodUnitsLabel = new JLabel("            sec");

    /**
     * Upper vent pressure limit in Torr. The field first shows it as "770.00". A successful edit
     * replaces it and sends it with setMaxVentPressure.
     */
    private double maxVentPressure = 770;

    private TextFieldX maxVentPressureTextField;

    private final JLabel maxVentPressureLabel = new JLabel("Max Vent P: ");

    private final JLabel maxVentPressureUnitsLabel = new JLabel("               Torr");

    private TextFieldX minPumpPressureTextField;

    private final JLabel minPumpPressureLabel = new JLabel("Min Pump P: ");

    private final JLabel minPumpPressureUnitsLabel = new JLabel("               Torr");

    private JButton abortPump = new JButton();

    private JButton abortVent = new JButton();

    private TextFieldX cryoPrTextField;

    private TextFieldX cryoTurboPrTextField;

    private TextFieldX cryoFlinePrTextField;

    private TextFieldX hxPrTextField;

    private TextFieldX hxTurboPrTextField;

    private TextFieldX hxFlinePrTextField;

    private TextFieldX pcPrTextField;

    private TextFieldX pcPrTextField2;

    private TextFieldX refPrTextField;

    private TextFieldX ventingTextField;

    private TextFieldX cyclingTextField;

    private TextFieldX cryoValveTextField;

    private TextFieldX hxValveTextField;

    private TextFieldX prRefSrcTextField;

    private JPanel pumpCartPanel;

    private ButtonGroup pgroup = new ButtonGroup();

    private ButtonGroup vgroup = new ButtonGroup();

    /**
     * Latest state for onCommandReject, which can run on a non-event thread. It is volatile so
     * that a reply thread sees the newest assignment.
     */
    private volatile VacSysState vacState;

    /**
     * Guards the store-and-queue pair in updatePanel, so that concurrent callers queue their
     * runnables in the same order in which they write vacState.
     */
    private final Object vacStateLock = new Object();

    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     *
     * @param cons the command sender
     */
    public PumpCartControlPanel(CommandSender cons) {
        // Built before initComponents, because every radio button, button and field is created
        // through this helper with this panel as its action handler.
        uiUtils = new UiUtilities(this);

        sender = cons;

        initComponents();

        // The runnable is run at once on the constructing thread, not queued as in disablePanel.
        new DisablePanel().run();
    }

    /**
     * Initializes the panel contents.
     */
    public void initPanel() {

        // Request the current state; the reply updates the panel.
        sender.sendCommand(true, null, CMND_GET_STATE);
    }

    /**
     * Handle a command reply.
     *
     * @param reply the command's reply object.
     * @param path the device path.
     * @param command the command itself.
     * @param args the command's arguments.
     */
    @Override
    public void onCommandReply(Object reply, String path, String command, Object[] args) {
        // Every reply delivered here is cast to VacSysState. A reply of any other type throws
        // ClassCastException before the panel changes.
        updatePanel((VacSysState) reply);
    }

    /**
     * Handle a command reject. Unless the rejected command is the state
     * request, the last known state is displayed again.
     *
     * @param path the device path.
     * @param command the command.
     * @param args the command's arguments
     */
    @Override
    public void onCommandReject(String path, String command, Object[] args) {
        // A rejected command redisplays the stored state, which puts any radio button the user
        // clicked back to the reported switch state. A rejected state request, or a reject before
        // any state is stored, is not redisplayed.
        if (!command.equals(CMND_GET_STATE) && vacState != null) {
            updatePanel(vacState);
        }
    }

    /**
     * Update the information in the panel.
     *
     * @param vss the vacuum subsystem status object containing the data to
     * display.
     */
    public void updatePanel(VacSysState vss) {
        // Holding the lock across both statements ties the order of stored states to the order of
        // queued updates. Suppose two threads store A and then B. The event thread then shows A
        // and then B, ending on the same B that vacState holds.
        synchronized(vacStateLock) {
            vacState = vss;
            SwingUtilities.invokeLater(new UpdateVacState(vss));
        }
    }

    /**
     * Disable the important parts of the panel.
     */
    public void disablePanel() {
        // Queued to the event thread, so it may be called from any thread.
        SwingUtilities.invokeLater(new DisablePanel());
    }

    /**
     * Create/lay out panel components.
     */
    private void initComponents() {

        // Receives the tick time of each state in UpdateVacState.run.
        sysStatPanel = new SystemStatusPanel(sender, "MonitorControl", true);

        // The names PON, POFF, VON and VOFF are what handleRadioButton dispatches on. The first
        // letter picks the switch, and "OFF" in the name picks the direction.
        pumpOn = uiUtils.newRadioButton("On", "PON", true);
        pumpOff = uiUtils.newRadioButton("Off", "POFF");
        // Each ButtonGroup allows at most one selected button per switch. UpdateVacState clears
        // the group before it selects the reported one.
        pgroup.add(pumpOn);
        pgroup.add(pumpOff);

        ventOn = uiUtils.newRadioButton("On", "VON", true);
        ventOff = uiUtils.newRadioButton("Off", "VOFF");
        vgroup.add(ventOn);
        vgroup.add(ventOff);

        // Placeholder text shown in each pressure field until the first state update replaces it.
        final String prValsSpace = "awaiting update";

        cryoPrTextField = uiUtils.newTextFieldX(prValsSpace, "CRPTF", TextFieldX.TYPE_TEXT, true);
        cryoTurboPrTextField = uiUtils.newTextFieldX(prValsSpace, "CRTPTF", TextFieldX.TYPE_TEXT, true);
        cryoFlinePrTextField = uiUtils.newTextFieldX(prValsSpace, "CRFPTF", TextFieldX.TYPE_TEXT, true);

        hxPrTextField = uiUtils.newTextFieldX(prValsSpace, "CPTF", TextFieldX.TYPE_TEXT, true);
        hxTurboPrTextField = uiUtils.newTextFieldX(prValsSpace, "HXTPTF", TextFieldX.TYPE_TEXT, true);
        hxFlinePrTextField = uiUtils.newTextFieldX(prValsSpace, "HXFPTF", TextFieldX.TYPE_TEXT, true);

        pcPrTextField = uiUtils.newTextFieldX(prValsSpace, "PCCFPF", TextFieldX.TYPE_TEXT, true);
        pcPrTextField2 = uiUtils.newTextFieldX(prValsSpace, "PCC2FPF", TextFieldX.TYPE_TEXT, true);
        refPrTextField = uiUtils.newTextFieldX(prValsSpace, "REFCFPF", TextFieldX.TYPE_TEXT, true);

        ventingTextField = uiUtils.newTextFieldX("------------", "VTF", TextFieldX.TYPE_TEXT, true);
        cyclingTextField = uiUtils.newTextFieldX("------------", "CTF", TextFieldX.TYPE_TEXT, true);

        cryoValveTextField  = uiUtils.newTextFieldX("--------------", "CVTF", TextFieldX.TYPE_TEXT, true);
        hxValveTextField = uiUtils.newTextFieldX("--------------", "HVTF", TextFieldX.TYPE_TEXT, true);
        prRefSrcTextField = uiUtils.newTextFieldX("------------------------", "HVTF", TextFieldX.TYPE_TEXT, true);

        abortVent = uiUtils.newButton("Abort Venting", "abortVent", true);

        pulseVent = uiUtils.newButton("Pulse Venting", "pulseVent", true);
        pulseVentPeriodLabel.setFont(FONT);
        // Padded to four digits with zeros, so the initial period of 1 shows as "0001". After an
        // edit, handleTextFieldX redisplays it unpadded.
        pulseVentPeriodTextField =
                uiUtils.newTextFieldX(String.format("%04d", pulseVentTime), "VP", TextFieldX.TYPE_TEXT, true);

        abortPump = uiUtils.newButton("Abort Pumping", "abortPump", true);

        pulsePump = uiUtils.newButton("Pulse Pumping", "pulsePump", true);
        pulsePumpPeriodLabel.setFont(FONT);
        pulsePumpPeriodTextField =
                uiUtils.newTextFieldX(String.format("%04d", pulsePumpTime), "PP", TextFieldX.TYPE_TEXT, true);

        maxVentPressureLabel.setFont(FONT);
        // The %06.2f format zero-pads to six characters, so 770 shows as "770.00" and 0 as
        // "000.00". Later refreshes use %6.2f, which pads with spaces instead, so 0 then shows as
        // "  0.00".
        maxVentPressureTextField =
            uiUtils.newTextFieldX(String.format("%06.2f", maxVentPressure), "MXV", TextFieldX.TYPE_TEXT, true);
        minPumpPressureLabel.setFont(FONT);
        minPumpPressureTextField =
            uiUtils.newTextFieldX(String.format("%06.2f", minPumpPressure), "MNP", TextFieldX.TYPE_TEXT, true);

        pulsePumpPeriodUnitsLabel.setFont(FONT);

        /* ********************* header Panel ***************************************************/

        headPanel.setLayout(new GridBagLayout());

        // Pump Cart Control panel
        pumpCartPanel = UiUtilities.newBorderedPanel("Pump Cart");
        // A single constraints object is reused for every cell. Each add copies its current gridx
        // and gridy, so the increments between adds decide the layout.
        GridBagConstraints gbpc = new GridBagConstraints();

        gbpc.anchor = GridBagConstraints.WEST;
        gbpc.insets = new Insets(0, 0, 4, 4);
        gbpc.gridx = 0;
        gbpc.gridy = 0;

        {
            gbpc.anchor = GridBagConstraints.WEST;
            gbpc.insets.left = 5;

            //cryopump
            pumpCartPanel.add(UiUtilities.newLabel("Cryo P: ", SwingConstants.CENTER), gbpc);
            gbpc.gridx++;
            pumpCartPanel.add(cryoPrTextField, gbpc);
            gbpc.gridx++;
            pumpCartPanel.add(UiUtilities.newLabel("Hx P: ", SwingConstants.CENTER), gbpc);
            gbpc.gridx++;
            pumpCartPanel.add(hxPrTextField, gbpc);
            gbpc.gridy++;
            gbpc.gridx = 0;
            pumpCartPanel.add(UiUtilities.newLabel("Cryo Turbo P: ", SwingConstants.CENTER), gbpc);
            gbpc.gridx++;
            pumpCartPanel.add(cryoTurboPrTextField, gbpc);
            gbpc.gridx++;
            pumpCartPanel.add(UiUtilities.newLabel("Hx Turbo P: ", SwingConstants.CENTER), gbpc);
            gbpc.gridx++;
            pumpCartPanel.add(hxTurboPrTextField, gbpc);
            gbpc.gridy++;
            gbpc.gridx = 0;
            pumpCartPanel.add(UiUtilities.newLabel("Cryo Foreline P: ", SwingConstants.CENTER), gbpc);
            gbpc.gridx++;
            pumpCartPanel.add(cryoFlinePrTextField, gbpc);
            gbpc.gridx++;
            pumpCartPanel.add(UiUtilities.newLabel("Hx Foreline P: ", SwingConstants.CENTER), gbpc);
            gbpc.gridx++;
            pumpCartPanel.add(hxFlinePrTextField, gbpc);
            gbpc.gridy++;
            gbpc.gridx = 0;
            pumpCartPanel.add(UiUtilities.newLabel("" + "Pump Cart Pressure: ", SwingConstants.CENTER), gbpc);
            gbpc.gridx++;
            pumpCartPanel.add(pcPrTextField, gbpc);
            gbpc.gridx++;
            pumpCartPanel.add(UiUtilities.newLabel("Pump Cart Pressure: ", SwingConstants.CENTER), gbpc);
            gbpc.gridx++;
            pumpCartPanel.add(pcPrTextField2, gbpc);
            gbpc.gridx++;
            gbpc.gridy++;
            gbpc.gridx = 0;
            pumpCartPanel.add(UiUtilities.newLabel(" ", SwingConstants.CENTER), gbpc);
            gbpc.gridx = 0;
            pumpCartPanel.add(UiUtilities.newLabel("Cryo Foreline Valve: ", SwingConstants.CENTER), gbpc);
            gbpc.gridx++;
            pumpCartPanel.add(cryoValveTextField, gbpc);
            gbpc.gridx++;
            pumpCartPanel.add(UiUtilities.newLabel("HX Foreline Valve: ", SwingConstants.CENTER), gbpc);
            gbpc.gridx++;
            pumpCartPanel.add(hxValveTextField, gbpc);
            gbpc.gridy++;
            // gridx is 3 after the valve row, so this moves it back to column 1. The spacer and
            // the "Pump Cart Control" heading below therefore sit under the first value column.
            gbpc.gridx -= 2;
            pumpCartPanel.add(UiUtilities.newLabel(" ", SwingConstants.CENTER), gbpc);

            // pump
            gbpc.gridy++;
            pumpCartPanel.add(UiUtilities.newLabel("Pump Cart Control", SwingConstants.CENTER), gbpc);
            gbpc.gridy++;
            // Pump row: status field in column 1, On and Off radios in columns 2 and 3.
            gbpc.gridx = 0;
            pumpCartPanel.add(UiUtilities.newLabel("Pump State: ", SwingConstants.CENTER), gbpc);
            gbpc.gridx++;
            pumpCartPanel.add(cyclingTextField, gbpc);
            gbpc.gridx++;
            pumpCartPanel.add(pumpOn, gbpc);
            gbpc.gridx++;
            pumpCartPanel.add(pumpOff, gbpc);

            gbpc.gridx = 0;
            gbpc.gridy++;
            pumpCartPanel.add(UiUtilities.newLabel("Pulse pump: ", SwingConstants.CENTER), gbpc);
            gbpc.gridx++;
            pumpCartPanel.add(pulsePumpPeriodTextField, gbpc);
            // This label is added with unchanged constraints, so it shares column 1 with the
            // period field. The leading spaces in its text push "sec" toward the right of that
            // cell.
            pumpCartPanel.add(pulsePumpPeriodUnitsLabel, gbpc);
            gbpc.gridx++;
            pumpCartPanel.add(pulsePump, gbpc);
            gbpc.gridx++;
            pumpCartPanel.add(abortPump, gbpc);

            // vent
            gbpc.gridy++;
            pumpCartPanel.add(UiUtilities.newLabel(" ", SwingConstants.CENTER), gbpc);
            gbpc.gridy++;
            gbpc.gridx = 0;
            pumpCartPanel.add(UiUtilities.newLabel("Venting State: ", SwingConstants.CENTER), gbpc);
            gbpc.gridx++;
            pumpCartPanel.add(ventingTextField, gbpc);

            gbpc.gridx++;
            pumpCartPanel.add(ventOn, gbpc);
            gbpc.gridx++;
            pumpCartPanel.add(ventOff, gbpc);

            gbpc.gridx = 0;
            gbpc.gridy++;
            pumpCartPanel.add(UiUtilities.newLabel("Pulse vent: ", SwingConstants.CENTER), gbpc);
            gbpc.gridx++;
            pumpCartPanel.add(pulseVentPeriodTextField, gbpc);
            pumpCartPanel.add(pulseVentPeriodUnitsLabel, gbpc);
            gbpc.gridx++;
            pumpCartPanel.add(pulseVent, gbpc);
            gbpc.gridx++;
            pumpCartPanel.add(abortVent, gbpc);
            // Reset to column 0 before the spacer and the reference source row, whose label is
            // placed at column 0 without another reset.
            gbpc.gridx = 0;
            gbpc.gridy++;
            pumpCartPanel.add(UiUtilities.newLabel(" ", SwingConstants.CENTER), gbpc);
            gbpc.gridy++;
            pumpCartPanel.add(UiUtilities.newLabel("Press Ref Src:", SwingConstants.CENTER), gbpc);
            gbpc.gridx++;
            pumpCartPanel.add(prRefSrcTextField, gbpc);
            gbpc.gridx++;
            pumpCartPanel.add(UiUtilities.newLabel("Ref. Pressure: ", SwingConstants.CENTER), gbpc);
            gbpc.gridx++;
            pumpCartPanel.add(refPrTextField, gbpc);
            gbpc.gridy++;
            gbpc.gridx = 0;
            pumpCartPanel.add(UiUtilities.newLabel("Max Vent Pressure: ", SwingConstants.CENTER), gbpc);
            gbpc.gridx++;
            pumpCartPanel.add(maxVentPressureTextField, gbpc);
            pumpCartPanel.add(maxVentPressureUnitsLabel, gbpc);
            gbpc.gridx++;
            pumpCartPanel.add(UiUtilities.newLabel("Min Pump Pressure: ", SwingConstants.CENTER), gbpc);
            gbpc.gridx++;
            pumpCartPanel.add(minPumpPressureTextField, gbpc);
            pumpCartPanel.add(minPumpPressureUnitsLabel, gbpc);
        }

        /* ********************** Main Panel **************************************************** */

        setLayout(new GridBagLayout());
        GridBagConstraints gbm = new GridBagConstraints();

        // Six pixels above and below the bordered panel. NORTH keeps it at the top when the panel
        // is taller than its contents.
        gbm.insets = new Insets(6, 0, 6, 0);
        gbm.anchor = GridBagConstraints.NORTH;

        // Pump cart panel
        gbm.gridx = 0;
        gbm.gridy = 0;
        add(pumpCartPanel, gbm);
    }

    /**
     * Handles any updates to radio button settings.
     *
     * @param name the name of the radio button (component name)
     */
    @Override
    public void handleRadioButton(String name) {
        LOG.log(Level.INFO, "button name = " + name);
        LOG.log(Level.INFO, "last venting switch state" + (last_vs != null ? last_vs.getPumpCartVentingSwitchState() : null));
        // Radios are told apart by the first character of their name, so a name must be non-empty.
        // 'P' covers PON and POFF, and 'V' covers VON and VOFF. Any other name is ignored.
        if (name.charAt(0) == 'P') {

            if (name.contains("OFF")) {
                // Choosing Off sends pumpOn with false, whether or not the On radio is enabled.
                sender.sendCommand("PumpCart", "pumpOn", new Object[] {false});

            } else if (pumpOn.isEnabled()){
                // While the On radio is enabled, choosing On sends pulsePump with -1 as its
                // argument, not the entered pump period.
                sender.sendCommand("PumpCart", "pulsePump", -1);
            }
            // so a state change was attempted while in pumping routine

            else {
                // With On disabled, the click is refused locally. On is re-enabled and the pair is
                // reset to the last reported switch state. If no state has arrived yet, the group
                // is left with nothing selected.
                pumpOn.setEnabled(true);
                pgroup.clearSelection();
                if (last_vs != null) {
                    pumpOn.setSelected(last_vs.getPumpCartPumpingSwitchState());
                    pumpOff.setSelected(!last_vs.getPumpCartPumpingSwitchState());
                    LOG.log(Level.INFO, "pump switch state change rejected. State remains at "+last_vs.getPumpCartPumpingSwitchState());
                }

            }
        } else if (name.charAt(0) == 'V') {

            // The vent radios follow the same rules as the pump pair. Off sends openVentValve with
            // false, and On sends pulseVentValve with -1.
            if (name.contains("OFF")) {
                sender.sendCommand("PumpCart", "openVentValve", new Object[]{false});
            } else if (ventOn.isEnabled()){
                sender.sendCommand("PumpCart", "pulseVentValve", new Object[]{-1});
            }
            // so a state change was attempted while in venting routine
            else {
                ventOn.setEnabled(true);
                vgroup.clearSelection();
                if (last_vs !=null ) {
                    ventOn.setSelected(last_vs.getPumpCartVentingSwitchState());
                    ventOff.setSelected(!last_vs.getPumpCartVentingSwitchState());
                    LOG.log(Level.INFO, "vent switch state change rejected. State remains at "+last_vs.getPumpCartVentingSwitchState() );
                }
            }
        }
    }

    /**
     * Handles button actions.
     *
     * @param name the name of the button (component name)
     */
    @Override
    public void handleButton(String name) {
        LOG.severe("button name = " + name);
        // Names are matched by substring, in this order. The four names made in initComponents
        // each contain only their own key, so exactly one branch runs for each of them.
        if (name.contains("pulseVent")) {
            // Sends the period held at click time. The field's last committed edit sets that
            // value, which may be 0 after text that failed to parse.
            sender.sendCommand("PumpCart", "pulseVentValve", new Object[] {pulseVentTime});
        } else if (name.contains("pulsePump")) {
            sender.sendCommand("PumpCart", "pulsePump", new Object[]
            {pulsePumpTime});
        } else if (name.contains("abortVent")) {
            // The abort commands take no arguments.
            sender.sendCommand("PumpCart", "abortVent");
        } else if (name.contains("abortPump")) {
            sender.sendCommand("PumpCart", "abortPump");
        }
    }

    /**
     * Runnable class to run on AWT thread to update panel contents.
     */
    class UpdateVacState implements Runnable {

        /**
         * Object containing latest vacuum subsystem state.
         */
        private final VacSysState vs;

        /**
         * Constructor.
         *
         * @param vs the latest state object
         */
        UpdateVacState(VacSysState vs) {
            this.vs = vs;
            // Recorded in the constructor, on the thread that calls updatePanel. handleRadioButton
            // therefore sees the newest state as soon as it is queued, even before this runnable
            // has run.
            last_vs = vs;
        }

        @Override
        public void run() {

            // Update system status (tickMillis)
            sysStatPanel.updatePanel(vs.getTickMillis());

            // Update pressures
            cryoPrTextField.update(String.format("%7.3g", vs.getCryoPress()), true);
            // %7.3g gives three significant digits in at least seven characters and switches to
            // exponent form for small values. For example, 1.234e-6 shows as "1.23e-06".
            cryoTurboPrTextField.update(String.format("%7.3g", vs.getCryoTurboPress()), true);
            cryoFlinePrTextField.update(String.format("%7.3g", vs.getCryoFlinePress()), true);

            hxPrTextField.update(String.format("%7.3g", vs.getHXPress()), true);
            hxTurboPrTextField.update(String.format("%7.3g", vs.getHXTurboPress()), true);
            hxFlinePrTextField.update(String.format("%7.3g", vs.getHXFlinePress()), true);

            pcPrTextField.update(String.format("%7.3g", vs.getPCPress()), true);
            pcPrTextField2.update(String.format("%7.3g", vs.getPCPress()), true);
            refPrTextField.update(String.format("%7.3g", vs.getPCTargetPressure()), true);

            // pump cart
            Color color = Color.BLACK;
            // A NaN pump cart pressure marks the cart as offline. Both status fields then read
            // "Offline", and the status fields, radio buttons and pulse buttons all turn yellow.
            // Otherwise they are black.
            if (Double.isNaN(vs.getPCPress())) {
                ventingTextField.update("Offline", true);
                cyclingTextField.update("Offline", true);
                color = UiConstants.YELLOW;
            } else {
                // Only an exact 0.0 reads "Off". Any other value, including NaN, reads "Active".
                ventingTextField.update((vs.getVentingStatus() == 0.0 ? "Off" : "Active"), true);
                cyclingTextField.update((vs.getCyclingStatus() == 0.0 ? "Off" : "Active"), true);
            }
            ventingTextField.setForeground(color);
            cyclingTextField.setForeground(color);

            // cartControl valve states
            cryoValveTextField.update(vs.getCryoForelineValveStatus(), true);
            hxValveTextField.update(vs.getHXForelineValveStatus(), true);

            // set reference pressure source
            prRefSrcTextField.update(vs.getPCTargetPressureSrc(), true);

            // Update pumping parameters
            maxVentPressureTextField.update(String.format("%6.2f", maxVentPressure), true);
            minPumpPressureTextField.update(String.format("%6.2f", minPumpPressure), true);

            // Update pumping state
            pgroup.clearSelection();
            pumpOn.setSelected(vs.getPumpCartPumpingSwitchState());
            pumpOff.setSelected(!vs.getPumpCartPumpingSwitchState());
            LOG.log(Level.FINE, "pump switch state = " + vs.getPumpCartPumpingSwitchState());
            pumpOn.setForeground(color);
            pumpOff.setForeground(color);

            // Update venting state
            vgroup.clearSelection();
            ventOn.setSelected(vs.getPumpCartVentingSwitchState());
            ventOff.setSelected(!vs.getPumpCartVentingSwitchState());
            LOG.log(Level.FINE, "vent switch state = " + vs.getPumpCartVentingSwitchState());
            ventOn.setForeground(color);
            ventOff.setForeground(color);

            // button colors
            pulseVent.setForeground(color);
            pulsePump.setForeground(color);
        }
    }

    /**
     * Handles any update to text fields
     *
     * @param name the name of the text field, which is mapped to a specific
     * component
     * @param value the user-entered value
     */
    public void handleTextFieldX(String name, Object value) {
        // Field names are matched by substring, so the first key found wins. VP is the vent
        // period, PP the pump period, MXV the maximum vent pressure and MNP the minimum pump
        // pressure.
        if (name.contains("VP")) {
            try {
                // Read in decimal, so editing the padded "0001" to "0010" gives 10. Any text that
                // fails to parse sets the period to 0, and the Pulse button will then send that 0.
                pulseVentTime = Integer.parseInt((String) value);
            } catch (NumberFormatException nfe) {
                pulseVentTime = 0;
            }
            // Redisplayed with %d. Entering "0010" therefore shows "10", and text that fails to
            // parse shows "0".
            pulseVentPeriodTextField.update(String.format("%d", pulseVentTime), true);
        } else if (name.contains("PP")) {
            try {
                // Same rule as the vent period. For example, entering "5" sets 5 seconds for the
                // next Pulse Pumping click, and text that fails to parse sets 0.
                pulsePumpTime = Integer.parseInt((String) value);
            } catch (NumberFormatException nfe) {
                pulsePumpTime = 0;
            }
            pulsePumpPeriodTextField.update(String.format("%d", pulsePumpTime), true);
        } else if (name.contains("MXV")) {
            try {
                // If parsing fails, the old limit is kept and no command is sent. The field is
                // then reset to that old value, so entering "abc" over 770 shows "770.00" again.
                maxVentPressure = Double.parseDouble((String) value);
                sender.sendCommand("PumpCart", "setMaxVentPressure", new Object[] {maxVentPressure});
            } catch (NumberFormatException e) {
            }
            maxVentPressureTextField.update(String.format("%6.2f", maxVentPressure), true);
        } else if (name.contains("MNP")) {
            try {
                // Same handling as the maximum: only a value that parses is stored and sent with
                // setMinPumpPressure.
                minPumpPressure= Double.parseDouble((String) value);
                sender.sendCommand("PumpCart", "setMinPumpPressure", new Object[] {minPumpPressure});
            } catch (NumberFormatException e) {
            }
            // Runs on both paths, so the field always ends up showing the stored limit in %6.2f
            // form, for example "  5.00" for 5.
            minPumpPressureTextField.update(String.format("%6.2f", minPumpPressure), true);
        }
    }

    /**
     * Runnable class to run on AWT thread to disable panel contents.
     */
    class DisablePanel implements Runnable {

        /**
         * Constructor.
         */
        DisablePanel() {
        }

        /**
         * Currently does nothing.
         */
        @Override
        public void run() {
        }
    }
}
