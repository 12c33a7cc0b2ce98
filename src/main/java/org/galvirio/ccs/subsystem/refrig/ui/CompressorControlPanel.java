/*
 * Builds a Swing panel that shows the state of one compressor and sends control commands to it,
 * for either the cold type or any other type, which uses the cryo sets. The constructor picks the
 * switch, latch, condition and software-condition index sets for the type, builds widgets only for
 * those indexes, lays them out and starts with everything disabled. updateControlPanel copies a
 * CompState snapshot into the labels and fields, colours each value and enables the widgets, and
 * disableSystem greys them out again. User actions come back through the ActionHandler methods,
 * which decode the widget name prefix and send a command to the compressor named in the last
 * update.
 */
package org.galvirio.ccs.subsystem.refrig.ui;

import static org.galvirio.ccs.subsystem.common.ui.UiConstants.BLUE;
import static org.galvirio.ccs.subsystem.common.ui.UiConstants.GREEN;
import static org.galvirio.ccs.subsystem.common.ui.UiConstants.PURPLE;
import static org.galvirio.ccs.subsystem.common.ui.UiConstants.RED;
import static org.galvirio.ccs.subsystem.common.ui.UiConstants.YELLOW;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collection;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.galvirio.ccs.subsystem.common.ui.TextFieldX;
import org.galvirio.ccs.subsystem.common.ui.UiUtilities;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;
import org.galvirio.ccs.subsystem.refrig.constants.ColdCompValves;
import org.galvirio.ccs.subsystem.refrig.constants.CompConditions;
import org.galvirio.ccs.subsystem.refrig.constants.CompLatches;
import org.galvirio.ccs.subsystem.refrig.constants.CompSwConds;
import org.galvirio.ccs.subsystem.refrig.constants.CompSwitches;
import org.galvirio.ccs.subsystem.refrig.constants.CompTypes;
import org.galvirio.ccs.subsystem.refrig.constants.CompressorState;
import org.galvirio.ccs.subsystem.refrig.constants.ConditionState;
import org.galvirio.ccs.subsystem.refrig.constants.LatchState;
import org.galvirio.ccs.subsystem.refrig.constants.SwCondState;
import org.galvirio.ccs.subsystem.refrig.constants.SwitchState;
import org.galvirio.ccs.subsystem.refrig.constants.VfdState;
import org.galvirio.ccs.subsystem.refrig.data.ColdCompState;
import org.galvirio.ccs.subsystem.refrig.data.CompState;
import org.galvirio.ccs.subsystem.refrig.data.CryoCompState;

/**
 * Implements UiUtilities.ActionHandler so the radio buttons, buttons and TextFieldX fields built
 * through uiUtils report back to the handle methods at the bottom of the class.
 */
public class CompressorControlPanel extends JPanel implements UiUtilities.ActionHandler {
    
    // Switch display types
    
    private static final int SW_TYPE_INVISIBLE = 0;
    private static final int SW_TYPE_POWER = 1;
    /**
     * A normally closed valve is open when its switch is ON, and a normally open valve is shut
     * when its switch is ON; updateControlPanel and the radio button labels both rely on this.
     */
    private static final int SW_TYPE_VALVE_NC = 2;
    private static final int SW_TYPE_VALVE_NO = 3;
    
    /**
     * Any switch index not assigned below keeps Java's default of 0, which equals
     * SW_TYPE_INVISIBLE, so it gets no widgets and is skipped everywhere.
     */
    private static final int[] switchTypes = new int[CompSwitches.NUM_SWITCHES];
    static {
        switchTypes[CompSwitches.SW_COMPRESSOR] = SW_TYPE_POWER;
        switchTypes[CompSwitches.SW_VFD_POWER] = SW_TYPE_POWER;
        switchTypes[CompSwitches.SW_HEATER] = SW_TYPE_POWER;
        switchTypes[CompSwitches.SW_ORIFICE_VALVE] = SW_TYPE_VALVE_NC;
        switchTypes[CompSwitches.SW_COOLANT_VALVE] = SW_TYPE_VALVE_NO;
        switchTypes[CompSwitches.SW_BYPASS_VALVE] = SW_TYPE_VALVE_NC;
        switchTypes[CompSwitches.SW_SURGE_HEATER] = SW_TYPE_POWER;
        switchTypes[CompSwitches.SW_ENABLE] = SW_TYPE_POWER;
        // The oil heater is set to invisible explicitly, so no label or radio buttons are created
        // for it and the update and disable loops skip it.
        switchTypes[CompSwitches.SW_OIL_HEATER] = SW_TYPE_INVISIBLE;
    }
        
