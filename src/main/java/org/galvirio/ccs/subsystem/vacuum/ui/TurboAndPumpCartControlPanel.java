/*
 * A Swing panel that shows vacuum-system pressures, valve status and the switch and device states
 * of two turbo pumps and a pump cart, and turns clicks and text edits into commands sent through a
 * CommandSender. initPanel asks for the full state; the reply, and any state pushed in from
 * outside, goes to updatePanel, which stores it under a lock and queues an UpdateVacState on the
 * Swing event thread to refresh fields, radio selections and colors. User input comes back through
 * the UiUtilities.ActionHandler callbacks, keyed by the action names given to each component in
 * initComponents. When a control command is rejected, the last stored state is redrawn.
 * initComponents has to run before any update, because UpdateVacState writes to the components it
 * creates.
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
import org.galvirio.ccs.subsystem.vacuum.constants.SwitchState;
import org.galvirio.ccs.subsystem.vacuum.data.VacSysState;

/**
 * Control panel for the turbo pumps and the pump cart.
 */
@SuppressWarnings("LeakingThisInConstructor")
public class TurboAndPumpCartControlPanel extends javax.swing.JPanel implements UiUtilities.ActionHandler, CommandSender.ReplyHandler {

    /**
     * Bold 12-point font applied to the period, pulse-count and pressure-limit labels in
     * initComponents.
     */
    static final Font FONT = new Font("Tahoma", Font.BOLD, 12);
    /**
     * Command name used twice: initPanel sends it to request a full state, and onCommandReject
     * compares against it to tell a rejected state request from a rejected control command.
     */
    private static final String CMND_GET_STATE = "getVacuumState";

    private static final int SWTP_PUMP = 0;
    private static final int SWTP_VALVE = 1;
    private static final String DSAB_TEXT = "DSAB";
    /**
     * Status label for the cryo turbo. initComponents sets it to OFFLINE in blue, and each
     * UpdateVacState rewrites its text and color from switch index 0. The HX label below works the
     * same way from index 9.
     */
    private final JLabel cryoTurboSwitchStatus = new JLabel("offline");
    private final JLabel hxTurboSwitchStatus = new JLabel("offline");

    /**
     * Colors for the switch-level states OFF, ON and OFFLINE. They are used when a turbo's switch
     * is OFFLINE or it reports no device state.
     */
    private final static Map<SwitchState, Color> switchStateColors = new HashMap<>();
    /**
     * Colors for device states: green for NORMAL and OPEN; yellow for STARTNG, BRAKING, WAITING
     * and TRANSIT; red for FAILED and ERROR; black for AUTOTUN, STOPPED and SHUT; blue for
     * OFFLINE.
     */
    private static final Map<DeviceState, Color> deviceStateColors;

    private final CommandSender sender;
    private final UiUtilities uiUtils;
    private SystemStatusPanel sysStatPanel;
    private VacSysState last_vs;
    private final JPanel headPanel = new JPanel();