    private static final int COMP_STATE_WIDTH = UiUtilities.maxEnumLabelWidth(CompressorState.class);
    /**
     * Valve switches show OPEN or SHUT instead of a SwitchState name, so the label width must fit
     * those words as well as every enum name.
     */
    private static final int SWITCH_STATE_WIDTH = Math.max(
            UiUtilities.maxEnumLabelWidth(SwitchState.class),
            UiUtilities.maxLabelWidth(new String[]{"OPEN", "SHUT"}, ""));
    private static final int LATCH_STATE_WIDTH = UiUtilities.maxEnumLabelWidth(LatchState.class);
    private static final int CONDITION_STATE_WIDTH = UiUtilities.maxEnumLabelWidth(ConditionState.class);
    private static final int SW_COND_STATE_WIDTH = UiUtilities.maxEnumLabelWidth(SwCondState.class);
    
    // Layout insets
    
    private static final int HORZ_INSET = (int) (UiUtilities.getLabelSize("M").getWidth() / 2);
    /**
     * Spacing is scaled to the font: the horizontal inset is half the width of "M" and the
     * vertical inset is a quarter of its height.
     */
    private static final int VERT_INSET = (int) (UiUtilities.getLabelSize("M").getHeight() / 4);
    
    /**
     * Holds the name from the most recent update and is the target of every command sent; it is
     * null until updateControlPanel has run once.
     */
    private String comp;
    private final CommandSender sender;
    private final int type;
    /**
     * These index sets are fixed by the type at construction, and widgets exist only for the
     * indexes they contain, so later loops must not touch other indexes.
     */
    private final Collection<Integer> validSwitches;
    private final Collection<Integer> validLatches;
    private final Collection<Integer> validConditions;
    private final Collection<Integer> validSwConds;
    
    private final JPanel headPanel = new JPanel();
    private JLabel compName;
    private JLabel compState;
    
    private final JPanel switchPanel = UiUtilities.newBorderedPanel("Switches");
    private final JLabel[] switchStatus = new JLabel[CompSwitches.NUM_SWITCHES];
    private final ButtonGroup[] switchBG = new ButtonGroup[CompSwitches.NUM_SWITCHES];    
    private final JRadioButton[] switchOffRB = new JRadioButton[CompSwitches.NUM_SWITCHES];
    private final JRadioButton[] switchOnRB = new JRadioButton[CompSwitches.NUM_SWITCHES];
      
    private final JPanel valvePanel = UiUtilities.newBorderedPanel("Cold Valve Control");
    private final TextFieldX[] valvePosition = new TextFieldX[ColdCompValves.NUM_VALVES];

    private final JPanel vfdPanel = UiUtilities.newBorderedPanel("VFD Control");
    private JLabel vfdState;
    private JButton vfdReset;
    private TextFieldX vfdFrequency;
    
    private final JPanel latchPanel = UiUtilities.newBorderedPanel("PLC Error Conditions");    
    private final JLabel[] latchStatus = new JLabel[CompLatches.NUM_LATCHES];
    private JButton plcReset;
    
    private final JPanel conditionPanel = UiUtilities.newBorderedPanel("PLC Running Conditions");    
    private final JLabel[] conditionStatus = new JLabel[CompConditions.NUM_CONDITIONS];
    
    private final JPanel swCondPanel = UiUtilities.newBorderedPanel("CCS Error Conditions");
    private final JLabel[] swCondStatus = new JLabel[17];

    private final UiUtilities uiUtils;

    private static final long serialVersionUID = 1L;
    
    /**
     * Order matters: uiUtils must exist before initComponents, because it creates the buttons and
     * text fields, and initComponents must create every widget before disableSystem touches them.
     */
    public CompressorControlPanel(int type, CommandSender cons) {
        this.type = type;
        sender = cons;
        validSwitches = type == CompTypes.TYPE_COLD ? ColdCompState.SWITCHES : CryoCompState.SWITCHES;
        validLatches = type == CompTypes.TYPE_COLD ? ColdCompState.LATCHES : CryoCompState.LATCHES;
        validConditions = type == CompTypes.TYPE_COLD ? ColdCompState.CONDITIONS : CryoCompState.CONDITIONS;
        validSwConds = type == CompTypes.TYPE_COLD ? ColdCompState.SW_CONDITIONS : CryoCompState.SW_CONDITIONS;
        uiUtils = new UiUtilities(this);
        initComponents();
        // Starts greyed out until the first state snapshot arrives through updateControlPanel.
        disableSystem();
    }

    /**
     * The valid indexes reported by rs must fall within the sets chosen for this panel's type,
     * otherwise the widget arrays hold null at those positions; for the cold type, rs must also be
     * a ColdCompState.
     */
    public void updateControlPanel(CompState rs) {        
        comp = rs.getName();
        compName.setText(comp);
        compName.setEnabled(true);
        
        CompressorState cs = rs.getCompressorState();
        // OFFLINE is blue, STOPPED black, RUNNING green, WAITING yellow and the three warning
        // states purple; any other state falls through to red.
        Color cColor = 
                cs == CompressorState.OFFLINE ? BLUE :
                cs == CompressorState.STOPPED ? Color.BLACK :
                cs == CompressorState.RUNNING ? GREEN :
                cs == CompressorState.WAITING ? YELLOW :
                cs == CompressorState.STOP_WRN || 
                cs == CompressorState.WAIT_WRN || 
                cs == CompressorState.RUN_WRN ? PURPLE : 
                RED;
        compState.setText(cs.name());
        compState.setForeground(cColor);
        compState.setEnabled(true);
        
        for (int sw : rs.getValidSwitches()) {
            SwitchState state = rs.getSwitchState(sw);
            String text = state.name();
            Color color;
            int swType = switchTypes[sw];
            // Invisible switches have no widgets, so they must be skipped before any array access
            // below.
            if (swType == SW_TYPE_INVISIBLE) continue;
            if (swType == SW_TYPE_POWER) {
                // Power switches show the state name as is: ON is green, OFF black, and any other
                // state blue.
                color = text.equals("ON") ? GREEN :
                        text.equals("OFF") ? Color.black : BLUE;
            } else {
                // The switch state is translated to the valve position: for example, ON on the
                // normally open coolant valve becomes "SHUT", while ON on a normally closed valve
                // becomes "OPEN"; other states keep their own name.
                if (state == SwitchState.ON) {                
                    text = swType == SW_TYPE_VALVE_NC ? "OPEN" : "SHUT";
                } else if (state == SwitchState.OFF) {
                    text = swType == SW_TYPE_VALVE_NC ? "SHUT" : "OPEN";
                }
                // A valve is green when it is open and black when shut: OFF on a normally open
                // valve or ON on a normally closed one gives green, and any state other than ON or
                // OFF gives blue.
                color = state == SwitchState.OFF ?
                        (swType == SW_TYPE_VALVE_NO ? GREEN : Color.black) : 
                        state == SwitchState.ON ?
                        (swType == SW_TYPE_VALVE_NO ? Color.black : GREEN) :
                        BLUE;
            }
            switchStatus[sw].setText(text);
            switchStatus[sw].setForeground(color);
            switchStatus[sw].setEnabled(true);
            // Any state other than ON, including unknown ones, selects the Off button of the
            // group.
            JRadioButton selButton = state == SwitchState.ON ?
                    switchOnRB[sw] : switchOffRB[sw];
            selButton.setSelected(true);
            switchOffRB[sw].setEnabled(true);
            switchOnRB[sw].setEnabled(true);
        }
        
        if (type == CompTypes.TYPE_COLD) {
            // Valve positions arrive as fractions and are shown as percentages with one decimal,
            // so 0.425 is displayed as "42.5".
            ColdCompState crs = (ColdCompState) rs;
            for (int valve = 0; valve < ColdCompValves.NUM_VALVES; valve++) {
                valvePosition[valve].update(String.format("%.1f", 100 * crs.getValvePosition(valve)), true);
            }
            
            VfdState vState = crs.getVfdState();
            // FAULT is red, ALARM yellow, RUNNING and REVERSE green, OFFLINE blue, and every other
            // VFD state black.
            cColor = 
                    vState == VfdState.FAULT ? RED :
                    vState == VfdState.ALARM ? YELLOW :
                    vState == VfdState.RUNNING ||
                    vState == VfdState.REVERSE ? GREEN :
                    vState == VfdState.OFFLINE ? BLUE :
                    Color.BLACK;
            vfdState.setText(vState.name());
            vfdState.setForeground(cColor);
            vfdState.setEnabled(true);
            vfdReset.setEnabled(true);
            vfdFrequency.update(crs.getVfdFrequency(), true);
        }
        
        for (int cond : rs.getValidLatches()) {
            LatchState state = rs.getLatchState(cond);
            // OFFLINE is blue, CLEAR green, WARNING yellow and ACTIVE red; any other latch state
            // is purple.
            Color color = 
                state == LatchState.OFFLINE ? BLUE :
                state == LatchState.CLEAR ? GREEN :
                state == LatchState.WARNING ? YELLOW :
                state == LatchState.ACTIVE ? RED : PURPLE;
            latchStatus[cond].setText(state.name());
            latchStatus[cond].setForeground(color);
            latchStatus[cond].setEnabled(true);            
        }
        plcReset.setEnabled(true);

        for (int cond : rs.getValidConditions()) {
            ConditionState state = rs.getConditionState(cond);
            // OFF is blue, NO black, and every other condition state green.
            Color color = state == ConditionState.OFF ? BLUE :
                    state == ConditionState.NO ? Color.BLACK : GREEN;
            conditionStatus[cond].setText(state.name());
            conditionStatus[cond].setForeground(color);
            conditionStatus[cond].setEnabled(true);            
        }

        for (int cond : rs.getValidSwConditions()) {
            SwCondState state = rs.getSwConditionState(cond);
            // OFFLINE is blue, CLEAR green, DLYPEND and WARNING purple, and any other state red.
            Color color = state == SwCondState.OFFLINE ? BLUE :
                    state == SwCondState.CLEAR ? GREEN : 
                state == SwCondState.DLYPEND ||
                state == SwCondState.WARNING ? PURPLE : RED;
            swCondStatus[cond].setText(state.name());
            swCondStatus[cond].setForeground(color);
            swCondStatus[cond].setEnabled(true);
        }

        repaint();
    }
    