    static {
        // Both maps are filled once at class load. No other code in this class writes to them, so
        // after this block they are only read.
        switchStateColors.put(SwitchState.OFF, Color.BLACK);
        switchStateColors.put(SwitchState.ON, UiConstants.GREEN);
        switchStateColors.put(SwitchState.OFFLINE, UiConstants.BLUE);

        deviceStateColors = new HashMap<>();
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
    private static final Logger LOG = Logger.getLogger(TurboAndPumpCartControlPanel.class.getName());

    private static final long serialVersionUID = 1L;

    /**
     * Passing this to UiUtilities makes the panel the handler for every button, radio button and
     * text field that uiUtils creates, so that assignment has to come before initComponents. When
     * the constructor returns, all components exist, but no system state is shown until initPanel
     * or updatePanel is called.
     */
    public TurboAndPumpCartControlPanel(CommandSender cons) {
        this.uiUtils = new UiUtilities(this);
        this.sender = cons;
        initComponents();
        new DisablePanel().run();
    }

    public void initPanel() {
        // Requests the full vacuum state. The answer arrives in onCommandReply, which passes it to
        // updatePanel.
        sender.sendCommand(true, null, CMND_GET_STATE);
    }

    @Override
    public void onCommandReply(Object reply, String path, String command, Object[] args) {
        // The reply is cast to VacSysState whichever command it answers.
        updatePanel((VacSysState) reply);
    }

    @Override
    public void onCommandReject(String path, String command, Object[] args) {
        // A rejected control command, such as a switch change, causes the last stored state to be
        // redrawn, which sets the clicked radio buttons back to what the system last reported. A
        // rejected state request redraws nothing. Before any state has arrived, vacState is null
        // and the view is left as it is.
        if (!command.equals(CMND_GET_STATE)) {
            if (vacState != null) updatePanel(vacState);
        }
    }

    /**
     * Callable from any thread. It records the state under vacStateLock and queues the Swing work
     * on the event thread, so it touches no component itself. Building the UpdateVacState also
     * sets last_vs, which the radio-button handler uses to restore rejected selections.
     */
    public void updatePanel(VacSysState vss) {
        synchronized (vacStateLock) {
            this.vacState = vss;
            SwingUtilities.invokeLater(new UpdateVacState(vss));
        }
    }

    public void disablePanel() {
        SwingUtilities.invokeLater(new DisablePanel());
    }
    // GUI components
    private JRadioButton pumpOn = new JRadioButton();
    private JRadioButton pumpOff = new JRadioButton();
    private JRadioButton ventOn = new JRadioButton();
    private JRadioButton ventOff = new JRadioButton();
    private JRadioButton cryoTurboPumpOn = new JRadioButton();
    private JRadioButton cryoTurboPumpOff = new JRadioButton();
    private JRadioButton cryoTurboVentOn = new JRadioButton();
    private JRadioButton cryoTurboVentOff = new JRadioButton();
    private JButton cryoCloseTurboVent = new JButton();
    private JRadioButton hxTurboPumpOn = new JRadioButton();
    private JRadioButton hxTurboPumpOff = new JRadioButton();
    private JRadioButton hxTurboVentOn = new JRadioButton();
    private JRadioButton hxTurboVentOff = new JRadioButton();
    private JButton hxCloseTurboVent = new JButton();

    /**
     * Pulse-venting period in seconds, per its unit label. It is set from the VP field and sent
     * only when the Pulse Venting button is pressed.
     */
    private int pulseVentTime=1;
    private JButton pulseVent = new JButton();

    /**
     * Vent pulse count for the cryo turbo. Unlike the two periods, an edit to this count is sent
     * at once with setVentPulseCnt; the HX count below works the same way.
     */
    private int pulseCryoTurboVentCnt=1;
    private JButton closeCryoTurboVent = new JButton();
    private JButton pulseCryoTurboVent = new JButton();
    
    private int pulseHXTurboVentCnt=1;
    private JButton closeHXTurboVent = new JButton();
    private JButton pulseHXTurboVent = new JButton();
    
    private final JLabel pulseCryoTurboVentCntLabel = new JLabel("Cryo Pulses: ");
    private final JLabel pulseCryoTurboVentCntUnitsLabel = new JLabel("Cnt");
    private TextFieldX pulseCryoTurboVentCntTextField;
    
    private final JLabel pulseHXTurboVentCntLabel = new JLabel("HX Pulses: ");
    private final JLabel pulseHXTurboVentCntUnitsLabel = new JLabel("Cnt");
    private TextFieldX pulseHXTurboVentCntTextField;
    
    private TextFieldX pulseVentPeriodTextField;
    private final JLabel pulseVentPeriodLabel = new JLabel("Pulse Period: ");
    private final JLabel pulseVentPeriodUnitsLabel = new JLabel("            sec");
    
    /**
     * Pulse-pumping period in seconds. It is set from the PP field and sent only with the Pulse
     * Pumping button.
     */
    private int pulsePumpTime=1;
    private JButton pulsePump = new JButton();

    /**
     * Pressure limits in Torr, per the unit labels. They supply the fields' first text and are
     * replaced by valid edits, while each UpdateVacState writes the system's own limits into the
     * same fields.
     */
    private double minPumpPressure = 0.;
    private TextFieldX pulsePumpPeriodTextField;
    private final JLabel pulsePumpPeriodLabel = new JLabel("Pulse Period: ");
    private final JLabel pulsePumpPeriodUnitsLabel = new JLabel("            sec");

    private double maxVentPressure = 770.;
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

    private JPanel pcPanel;
    private JPanel tPanel;
    
    // wire up the button group for Pumping state
    private ButtonGroup pgroup = new ButtonGroup();
    // wire up the button group for Venting state
    private ButtonGroup vgroup = new ButtonGroup();
    // wire up the button group for Cryo Turbo Pumping state
    private ButtonGroup cryotpgroup = new ButtonGroup();
    // wire up the button group for Cryo Turbo Venting state
    private ButtonGroup cryotvgroup = new ButtonGroup();
    // wire up the button group for HX Turbo Pumping state
    private ButtonGroup hxtpgroup = new ButtonGroup();
    // wire up the button group for HX Turbo Venting state
    private ButtonGroup hxtvgroup = new ButtonGroup();
    
    // END GUI components
    private volatile VacSysState vacState; // last device state
    /**
     * Guards writing vacState and queueing its refresh as one step. Because invokeLater runs tasks
     * in the order they were queued, concurrent updatePanel calls refresh the screen in the same
     * order vacState was written. vacState is volatile, so readers outside the lock see the latest
     * write.
     */
    private final Object vacStateLock = new Object();

    /**
     * A one-shot refresh task. It holds a single VacSysState and, when run on the event thread,
     * copies it into every display field, radio selection and status color.
     */
    class UpdateVacState implements Runnable {

        private final VacSysState vs;

        UpdateVacState(VacSysState vs) {
            this.vs = vs;
            // last_vs is set here, on the thread calling updatePanel and under its lock, rather
            // than in run. That way last_vs already holds the newest state before the queued
            // refresh runs.
            last_vs = vs;
        }

        @Override
        public void run() {
            sysStatPanel.updatePanel(vs.getTickMillis());
            // Each pressure is formatted with %7.3g, which keeps three significant digits; a small
            // value such as 0.0000123 appears in exponent form as 1.23e-05.
            cryoPrTextField.update(String.format("%7.3g", vs.getCryoPress()), true);
            cryoTurboPrTextField.update(String.format("%7.3g", vs.getCryoTurboPress()), true);
            cryoFlinePrTextField.update(String.format("%7.3g", vs.getCryoFlinePress()), true);
            hxPrTextField.update(String.format("%7.3g", vs.getHXPress()), true);
            hxTurboPrTextField.update(String.format("%7.3g", vs.getHXTurboPress()), true);
            hxFlinePrTextField.update(String.format("%7.3g", vs.getHXFlinePress()), true);
            pcPrTextField.update(String.format("%7.3g", vs.getPCPress()), true);
            // The same pump cart pressure fills both pump cart fields, one in each column of that
            // row.
            pcPrTextField2.update(String.format("%7.3g", vs.getPCPress()), true);
            refPrTextField.update(String.format("%7.3g", vs.getPCTargetPressure()), true);
            Color color;
            color = Color.BLACK;
            // A NaN pump cart pressure is taken to mean the pump cart cannot be read. Both status
            // fields then say Offline, and the pump cart texts and radios turn yellow. Otherwise a
            // status of exactly 0 shows Off and any non-zero value shows Active, in black.
            if (Double.isNaN(vs.getPCPress())) {
                ventingTextField.update("Offline", true);
                cyclingTextField.update("Offline", true);
                color = UiConstants.YELLOW;
            } else {
                ventingTextField.update((vs.getVentingStatus() == 0. ? "Off" : "Active"), true);
                cyclingTextField.update(vs.getCyclingStatus() == 0. ? "Off" : "Active", true);
            }
            ventingTextField.setForeground(color);
            cyclingTextField.setForeground(color);
            cryoValveTextField.update(vs.getCryoForelineValveStatus(), true);
            hxValveTextField.update(vs.getHXForelineValveStatus(), true);
            prRefSrcTextField.update(vs.getPCTargetPressureSrc(), true);
            // Limits are shown with %6.2f, so 770.0 appears as 770.00. This overwrites any value
            // typed into the field with the system's current one.
            maxVentPressureTextField.update(String.format("%6.2f", vs.getMaxVentPressure()), true);
            minPumpPressureTextField.update(String.format("%6.2f", vs.getMinPumpPressure()), true);

            // In a ButtonGroup, setting a button to false does not unselect it, so only the true
            // call takes effect. Clearing the group first leaves exactly that button selected,
            // matching the reported switch.
            pgroup.clearSelection();
            pumpOn.setSelected(vs.getPumpCartPumpingSwitchState());
            pumpOff.setSelected(!vs.getPumpCartPumpingSwitchState());
            LOG.log(Level.FINE, "pump switch state = " + vs.getPumpCartPumpingSwitchState());
            // The pump cart color chosen above, black or yellow, is also applied to the pump and
            // vent radios and to both pulse buttons.
            pumpOn.setForeground(color);
            pumpOff.setForeground(color);
            vgroup.clearSelection();
            ventOn.setSelected(vs.getPumpCartVentingSwitchState());
            ventOff.setSelected(!vs.getPumpCartVentingSwitchState());
            LOG.log(Level.FINE, "vent switch state = " + vs.getPumpCartVentingSwitchState());
            ventOn.setForeground(color);
            ventOff.setForeground(color);
            pulseVent.setForeground(color);
            pulsePump.setForeground(color);

            cryotpgroup.clearSelection();
            cryoTurboPumpOn.setSelected(vs.getCryoTurboPumpSwitchState());
            cryoTurboPumpOff.setSelected(!vs.getCryoTurboPumpSwitchState());
            LOG.log(Level.FINE, "cryo turbo pump switch state = " + vs.getCryoTurboPumpSwitchState());
            
            // Switch index 0 supplies the cryo turbo status. An OFFLINE switch, or a missing
            // device state, shows the switch state's name; otherwise the device state's name is
            // shown. For example, an ON switch with device state NORMAL shows NORMAL in green,
            // while an OFFLINE switch shows OFFLINE in blue whatever the device reports.
            int crytsw  = 0;
            SwitchState state = vs.getSwitchState(crytsw);
            DeviceState devState = vs.getDeviceState(crytsw);
            String text;
            if (state == SwitchState.OFFLINE || devState == null) {
                text = state.name();
                color = switchStateColors.get(state);
            } else {
                text = devState.name();
                color = deviceStateColors.get(devState);
            }
            cryoTurboSwitchStatus.setText(text);
            cryoTurboSwitchStatus.setForeground(color);
            
            // The turbo status color is reused for the cryo pump and vent radios, so they match
            // the status label rather than the pump cart color.
            cryoTurboPumpOn.setForeground(color);
            cryoTurboPumpOff.setForeground(color);
            
            cryotvgroup.clearSelection();
            cryoTurboVentOn.setSelected(vs.getCryoTurboVentingSwitchState());
            cryoTurboVentOff.setSelected(!vs.getCryoTurboVentingSwitchState());
            LOG.log(Level.FINE, "cryo turbo vent switch state = " + vs.getCryoTurboVentingSwitchState());

            cryoTurboVentOn.setForeground(color);
            cryoTurboVentOff.setForeground(color);
            
            hxtpgroup.clearSelection();
            hxTurboPumpOn.setSelected(vs.getHXTurboPumpSwitchState());
            hxTurboPumpOff.setSelected(!vs.getHXTurboPumpSwitchState());
            LOG.log(Level.FINE, "hx turbo pump switch state = " + vs.getHXTurboPumpSwitchState());
            
            // The same rule is applied to the HX turbo using index 9, and its color goes to the HX
            // pump and vent radios.
            int hxtsw  = 9;
            state = vs.getSwitchState(hxtsw);
            devState = vs.getDeviceState(hxtsw);
            text = "";
            if (state == SwitchState.OFFLINE || devState == null) {
                text = state.name();
                color = switchStateColors.get(state);
            } else {
                text = devState.name();
                color = deviceStateColors.get(devState);
            }
            hxTurboSwitchStatus.setText(text);
            hxTurboSwitchStatus.setForeground(color);
            
            hxTurboPumpOn.setForeground(color);
            hxTurboPumpOff.setForeground(color);
            
            hxtvgroup.clearSelection();
            hxTurboVentOn.setSelected(vs.getHXTurboVentingSwitchState());
            hxTurboVentOff.setSelected(!vs.getHXTurboVentingSwitchState());
            LOG.log(Level.FINE, "hx turbo vent switch state = " + vs.getHXTurboVentingSwitchState());

            hxTurboVentOn.setForeground(color);
            hxTurboVentOff.setForeground(color);
        }
    }

    class DisablePanel implements Runnable {

        @Override
        public void run() {
        }
    }

    private void initComponents() {
        // The shared status panel is created first, because every UpdateVacState calls it.
        sysStatPanel = new SystemStatusPanel(sender, "MonitorControl", true);

        // Each radio button is created through uiUtils with an action name, and handleRadioButton
        // branches on substrings of that name. A renamed button must therefore still contain its
        // key (PCP, PCV, CRYOTP, CRYOTV, HXTP or HXTV) and, for an off button, OFF. Each On/Off
        // pair shares a ButtonGroup, so only one of the two can be selected.
        pumpOn = uiUtils.newRadioButton("On", "PCPON", true);
        pumpOff = uiUtils.newRadioButton("Off", "PCPOFF");
        pgroup.add(pumpOn);
        pgroup.add(pumpOff);

        ventOn = uiUtils.newRadioButton("Open", "PCVON", true);
        ventOff = uiUtils.newRadioButton("Close", "PCVOFF");
        vgroup.add(ventOn);
        vgroup.add(ventOff);
        
        cryoTurboPumpOn = uiUtils.newRadioButton("On", "CRYOTPON", true);
        cryoTurboPumpOff = uiUtils.newRadioButton("Off", "CRYOTPOFF");
        cryotpgroup.add(cryoTurboPumpOn);
        cryotpgroup.add(cryoTurboPumpOff);

        cryoTurboVentOn = uiUtils.newRadioButton("Open", "CRYOTVON", true);
        cryoTurboVentOff = uiUtils.newRadioButton("Close", "CRYOTVOFF");
        cryotvgroup.add(cryoTurboVentOn);
        cryotvgroup.add(cryoTurboVentOff);
        
        hxTurboPumpOn = uiUtils.newRadioButton("On", "HXTPON", true);
        hxTurboPumpOff = uiUtils.newRadioButton("Off", "HXTPOFF");
        hxtpgroup.add(hxTurboPumpOn);
        hxtpgroup.add(hxTurboPumpOff);

        hxTurboVentOn = uiUtils.newRadioButton("Open", "HXTVON", true);
        hxTurboVentOff = uiUtils.newRadioButton("Close", "HXTVOFF");
        hxtvgroup.add(hxTurboVentOn);
        hxtvgroup.add(hxTurboVentOff);

        String prValsSpace = "awaiting update";
        // Text fields also carry action names. handleTextFieldX reacts only to VP, CRYOTVP and
        // HXTVP and to names containing PP, MXV or MNP; the display fields use other names.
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

        cryoValveTextField = uiUtils.newTextFieldX("--------------", "CVTF", TextFieldX.TYPE_TEXT, true);
        hxValveTextField = uiUtils.newTextFieldX("--------------", "HVTF", TextFieldX.TYPE_TEXT, true);
        prRefSrcTextField = uiUtils.newTextFieldX("------------------------", "HVTF", TextFieldX.TYPE_TEXT, true);
        
        abortVent = uiUtils.newButton("Abort Venting", "abortVent", true);
        pulseVent = uiUtils.newButton("Pulse Venting", "pulseVent", true);
        pulseVentPeriodLabel.setFont(FONT);
        // Initial texts: %04d turns the period 1 into 0001, %3d below turns the count 1 into two
        // spaces and 1, and %06.2f turns 770.0 into 770.00 and 0.0 into 000.00.
        pulseVentPeriodTextField = uiUtils.newTextFieldX(String.format("%04d", pulseVentTime), "VP", TextFieldX.TYPE_TEXT, true);

        closeCryoTurboVent = uiUtils.newButton("Close Cryo Turbo Vent", "closeCryoTurboVent", true);
        pulseCryoTurboVent = uiUtils.newButton("Pulse Cryo Turbo Vent", "pulseCryoTurboVent", true);
        closeHXTurboVent = uiUtils.newButton("Close HX Turbo Vent", "closeHXTurboVent", true);
        pulseHXTurboVent = uiUtils.newButton("Pulse HX Turbo Vent", "pulseHXTurboVent", true);
        pulseCryoTurboVentCntLabel.setFont(FONT);
        pulseCryoTurboVentCntTextField = uiUtils.newTextFieldX(String.format("%3d", pulseCryoTurboVentCnt), "CRYOTVP", TextFieldX.TYPE_TEXT, true);
        pulseHXTurboVentCntTextField = uiUtils.newTextFieldX(String.format("%3d", pulseHXTurboVentCnt), "HXTVP", TextFieldX.TYPE_TEXT, true);

        abortPump = uiUtils.newButton("Abort Pumping", "abortPump", true);
        pulsePump = uiUtils.newButton("Pulse Pumping", "pulsePump", true);
        pulsePumpPeriodLabel.setFont(FONT);
        pulsePumpPeriodTextField = uiUtils.newTextFieldX(String.format("%04d", pulsePumpTime), "PP", TextFieldX.TYPE_TEXT, true);

        maxVentPressureLabel.setFont(FONT);
        maxVentPressureTextField = uiUtils.newTextFieldX(String.format("%06.2f", maxVentPressure), "MXV", TextFieldX.TYPE_TEXT, true);

        minPumpPressureLabel.setFont(FONT);
        minPumpPressureTextField = uiUtils.newTextFieldX(String.format("%06.2f", minPumpPressure), "MNP", TextFieldX.TYPE_TEXT, true);

        pulsePumpPeriodUnitsLabel.setFont(FONT);
        headPanel.setLayout(new GridBagLayout());

        // Pump cart pressures, valves and pump/vent controls
        pcPanel = UiUtilities.newBorderedPanel("Pump Cart");
        // One constraints object is reused for the whole pump cart grid. Each add uses the current
        // gridx and gridy, which are moved between adds, so the order of these statements fixes
        // the layout.
        GridBagConstraints gbpc = new GridBagConstraints();
        gbpc.anchor = GridBagConstraints.WEST;
        gbpc.insets = new Insets(0, 0, 4, 4);
        gbpc.gridx = 0;
        gbpc.gridy = 0;
        // The 5-pixel left inset set here applies to every later cell, giving insets of 0 top, 5
        // left, 4 bottom and 4 right.
        gbpc.insets.left = 5;
        pcPanel.add(UiUtilities.newLabel("Cryo P: ", SwingConstants.CENTER), gbpc);
        gbpc.gridx += 1;
        pcPanel.add(cryoPrTextField, gbpc);
        gbpc.gridx += 1;
        pcPanel.add(UiUtilities.newLabel("Hx P: ", SwingConstants.CENTER), gbpc);
        gbpc.gridx += 1;
        pcPanel.add(hxPrTextField, gbpc);

        gbpc.gridy++;
        gbpc.gridx = 0;
        pcPanel.add(UiUtilities.newLabel("Cryo Turbo P: ", SwingConstants.CENTER), gbpc);
        gbpc.gridx += 1;
        pcPanel.add(cryoTurboPrTextField, gbpc);
        gbpc.gridx += 1;
        pcPanel.add(UiUtilities.newLabel("Hx Turbo P: ", SwingConstants.CENTER), gbpc);
        gbpc.gridx += 1;
        pcPanel.add(hxTurboPrTextField, gbpc);

        gbpc.gridy++;
        gbpc.gridx = 0;
        pcPanel.add(UiUtilities.newLabel("Cryo Foreline P: ", SwingConstants.CENTER), gbpc);
        gbpc.gridx += 1;
        pcPanel.add(cryoFlinePrTextField, gbpc);
        gbpc.gridx += 1;
        pcPanel.add(UiUtilities.newLabel("Hx Foreline P: ", SwingConstants.CENTER), gbpc);
        gbpc.gridx += 1;
        pcPanel.add(hxFlinePrTextField, gbpc);

        gbpc.gridy++;
        gbpc.gridx = 0;
        pcPanel.add(UiUtilities.newLabel("Pump Cart Pressure: ", SwingConstants.CENTER), gbpc);
        gbpc.gridx += 1;
        pcPanel.add(pcPrTextField, gbpc);
        gbpc.gridx += 1;
        pcPanel.add(UiUtilities.newLabel("Pump Cart Pressure: ", SwingConstants.CENTER), gbpc);
        gbpc.gridx += 1;
        pcPanel.add(pcPrTextField2, gbpc);
        gbpc.gridx += 1;

        gbpc.gridy++;
        gbpc.gridx = 0;
        // The spacer and the valve label are both placed at column 0 of this row, in the same
        // cell.
        pcPanel.add(UiUtilities.newLabel(" ", SwingConstants.CENTER), gbpc);
        gbpc.gridx = 0;
        pcPanel.add(UiUtilities.newLabel("Cryo Foreline Valve: ", SwingConstants.CENTER), gbpc);
        gbpc.gridx += 1;
        pcPanel.add(cryoValveTextField, gbpc);
        gbpc.gridx += 1;
        pcPanel.add(UiUtilities.newLabel("HX Foreline Valve: ", SwingConstants.CENTER), gbpc);
        gbpc.gridx += 1;
        pcPanel.add(hxValveTextField, gbpc);

        gbpc.gridy++;
        // gridx is 3 after the HX valve field, so this moves to column 1. The spacer goes there,
        // and one row down the Pump Cart Control heading goes in the same column.
        gbpc.gridx -= 2;
        pcPanel.add(UiUtilities.newLabel(" ", SwingConstants.CENTER), gbpc);
        gbpc.gridy++;
        pcPanel.add(UiUtilities.newLabel("Pump Cart Control", SwingConstants.CENTER), gbpc);

        gbpc.gridy++;
        gbpc.gridx = 0;
        pcPanel.add(UiUtilities.newLabel("Pump State: ", SwingConstants.CENTER), gbpc);
        gbpc.gridx += 1;
        pcPanel.add(cyclingTextField, gbpc);
        gbpc.gridx += 1;
        pcPanel.add(pumpOff, gbpc);
        gbpc.gridx += 1;
        pcPanel.add(pumpOn, gbpc);

        gbpc.gridx = 0;
        gbpc.gridy++;
        pcPanel.add(UiUtilities.newLabel("Pulse pump: ", SwingConstants.CENTER), gbpc);
        gbpc.gridx += 1;
        pcPanel.add(pulsePumpPeriodTextField, gbpc);
        // The units label is added without moving gridx, so it shares a cell with the period
        // field; the vent-period and pressure-limit units labels below are placed the same way.
        pcPanel.add(pulsePumpPeriodUnitsLabel, gbpc);
        gbpc.gridx += 1;
        pcPanel.add(pulsePump, gbpc);
        gbpc.gridx += 1;
        pcPanel.add(abortPump, gbpc);

        gbpc.gridy++;
        pcPanel.add(UiUtilities.newLabel(" ", SwingConstants.CENTER), gbpc);

        gbpc.gridy++;
        gbpc.gridx = 0;
        pcPanel.add(UiUtilities.newLabel("Venting State: ", SwingConstants.CENTER), gbpc);
        gbpc.gridx += 1;
        pcPanel.add(ventingTextField, gbpc);
        gbpc.gridx += 1;
        pcPanel.add(ventOff, gbpc);
        gbpc.gridx += 1;
        pcPanel.add(ventOn, gbpc);

        gbpc.gridx = 0;
        gbpc.gridy++;
        pcPanel.add(UiUtilities.newLabel("Pulse vent: ", SwingConstants.CENTER), gbpc);
        gbpc.gridx += 1;
        pcPanel.add(pulseVentPeriodTextField, gbpc);
        pcPanel.add(pulseVentPeriodUnitsLabel, gbpc);
        gbpc.gridx += 1;
        pcPanel.add(pulseVent, gbpc);
        gbpc.gridx += 1;

        gbpc.gridx = 0;
        gbpc.gridy++;
        pcPanel.add(UiUtilities.newLabel(" ", SwingConstants.CENTER), gbpc);

        gbpc.gridy++;
        pcPanel.add(UiUtilities.newLabel("Press Ref Src:", SwingConstants.CENTER), gbpc);
        gbpc.gridx += 1;
        pcPanel.add(prRefSrcTextField, gbpc);
        gbpc.gridx += 1;
        pcPanel.add(UiUtilities.newLabel("Ref. Pressure: ", SwingConstants.CENTER), gbpc);
        gbpc.gridx += 1;
        pcPanel.add(refPrTextField, gbpc);

        gbpc.gridy++;
        gbpc.gridx = 0;
        pcPanel.add(UiUtilities.newLabel("Max Vent Pressure: ", SwingConstants.CENTER), gbpc);
        gbpc.gridx += 1;
        pcPanel.add(maxVentPressureTextField, gbpc);
        pcPanel.add(maxVentPressureUnitsLabel, gbpc);
        gbpc.gridx += 1;
        pcPanel.add(UiUtilities.newLabel("Min Pump Pressure: ", SwingConstants.CENTER), gbpc);
        gbpc.gridx += 1;
        pcPanel.add(minPumpPressureTextField, gbpc);
        pcPanel.add(minPumpPressureUnitsLabel, gbpc);

        // Turbo pump state and controls
        tPanel = UiUtilities.newBorderedPanel("Turbo Pump Controls");
        // The turbo grid leaves a spare column after each status label and between the cryo and HX
        // halves. The top row puts the cryo label, status, Off and On in columns 0, 1, 3 and 4,
        // and the HX ones in columns 6, 7, 9 and 10.
        GridBagConstraints gbt = new GridBagConstraints();
        gbt.anchor = GridBagConstraints.WEST;
        gbt.insets = new Insets(0, 0, 4, 4);
        gbt.gridx = 0;
        gbt.gridy = 0;
        gbt.insets.left = 5;
        
        gbt.gridx = 0;
        tPanel.add(UiUtilities.newLabel("Cryo Turbo: ", SwingConstants.CENTER), gbt);
        gbt.gridx += 1;
        // The status labels start from a fixed OFFLINE state, which takes the first branch and
        // shows OFFLINE in blue until a real state arrives.
        SwitchState state = SwitchState.OFFLINE;
        DeviceState devState = DeviceState.OFFLINE;
        String text;
        Color color;
        if (state == SwitchState.OFFLINE || devState == null) {
            text = state.name();
            color = switchStateColors.get(state);
        } else {
            text = devState.name();
            color = deviceStateColors.get(devState);
        }
        cryoTurboSwitchStatus.setText(text);
        cryoTurboSwitchStatus.setForeground(color);
        tPanel.add(cryoTurboSwitchStatus, gbt);
        
        gbt.gridx += 2;
        tPanel.add(cryoTurboPumpOff, gbt);
        gbt.gridx += 1;
        tPanel.add(cryoTurboPumpOn, gbt);

        gbt.gridx += 2;
        tPanel.add(UiUtilities.newLabel("HX Turbo: ", SwingConstants.CENTER), gbt);
        gbt.gridx += 1;
        state = SwitchState.OFFLINE;
        devState = DeviceState.OFFLINE;
        if (state == SwitchState.OFFLINE || devState == null) {
            text = state.name();
            color = switchStateColors.get(state);
        } else {
            text = devState.name();
            color = deviceStateColors.get(devState);
        }
        hxTurboSwitchStatus.setText(text);
        hxTurboSwitchStatus.setForeground(color);
        tPanel.add(hxTurboSwitchStatus, gbt);
        
        gbt.gridx += 2;
        tPanel.add(hxTurboPumpOff, gbt);
        gbt.gridx += 1;
        tPanel.add(hxTurboPumpOn, gbt);

        gbt.gridx = 0;
        // gridy is advanced twice, so row 1 stays empty and the spacer sits in row 2.
        gbt.gridy++;
        gbt.gridx = 0;
        gbt.gridy++;
        tPanel.add(UiUtilities.newLabel(" ", SwingConstants.CENTER), gbt);

        gbt.gridy++;
        // The vent row puts the label, count field, Cnt label, Close and Open in columns 0 to 4,
        // so Close and Open sit under the Off and On pump radios in columns 3 and 4. The HX half
        // repeats the pattern from column 6.
        gbt.gridx = 0;
        tPanel.add(UiUtilities.newLabel("Cryo Vent: ", SwingConstants.CENTER), gbt);

        gbt.gridx += 1;
        tPanel.add(pulseCryoTurboVentCntTextField, gbt);
        gbt.gridx += 1;
        tPanel.add(pulseCryoTurboVentCntUnitsLabel, gbt);
        gbt.gridx += 1;
        tPanel.add(cryoTurboVentOff, gbt);
        gbt.gridx += 1;
        tPanel.add(cryoTurboVentOn, gbt);
        
        gbt.gridx += 2;
        tPanel.add(UiUtilities.newLabel("HX Vent: ", SwingConstants.CENTER), gbt);

        gbt.gridx += 1;
        tPanel.add(pulseHXTurboVentCntTextField, gbt);
        gbt.gridx += 1;
        tPanel.add(pulseHXTurboVentCntUnitsLabel, gbt);
        gbt.gridx += 1;
        tPanel.add(hxTurboVentOff, gbt);
        gbt.gridx += 1;
        tPanel.add(hxTurboVentOn, gbt);

        gbt.gridx = 0;
        gbt.gridy++;
        gbt.gridx += 1;

        setLayout(new GridBagLayout());
        GridBagConstraints gbm = new GridBagConstraints();
        // The outer grid places the turbo panel above the pump cart panel, each anchored to the
        // top with 6 pixels above and below.
        gbm.insets = new Insets(6, 0, 6, 0);
        gbm.anchor = GridBagConstraints.NORTH;

        gbm.gridx = 0;
        gbm.gridy = 0;
        this.add(tPanel, gbm);
        gbm.gridy++;
        this.add(pcPanel, gbm);
    }

    @Override
    public void handleRadioButton(String name) {
        // Maps a radio button's action name to a command. Names are matched by substring in this
        // order, so CRYOTV is tested before CRYOTP and HXTV before HXTP. Each Off or Close button
        // sends its command at once, while an On or Open button sends only when that button is
        // enabled.
        LOG.log(Level.INFO, "button name = " + name);
        if (last_vs != null) {
            LOG.log(Level.INFO, "last venting switch state" + last_vs.getPumpCartVentingSwitchState());
        }
        if (name.contains("PCP")) {
            if ( name.contains("OFF") ) {
                // Switching the pump cart off sends pumpOn with false to the PumpCart target.
                sender.sendCommand("PumpCart", "pumpOn", new Object[]{false});
            } else {
                // If the pump cart On button is enabled, pulsePump is sent with -1 as its
                // argument. If it is disabled, it is re-enabled and its group is set back to the
                // last reported switch state, so the click sends nothing.
                if ( pumpOn.isEnabled() ) {
                    sender.sendCommand("PumpCart", "pulsePump", new Object[]{-1});
                } else {
                    pumpOn.setEnabled(true);
                    pgroup.clearSelection();
                    if (last_vs != null) {
                        pumpOn.setSelected(last_vs.getPumpCartPumpingSwitchState());
                        pumpOff.setSelected(!last_vs.getPumpCartPumpingSwitchState());
                        LOG.log(Level.INFO, "pump switch state change rejected. State remains at " + last_vs.getPumpCartPumpingSwitchState());
                    }
                }
            }
        } else if (name.contains("PCV")) {
            if ( name.contains("OFF") ) {
                // Close sends openVentValve with false. Open sends pulseVentValve with -1, after
                // the same enabled check and restore from last_vs as the pump buttons.
                sender.sendCommand("PumpCart", "openVentValve", new Object[]{false});
            } else {
                if ( ventOn.isEnabled() ) {
                    sender.sendCommand("PumpCart", "pulseVentValve", new Object[]{-1});
                } else {
                    ventOn.setEnabled(true);
                    vgroup.clearSelection();
                    if (last_vs != null) {
                        ventOn.setSelected(last_vs.getPumpCartVentingSwitchState());
                        ventOff.setSelected(!last_vs.getPumpCartVentingSwitchState());
                        LOG.log(Level.INFO, "vent switch state change rejected. State remains at " + last_vs.getPumpCartVentingSwitchState());
                    }
                }
            }
        } else if (name.contains("CRYOTV")) {
            if ( name.contains("OFF") ) {
                // Turbo switches are sent to a null target as setSwitchOn, with the switch name
                // and the wanted on/off value. The enabled check and restore from last_vs work as
                // for the pump cart, for each turbo pump and vent pair below.
                sender.sendCommand(null, "setSwitchOn", new Object[]{"CryoTurboVentValve" , false});
            } else {
                if ( cryoTurboVentOn.isEnabled() ) {
                    sender.sendCommand(null, "setSwitchOn", new Object[]{"CryoTurboVentValve" , true});
                } else {
                    cryoTurboVentOn.setEnabled(true);
                    cryotvgroup.clearSelection();
                    if (last_vs != null) {
                        cryoTurboVentOn.setSelected(last_vs.getCryoTurboVentingSwitchState());
                        cryoTurboVentOff.setSelected(!last_vs.getCryoTurboVentingSwitchState());
                        LOG.log(Level.INFO, "turbo vent switch state change rejected. State remains at " + last_vs.getCryoTurboVentingSwitchState());
                    }
                }
            }
        } else if (name.contains("CRYOTP")) {
            if ( name.contains("OFF") ) {
                sender.sendCommand(null, "setSwitchOn", new Object[]{"CryoTurboPump",false});
            } else {
                if ( cryoTurboPumpOn.isEnabled() ) {
                    sender.sendCommand(null, "setSwitchOn", new Object[]{"CryoTurboPump",true});
                } else {
                    cryoTurboPumpOn.setEnabled(true);
                    cryotpgroup.clearSelection();
                    if (last_vs != null) {
                        cryoTurboPumpOn.setSelected(last_vs.getCryoTurboPumpSwitchState());
                        cryoTurboPumpOff.setSelected(!last_vs.getCryoTurboPumpSwitchState());
                        LOG.log(Level.INFO, "turbo vent switch state change rejected. State remains at " + last_vs.getCryoTurboPumpSwitchState());
                    }
                }
            }
        } else if (name.contains("HXTV")) {
            if ( name.contains("OFF") ) {
                sender.sendCommand(null, "setSwitchOn", new Object[]{"HxTurboVentValve" , false});
            } else {
                if ( hxTurboVentOn.isEnabled() ) {
                    sender.sendCommand(null, "setSwitchOn", new Object[]{"HxTurboVentValve" , true});
                } else {
                    hxTurboVentOn.setEnabled(true);
                    hxtvgroup.clearSelection();
                    if (last_vs != null) {
                        hxTurboVentOn.setSelected(last_vs.getHXTurboVentingSwitchState());
                        hxTurboVentOff.setSelected(!last_vs.getHXTurboVentingSwitchState());
                        LOG.log(Level.INFO, "HX turbo vent switch state change rejected. State remains at " + last_vs.getHXTurboVentingSwitchState());
                    }
                }
            }
        } else if (name.contains("HXTP")) {
            if ( name.contains("OFF") ) {
                sender.sendCommand(null, "setSwitchOn", new Object[]{"HxTurboPump",false});
            } else {
                if ( hxTurboPumpOn.isEnabled() ) {
                    sender.sendCommand(null, "setSwitchOn", new Object[]{"HxTurboPump",true});
                } else {
                    hxTurboPumpOn.setEnabled(true);
                    hxtpgroup.clearSelection();
                    if (last_vs != null) {
                        hxTurboPumpOn.setSelected(last_vs.getHXTurboPumpSwitchState());
                        hxTurboPumpOff.setSelected(!last_vs.getHXTurboPumpSwitchState());
                        LOG.log(Level.INFO, "HX turbo vent switch state change rejected. State remains at " + last_vs.getHXTurboPumpSwitchState());
                    }
                }
            }
        }
    }
    @Override
    public void handleButton(String name) {
        // Matches the button's action name by substring and sends one command. Pulse venting and
        // pulse pumping carry the periods stored by handleTextFieldX, so a period entered as 0010
        // is sent as 10. The abort, timed-vent and close commands take no arguments.
        LOG.severe("button name = " + name);
        if ( name.contains("pulseVent") ) {
            sender.sendCommand("PumpCart", "pulseVentValve", new Object[]{pulseVentTime});
        } else if ( name.contains("pulsePump") ) { 
            sender.sendCommand("PumpCart", "pulsePump", new Object[]{pulsePumpTime});
        } else if ( name.contains("abortVent") ) {
            sender.sendCommand("PumpCart", "abortVent", new Object[]{});
        } else if ( name.contains("abortPump") ) {
            sender.sendCommand("PumpCart", "abortPump", new Object[]{});
        } else if ( name.contains("pulseCryoTurboVent") ) {
            sender.sendCommand("CryoTurboPump", "timedOpenVentValve", new Object[]{});
        } else if ( name.contains("pulseHXTurboVent") ) {
            sender.sendCommand("HexTurboPump", "timedOpenVentValve", new Object[]{});
        } else if ( name.contains("closeCryoTurboVent") ) {
            sender.sendCommand("CryoTurboPump", "closeVentValve", new Object[]{});
        } else if ( name.contains("closeHXTurboVent") ) {
            sender.sendCommand("HexTurboPump", "closeVentValve", new Object[]{});
        }
    }

    @Override
    public void handleTextFieldX(String name, Object value) {
        // Edits arrive with the field's action name and text. The three exact-name checks come
        // before the substring check for PP, so the pump period branch handles any other name
        // containing PP. Each branch redraws its field after parsing, so the text shown always
        // matches the stored value.
        if (name.equals("VP")) { 
            try {
                // Read in decimal, so the padded "0010" gives 10. Text that does not parse sets
                // the period to 0. The value is only stored here and is sent when Pulse Venting is
                // pressed. The field is then redrawn with %d, which drops leading zeros.
                pulseVentTime = Integer.parseInt(((String)value));
            } catch (NumberFormatException nfe) {
                pulseVentTime = 0;
            }
         pulseVentPeriodTextField.update(String.format("%d", pulseVentTime), true);
        } else if (name.equals("CRYOTVP")) { 
            try {
                // The count is sent to the turbo at once. Because sendCommand comes after the
                // parse inside the try, text that is not an integer sends nothing and stores 0.
                pulseCryoTurboVentCnt = Integer.valueOf(((String)value));
                sender.sendCommand("CryoTurboPump", "setVentPulseCnt", new Object[]{pulseCryoTurboVentCnt});
            } catch (NumberFormatException nfe) {
                pulseCryoTurboVentCnt = 0;
            }
            // %3d pads to three characters, so 5 is shown as two spaces followed by 5.
            pulseCryoTurboVentCntTextField.update(String.format("%3d", pulseCryoTurboVentCnt), true);
        } else if (name.equals("HXTVP")) { 
            try {
                pulseHXTurboVentCnt = Integer.valueOf(((String)value));
                // Same as the cryo count, but stored for and sent to the HexTurboPump target.
                sender.sendCommand("HexTurboPump", "setVentPulseCnt", new Object[]{pulseHXTurboVentCnt});
            } catch (NumberFormatException nfe) {
                pulseHXTurboVentCnt = 0;
            }
            pulseHXTurboVentCntTextField.update(String.format("%3d", pulseHXTurboVentCnt), true);
        } else if (name.contains("PP")) { 
            try {
                // This uses Integer.parseInt, like the vent period, so "0012" is read in decimal
                // and gives 12. Nothing is sent on edit; the value goes out only with the
                // Pulse Pumping button.
                pulsePumpTime = Integer.parseInt(((String)value));
            } catch (NumberFormatException nfe) {
                pulsePumpTime = 0;
            }
         pulsePumpPeriodTextField.update(String.format("%d", pulsePumpTime), true);
        } else if ( name.contains("MXV") ) {
            try {
                // A valid number is stored and sent at once. If the text does not parse, the empty
                // catch leaves maxVentPressure unchanged and the field is redrawn with the old
                // value; typing abc over 770.00 brings back 770.00.
                maxVentPressure = Double.parseDouble( ((String)value) );
                sender.sendCommand("PumpCart", "setMaxVentPressure", new Object[]{maxVentPressure});
            } catch (NumberFormatException e) { }
        maxVentPressureTextField.update( String.format("%6.2f", maxVentPressure), true);
           
        } else if ( name.contains("MNP") ) {
            try {
                // Same as the maximum vent pressure: a valid number is stored and sent, while text
                // that does not parse keeps the previous minimum and redraws it.
                minPumpPressure = Double.parseDouble( ((String)value) );
                sender.sendCommand("PumpCart", "setMinPumpPressure", new Object[]{minPumpPressure});
            } catch (NumberFormatException e) { }
        minPumpPressureTextField.update( String.format("%6.2f", minPumpPressure), true);
           
        }
    }
}