    /**
     * Final because the constructor calls it, so a subclass override cannot run before the
     * subclass has been initialized.
     */
    public final void disableSystem() {
        compName.setEnabled(false);
        compState.setEnabled(false);
        
        // Uses the same type-based sets as initComponents rather than a snapshot, so it works
        // before any update has arrived.
        for (int sw : validSwitches) {
            if (switchTypes[sw] == SW_TYPE_INVISIBLE) continue;
            switchStatus[sw].setEnabled(false);
            switchOffRB[sw].setEnabled(false);
            switchOnRB[sw].setEnabled(false);
        }
        
        if (type == CompTypes.TYPE_COLD) {
            // The valve fields and the VFD widgets exist only for the cold type, so they are
            // touched only inside this branch.
            for (TextFieldX vPosition : valvePosition) {
                vPosition.setDisabled();
            }
            vfdFrequency.setDisabled();
            vfdState.setEnabled(false);
            vfdReset.setEnabled(false);
        }
        
        for (int cond : validLatches) latchStatus[cond].setEnabled(false);
        plcReset.setEnabled(false);
        
        for (int cond : validConditions) conditionStatus[cond].setEnabled(false);

        for (int cond : validSwConds) swCondStatus[cond].setEnabled(false);
        
        repaint();
    }
        
    /**
     * Creates all widgets first, then places them; the layout code below assumes every widget for
     * the valid indexes already exists.
     */
    private void initComponents() {  
        // Build up the various panels
        
        compName = UiUtilities.newLabel("MM99", 0);
        compState = UiUtilities.newLabel("X", COMP_STATE_WIDTH);

        for (int sw : validSwitches) {
            int swType = switchTypes[sw];
            if (swType == SW_TYPE_INVISIBLE) continue;
            switchStatus[sw] = UiUtilities.newLabel("XXX", SWITCH_STATE_WIDTH);
            // The second argument is the name the handlers parse: "F" plus the index for the Off
            // button and "T" plus the index for the On button, so "T3" means switch 3 on. Valve
            // types are labelled Shut or Open according to the normally open or normally closed
            // rule.
            switchOffRB[sw] = uiUtils.newRadioButton(
                    swType == SW_TYPE_POWER ? "Off" : 
                            swType == SW_TYPE_VALVE_NC ? "Shut" : "Open", "F" + sw);
            switchOnRB[sw] = uiUtils.newRadioButton(
                    swType == SW_TYPE_POWER ? "On" : 
                            swType == SW_TYPE_VALVE_NC ? "Open" : "Shut", "T" + sw);
            // Grouping the pair keeps exactly one of Off or On selected once updateControlPanel
            // has selected one.
            ButtonGroup bg = switchBG[sw] = new ButtonGroup();
            bg.add(switchOffRB[sw]);
            bg.add(switchOnRB[sw]);
        }
        
        if (type == CompTypes.TYPE_COLD) {

            vfdState = UiUtilities.newLabel("XXX", UiUtilities.maxEnumLabelWidth(VfdState.class));
            vfdReset = uiUtils.newButton("Reset Fault", "V", true);
            // The frequency field is named "F" and each valve field "V" plus its index;
            // handleTextFieldX tells them apart by this first character.
            vfdFrequency = uiUtils.newTextFieldX("00.0000", "F", TextFieldX.TYPE_DOUBLE, true);
            
            for (int valve = 0; valve < ColdCompValves.NUM_VALVES; valve++) {
                valvePosition[valve] = uiUtils.newTextFieldX("0000.00", "V" + valve, TextFieldX.TYPE_DOUBLE, true);
            }
            
        }
        
        for (int cond : validLatches) {
            latchStatus[cond] = UiUtilities.newLabel("XXX", LATCH_STATE_WIDTH);
        }
        // The "P" name routes this button to the latch reset in handleButton, separate from the
        // VFD reset "V".
        plcReset = uiUtils.newButton("Reset", "P", true);
        
        for (int cond : validConditions) {
            conditionStatus[cond] = UiUtilities.newLabel("XXX", CONDITION_STATE_WIDTH);
        }

        for (int cond : validSwConds) {
            swCondStatus[cond] = UiUtilities.newLabel("XXX", SW_COND_STATE_WIDTH);
        }
        
        // Arrange the panels in the main panel
        
        // The header panel
        
        headPanel.setLayout(new GridBagLayout());
        // The header is a single row: caption, compressor name, a 30-pixel gap, caption and state.
        GridBagConstraints gbh = new GridBagConstraints();
        
        gbh.anchor = GridBagConstraints.WEST;
        gbh.gridx = 0; gbh.gridy = 0;
        headPanel.add(UiUtilities.newLabel("Compressor:  ", 0), gbh);
        gbh.gridx++;
        headPanel.add(compName, gbh);
        gbh.gridx++; gbh.insets.left = 30;
        headPanel.add(UiUtilities.newLabel("State:  ", 0), gbh);
        gbh.gridx++; gbh.insets.left = 0;
        headPanel.add(compState, gbh);
        
        // The switch panel
        
        GridBagConstraints gbs = new GridBagConstraints();
        gbs.anchor = GridBagConstraints.WEST;
        gbs.insets = new Insets(0, 0, VERT_INSET, HORZ_INSET);
        // gridy starts at -1 so the first item's increment places it on row 0; the same pattern is
        // used for every grid below.
        gbs.gridy = -1;
        
        int ncols = 2; int colm = 0;
        
        for (int sw : validSwitches) {
            int swType = switchTypes[sw];
            if (swType == SW_TYPE_INVISIBLE) continue;
            if (colm == 0) {
                gbs.gridx = 0;
                gbs.gridy++;
            }
            
            // Only the first row gets a top inset; later rows rely on the bottom inset of the row
            // above.
            gbs.insets.top = gbs.gridy == 0 ? VERT_INSET : 0;
            // Each switch takes four columns (label, status and two buttons), two switches per
            // row; the second switch on a row starts with a 40-pixel gap.
            gbs.insets.left = colm == 0 ? HORZ_INSET : 40;
            switchPanel.add(UiUtilities.newLabel(CompSwitches.DESCS[sw] + ":", 0), gbs);
            gbs.insets.left = HORZ_INSET;
            gbs.gridx++;
            switchPanel.add(switchStatus[sw], gbs);
            gbs.gridx++;
            
            // Buttons are placed so Shut always comes before Open: for a normally open valve the
            // On button reads "Shut", so it is placed first.
            switchPanel.add(swType == SW_TYPE_VALVE_NO ? switchOnRB[sw] : switchOffRB[sw], gbs);
            gbs.gridx++;
            gbs.insets.left = 0;
            switchPanel.add(swType == SW_TYPE_VALVE_NO ? switchOffRB[sw] : switchOnRB[sw], gbs);
            gbs.gridx++;
            // colm cycles 0, 1, 0, ..., so with ncols = 2 every third visible switch starts a new
            // row.
            colm = (colm + 1) % ncols;
        }
        
        // Cold comp. valve panel
        
        if (type == CompTypes.TYPE_COLD) {
            GridBagConstraints gbd = new GridBagConstraints();
            gbd.anchor = GridBagConstraints.WEST;
            gbd.insets = new Insets(VERT_INSET, HORZ_INSET, VERT_INSET, HORZ_INSET);
            gbd.gridy = -1;

            ncols = 3;
            colm = 0;
            
            for (int valve = 0; valve < ColdCompValves.NUM_VALVES; valve++) {
                if (colm == 0) {
                    gbd.gridx = 0;
                    gbd.gridy++;
                }

                // Rows after the first use a negative top inset to cancel part of the previous
                // row's bottom inset, packing the three-per-row valve grid more tightly.
                gbd.insets.top = gbd.gridy == 0 ? VERT_INSET : -VERT_INSET;
                gbd.insets.left = colm == 0 ? HORZ_INSET : 30;
                valvePanel.add(UiUtilities.newLabel(ColdCompValves.DESCS[valve] + ":", 0), gbd);
                gbd.gridx++;
                gbd.insets.left = HORZ_INSET;
                valvePanel.add(valvePosition[valve], gbd);
                gbd.gridx++;
                gbd.insets.left = 0;
                valvePanel.add(UiUtilities.newLabel("%", 0), gbd);
                gbd.gridx++;
                colm = (colm + 1) % ncols;
            }
        }
        
        // Cold comp. VFD panel
        
        if (type == CompTypes.TYPE_COLD) {
            GridBagConstraints gbf = new GridBagConstraints();
            gbf.anchor = GridBagConstraints.WEST;
            gbf.insets = new Insets(VERT_INSET, HORZ_INSET, VERT_INSET, HORZ_INSET);
            gbf.gridx = 0; gbf.gridy = 0;
            vfdPanel.add(UiUtilities.newLabel("State:", 0), gbf);
            gbf.gridx++;
            vfdPanel.add(vfdState, gbf);
            gbf.gridx++; gbf.insets.left = 30;
            vfdPanel.add(vfdReset, gbf);
            gbf.gridx++;
            vfdPanel.add(UiUtilities.newLabel("Frequency:", 0), gbf);
            gbf.gridx++; gbf.insets.left = HORZ_INSET;
            vfdPanel.add(vfdFrequency, gbf);
            gbf.gridx++; gbf.insets.left = 0;
            vfdPanel.add(UiUtilities.newLabel("Hz", 0), gbf);
        }
        
        // PLC errors panel
        
        GridBagConstraints gbl = new GridBagConstraints();
        gbl.anchor = GridBagConstraints.WEST;
        gbl.insets = new Insets(0, 0, VERT_INSET, HORZ_INSET);
        gbl.gridy = -1;

        // Latches are laid out one per row in two columns, label then status.
        ncols = 1;
        colm = 0;
        
        for (int cond : validLatches) {
            if (colm == 0) {
                gbl.gridx = 0;
                gbl.gridy++;
            }
            
            gbl.insets.top = gbl.gridy == 0 ? VERT_INSET : 0;
            gbl.insets.left = colm == 0 ? HORZ_INSET : 30;
            latchPanel.add(UiUtilities.newLabel(CompLatches.DESCS[cond] + ":", 0), gbl);
            gbl.insets.left = HORZ_INSET;
            gbl.gridx++;
            latchPanel.add(latchStatus[cond], gbl);
            gbl.gridx++;
            colm = (colm + 1) % ncols;
        }
        
        gbl.anchor = GridBagConstraints.NORTH;
        // The reset button goes on the row after the last latch and spans both columns, 2 * ncols,
        // centred at the top of the cell.
        gbl.gridwidth = 2 * ncols;     
        gbl.gridx = 0; gbl.gridy++;              
        gbl.insets.top = VERT_INSET;
        latchPanel.add(plcReset, gbl);

        // PLC conditions panel
       
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 0, VERT_INSET, HORZ_INSET);
        gbc.gridy = -1;
        
        ncols = 2; colm = 0;
        
        for (int cond : validConditions) {
            if (colm == 0) {
                gbc.gridx = 0;
                gbc.gridy++;
            }
            
            gbc.insets.top = gbc.gridy == 0 ? VERT_INSET : 0;
            gbc.insets.left = colm == 0 ? HORZ_INSET : 30;
            conditionPanel.add(UiUtilities.newLabel(CompConditions.DESCS[cond] + ":", 0), gbc);
            gbc.insets.left = HORZ_INSET;
            gbc.gridx++;
            conditionPanel.add(conditionStatus[cond], gbc);
            gbc.gridx++;
            colm = (colm + 1) % ncols;
        }
        
        // CCS error conditions panel
       
        GridBagConstraints gbw = new GridBagConstraints();
        gbw.anchor = GridBagConstraints.WEST;
        gbw.insets = new Insets(0, 0, VERT_INSET, HORZ_INSET);
        gbw.gridy = -1;
        
        ncols = 2; colm = 0;
        
        for (int cond : validSwConds) {
            if (colm == 0) {
                gbw.gridx = 0;
                gbw.gridy++;
            }
            
            gbw.insets.top = gbw.gridy == 0 ? VERT_INSET : 0;
            gbw.insets.left = colm == 0 ? HORZ_INSET : 30;
            swCondPanel.add(UiUtilities.newLabel(CompSwConds.DESCS[cond] + ":", 0), gbw);
            gbw.insets.left = HORZ_INSET;
            gbw.gridx++;
            swCondPanel.add(swCondStatus[cond], gbw);
            gbw.gridx++;
            colm = (colm + 1) % ncols;
        }
        
        // The main panel
        
        setLayout(new GridBagLayout());
        GridBagConstraints gbm = new GridBagConstraints();
        // The header, switch panel and, for the cold type, the valve and VFD panels each span both
        // main columns, one per row.
        gbm.insets = new Insets(12, 6, 6, 6);
        gbm.anchor = GridBagConstraints.NORTH;
        gbm.gridx = 0; gbm.gridy = 0;
        gbm.gridwidth = 2;
        add(headPanel, gbm);
        gbm.gridy++;
        add(switchPanel, gbm);
        gbm.gridy++;
        gbm.insets.top = 6;
        if (type == CompTypes.TYPE_COLD) {        
            add(valvePanel, gbm);
            gbm.gridy++;
            add(vfdPanel, gbm);
            gbm.gridy++;
        }
        // The latch panel takes column 0 over two rows, while the running-conditions and CCS-error
        // panels are stacked in column 1 beside it.
        gbm.gridwidth = 1;
        gbm.gridheight = 2;
        add(latchPanel, gbm);
        gbm.gridx++;
        gbm.gridheight = 1;
        add(conditionPanel, gbm);
        gbm.gridy++;
        add(swCondPanel, gbm);
    }
    
    // Handle events
    
    public void handleRadioButton(String name) {                                           
        // The first character gives the action and the rest the switch index: "F5" parses to
        // switch 5 with action 'F', which sends false, meaning off.
        char action = name.charAt(0);
        int sw = Integer.valueOf(name.substring(1));
        // The switch index is mapped through ID_MAP to the identifier that goes in the command,
        // and only 'T' turns the switch on.
        sender.sendCommand(comp, "setSwitchOn", new Object[] {CompSwitches.ID_MAP.get(sw), action == 'T'});
    }

    public void handleTextFieldX(String name, Object value) {
        char action = name.charAt(0);
        if (action == 'V') {
            int valve = Integer.valueOf(name.substring(1));
            // The field holds a percentage, so it is divided by 100 before sending: an entry of
            // 42.5 is sent as 0.425, the inverse of the display scaling in updateControlPanel.
            sender.sendCommand(comp, "setValvePosition", 
                    new Object[] {ColdCompValves.ID_MAP.get(valve), ((Double) value) / 100});
        } else if (action == 'F') {
            // The frequency is sent exactly as the field produced it, with no scaling.
            sender.sendCommand(comp, "setVfdFrequency", new Object[] {value});
        }
    }
    
    public void handleButton(String name) {
        char action = name.charAt(0);
        // Buttons carry no value; the name's first character alone selects between the PLC latch
        // reset and the VFD fault reset.
        if (action == 'P') {
            sender.sendCommand(comp, "resetLatches", new Object[] {});
        } else if (action == 'V') {
            sender.sendCommand(comp, "resetVfdFault", new Object[] {});
        }
    }
}
