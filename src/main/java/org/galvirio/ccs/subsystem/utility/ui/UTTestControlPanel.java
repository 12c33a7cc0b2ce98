/*
 * Swing panel that shows and drives the power switches, fans and valves of the UT cooling test.
 * Every request goes out through one CommandSender. The getFullState reply comes back through
 * onCommandReply and is applied to the widgets on the Swing event thread by UpdateUTTestState.
 * User clicks and text entries reach handleRadioButton and handleTextFieldX under encoded
 * component names; these are decoded there into set commands. The constructor builds every widget,
 * then greys them all out with DisablePanel, so controls stay disabled until the first state
 * arrives.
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
import org.galvirio.ccs.subsystem.utility.constants.SwitchState;
import org.galvirio.ccs.subsystem.utility.constants.UTTestFans;
import org.galvirio.ccs.subsystem.utility.constants.UTTestSwitches;
import org.galvirio.ccs.subsystem.utility.constants.UTTestValves;
import org.galvirio.ccs.subsystem.utility.constants.ValveState;
import org.galvirio.ccs.subsystem.utility.data.UTTestState;

/**
 *
 * Panel containing state info for the UT cooling test
 */
public class UTTestControlPanel extends JPanel 
        implements UiUtilities.ActionHandler,CommandSender.ReplyHandler {

    /**
     * Maps switch ID to display label. LinkedHashMap keeps insertion order, so the order of the
     * puts below fixes the row order in the Power Control panel. The entry count must not exceed
     * NUM_PWR_SWITCHES, or initComponents overruns the switch arrays.
     */
    private static final Map<Integer,String> switchNames=
            new LinkedHashMap<Integer,String>();
    
    static {
        switchNames.put(UTTestSwitches.SW_BFR_24V_PDU,"BFR 24V PDU");
        switchNames.put(UTTestSwitches.SW_BFR_48V_PDU,"BFR 48V PDU");
        switchNames.put(UTTestSwitches.SW_PDU_24V_MAIN,"24V PDU Main");
        switchNames.put(UTTestSwitches.SW_PDU_48V_MAIN,"48V PDU Main");
        switchNames.put(UTTestSwitches.SW_PDU_ELEX,"Electronics");
    }
    
    /**
     * Fixed widths for the state labels, computed once per state enum class and passed to newLabel
     * in place of the placeholder text's own width.
     */
    private static final int switchStateWidth=
            UiUtilities.maxEnumLabelWidth(SwitchState.class);
    private static final int fanStateWidth=
            UiUtilities.maxEnumLabelWidth(FanState.class);
    private static final int valveStateWidth=
            UiUtilities.maxEnumLabelWidth(ValveState.class);
    
    private final CommandSender sender;
    private final UiUtilities uiUtils;

    private SystemStatusPanel statusPanel;
    private JPanel switchPanel;
    private JPanel utPanel;

    /**
     * Switch arrays are indexed by display row, not by switch ID; switchLines converts between the
     * two. Fan and valve arrays are indexed directly by fan or valve ID.
     */
    private final JLabel[] switchLabel=new JLabel[UTTestSwitches.NUM_PWR_SWITCHES];
    private final JLabel[] switchState=new JLabel[UTTestSwitches.NUM_PWR_SWITCHES];
    private final ButtonGroup[] switchBG=new ButtonGroup[UTTestSwitches.NUM_PWR_SWITCHES];
    private final JRadioButton[] switchOffRB=new JRadioButton[UTTestSwitches.NUM_PWR_SWITCHES];
    private final JRadioButton[] switchOnRB=new JRadioButton[UTTestSwitches.NUM_PWR_SWITCHES];
    private final JLabel[] fanState=new JLabel[UTTestFans.NUM_FANS];
    private final ButtonGroup[] fanBG=new ButtonGroup[UTTestFans.NUM_FANS];
    private final JRadioButton[] fanOffRB=new JRadioButton[UTTestFans.NUM_FANS];
    private final JRadioButton[] fanSpeedRB=new JRadioButton[UTTestFans.NUM_FANS];
    private final TextFieldX[] fanSpeedTF=new TextFieldX[UTTestFans.NUM_FANS];
    private final JRadioButton[] fanTempRB=new JRadioButton[UTTestFans.NUM_FANS];
    private final TextFieldX[] fanTempTF=new TextFieldX[UTTestFans.NUM_FANS];
    private final JLabel[] valveState=new JLabel[UTTestValves.NUM_VALVES];
    private final ButtonGroup[] valveBG=new ButtonGroup[UTTestValves.NUM_VALVES];
    private final JRadioButton[] valveShutRB=new JRadioButton[UTTestValves.NUM_VALVES];
    private final JRadioButton[] valveOpenRB=new JRadioButton[UTTestValves.NUM_VALVES];
    private final TextFieldX[] valvePosnTF=new TextFieldX[UTTestValves.NUM_VALVES];
    
    /**
     * Switch ID to row index, filled in initComponents and read by both Runnables to find a
     * switch's widgets.
     */
    private final Map<Integer,Integer> switchLines=new HashMap<Integer,Integer>();

    /** Creates new form UTTestControlPanel */
    public UTTestControlPanel(String subsys) {
        // Passing this as the reply handler routes replies to onCommandReply.
        sender=new CommandSender(subsys,this);
        uiUtils=new UiUtilities(this);
        initComponents();
        // Called directly rather than through invokeLater so the panel starts disabled before it
        // can be shown; it needs statusPanel, which initComponents has just created.
        new DisablePanel().run();
    }
    
    /** Call this when the panel is newly displayed */
    public void initPanel() {
        // The reply to this request comes back through onCommandReply, which then refreshes every
        // control.
        sender.sendCommand(true,null,"getFullState");
    }
    
    /** Notification of new data on the client */
    public void onCommandReply(Object reply,String path,String command,
            Object[] args) {
        // Assumes the reply is a UTTestState; a reply of any other type throws ClassCastException
        // here.
        updatePanel((UTTestState)reply);
    }
    
    /** Update the status panel */
    public void updatePanel(UTTestState rs) {
        // Replies can arrive off the Swing event thread, and Swing components may only be touched
        // on that thread, so the update is queued rather than run here.
        SwingUtilities.invokeLater(new UpdateUTTestState(rs));
    }
    
    /** Disable the panel */
    public void disablePanel() {
        SwingUtilities.invokeLater(new DisablePanel());
    }
    
    /** Initialise the GUI */
    private void initComponents() {
        // create the component - generated code would be too unwieldy here
        
        // switches
        int line=0;
        // Rows are numbered in map order. For example, SW_PDU_ELEX, the fifth entry, gets row 4.
        // The radio names are S, then T for On or F for Off, then the switch ID, which is the form
        // handleRadioButton decodes.
        for (int swId : switchNames.keySet()) {
            switchLines.put(swId,line);
            switchLabel[line]=
                    UiUtilities.newLabel(switchNames.get(swId)+":",0);
            switchState[line]=
                    UiUtilities.newLabel("XXX",switchStateWidth);
            switchOnRB[line]=uiUtils.newRadioButton("On","ST"+swId);
            switchOffRB[line]=uiUtils.newRadioButton("Off","SF"+swId);
            ButtonGroup bg=switchBG[line]=new ButtonGroup();         
            bg.add(switchOnRB[line]);
            bg.add(switchOffRB[line]);
            line++;
        }
        
        // fans
        for (int fanId=0;fanId<UTTestFans.NUM_FANS;fanId++) {
            this.fanState[fanId]=
                    UiUtilities.newLabel("XXX",fanStateWidth);
            this.fanOffRB[fanId]=uiUtils.newRadioButton("Off","FF"+fanId);
            this.fanSpeedRB[fanId]=uiUtils.newRadioButton("Speed","FS"+fanId);
            this.fanTempRB[fanId]=uiUtils.newRadioButton("Temp","FT"+fanId);
            ButtonGroup bg=this.fanBG[fanId]=new ButtonGroup();;
            bg.add(this.fanOffRB[fanId]);
            bg.add(this.fanSpeedRB[fanId]);
            bg.add(this.fanTempRB[fanId]);
            // The field names S or T plus the fan ID are decoded by handleTextFieldX. TYPE_DOUBLE
            // matches the cast to Double made there.
            this.fanSpeedTF[fanId]=uiUtils.newTextFieldX("0000.00","S"+fanId,TextFieldX.TYPE_DOUBLE,true);
            this.fanTempTF[fanId]=uiUtils.newTextFieldX("0000.00","T"+fanId,TextFieldX.TYPE_DOUBLE,true);
        }
        
        // valves
        for (int vlvId=0;vlvId<UTTestValves.NUM_VALVES;vlvId++) {
            this.valveState[vlvId]=
                    UiUtilities.newLabel("XXX",valveStateWidth);
            this.valveShutRB[vlvId]=uiUtils.newRadioButton("Shut","VF"+vlvId);
            this.valveOpenRB[vlvId]=uiUtils.newRadioButton("Open","VT"+vlvId);
            ButtonGroup bg=this.valveBG[vlvId]=new ButtonGroup();;
            bg.add(this.valveShutRB[vlvId]);
            bg.add(this.valveOpenRB[vlvId]);
            this.valvePosnTF[vlvId]=uiUtils.newTextFieldX("0000.00","V"+vlvId,TextFieldX.TYPE_DOUBLE,true);
        }
        
        statusPanel=new SystemStatusPanel(sender);
        
        // switch panel
        switchPanel=UiUtilities.newBorderedPanel("Power Control");
        
        GridBagConstraints gbs=new GridBagConstraints();
        gbs.anchor=GridBagConstraints.LINE_START;
        gbs.insets=new Insets(0,0,4,4);

        // two switches per row
        int numColm=2;
        int colm=0;
        // Starts at -1 because gridy is incremented when each row begins, so the first row lands
        // on 0.
        gbs.gridy=-1;
        gbs.insets.top=0;
        for (line=0;line<switchLabel.length;line++) {
            if (switchLabel[line]!=null) {
                // starting a new row
                if (colm==0) {
                    gbs.gridx=0;
                    gbs.gridy++;
                }
                // Only the first row gets a top gap.
                gbs.insets.top=(gbs.gridy==0? 4:0);
                // A 40-pixel gap to the left of the second switch in a row separates the two
                // switches sharing that row.
                gbs.insets.left=(colm==0? 4:40);
                switchPanel.add(switchLabel[line],gbs);
                gbs.gridx++;
                gbs.insets.left=4;
                switchPanel.add(this.switchState[line],gbs);
                gbs.gridx++;
                switchPanel.add(this.switchOffRB[line],gbs);
                gbs.gridx++;
                switchPanel.add(this.switchOnRB[line],gbs);
                gbs.gridx++;
                // Cycles between 0 and 1. Each switch takes four grid cells, so the second switch
                // in a row starts at gridx 4. With five switches the rows hold rows 0 and 1, then
                // 2 and 3, then 4 alone.
                colm=(colm+1)%numColm;
            }
        }
        // GridBagLayout falls back to a component's minimum size when space is short, so pinning
        // it to the preferred size keeps the panel from collapsing.
        switchPanel.setMinimumSize(switchPanel.getPreferredSize());
        
        // utility panel
        utPanel=UiUtilities.newBorderedPanel("UT Cooling Control");
        
        GridBagConstraints gbu=new GridBagConstraints();
        gbu.anchor=GridBagConstraints.LINE_START;
        // The top gap of 4 applies only to the first fan line; each loop below resets it to 0
        // after its line.
        gbu.insets=new Insets(4,4,0,4);

        gbu.gridx=0;
        gbu.gridy=0;
        for (int fanId=0;fanId<UTTestFans.NUM_FANS;fanId++) {
            addFanLine(fanId,utPanel,gbu);
            gbu.gridy++;
            gbu.insets.top=0;
        }
        gbu.gridx=0;
        for (int vlvId=0;vlvId<UTTestValves.NUM_VALVES;vlvId++) {
            addValveLine(vlvId,utPanel,gbu);
            gbu.gridy++;
            gbu.insets.top=0;
        }
        utPanel.setMinimumSize(utPanel.getPreferredSize());
        
        setLayout(new GridBagLayout());
        GridBagConstraints gbc=new GridBagConstraints();
        
        gbc.insets=new Insets(6,6,6,6);
        gbc.anchor=GridBagConstraints.PAGE_START;
        gbc.gridx=0;
        gbc.gridy=0;
        add(statusPanel,gbc);
        gbc.gridy++;
        add(switchPanel,gbc);
        gbc.gridy++;
        add(utPanel,gbc);
        gbc.gridy++;
    }
    
    /**
     * Adds one fan's controls left to right, starting at the caller's gbc.gridx. It advances that
     * shared gridx past every cell it fills and leaves insets.left at 4. The temperature button,
     * field and unit are added only when hasTempState is set for the fan. For other fans those
     * components are still created, updated and disabled, but never shown.
     */
    private void addFanLine(int fanId,JPanel panel,GridBagConstraints gbc) {
        panel.add(UiUtilities.newLabel("Fan:",0),gbc);
        gbc.gridx++;
        gbc.insets.left=4;
        panel.add(this.fanState[fanId],gbc);
        gbc.gridx++;
        panel.add(this.fanOffRB[fanId],gbc);
        gbc.gridx++;
        panel.add(this.fanSpeedRB[fanId],gbc);
        gbc.gridx++;
        panel.add(this.fanSpeedTF[fanId],gbc);
        gbc.gridx++;
        // The unit label sits flush against its field, so the left gap is dropped for it and
        // restored right after.
        gbc.insets.left=0;
        panel.add(UiUtilities.newLabel("D/C",0),gbc);
        gbc.insets.left=4;
        gbc.gridx++;
        if (UTTestFans.hasTempState[fanId]) {
            panel.add(this.fanTempRB[fanId],gbc);
            gbc.gridx++;
            panel.add(this.fanTempTF[fanId],gbc);
            gbc.gridx++;
            gbc.insets.left=0;
            panel.add(UiUtilities.newLabel("\u00b0C",0),gbc);
            gbc.insets.left=4;
            gbc.gridx++;
        }
    }
    
    /**
     * Same pattern as addFanLine for one valve: the state label, the Shut and Open buttons and the
     * position field, advancing the caller's gridx.
     */
    private void addValveLine(int valveId,JPanel panel,GridBagConstraints gbc) {
        panel.add(UiUtilities.newLabel("Valve:",0),gbc);
        gbc.gridx++;
        gbc.insets.left=4;
        panel.add(this.valveState[valveId],gbc);
        gbc.gridx++;
        panel.add(this.valveShutRB[valveId],gbc);
        gbc.gridx++;
        panel.add(this.valveOpenRB[valveId],gbc);
        gbc.gridx++;
        panel.add(this.valvePosnTF[valveId],gbc);
        gbc.gridx++;
    }

    /** Radio buttons clicked - the first letter of the name is F for fan,
     * S for switch or V for valve, the second letter is T or F for on/off
     * or S/T for speed/temp, and the rest of the name is the ID */     
    public void handleRadioButton(String name) {
        // Fan, switch and valve names all follow letter, letter, digits, so the ID always starts
        // at index 2. A non-numeric remainder makes Integer.valueOf throw NumberFormatException.
        char type=name.charAt(0);
        char action=name.charAt(1);
        int id=Integer.valueOf(name.substring(2));
        switch (type) {
            case 'F':
                // T selects TEMP and S selects SPEED; any other second letter, in practice F from
                // the Off button, selects OFF. For example, "FS1" sends setFanState for fan 1 with
                // SPEED.
                FanState fState=(action=='T'? FanState.TEMP:
                                 (action=='S'? FanState.SPEED:FanState.OFF));
                this.sender.sendCommand(null,"setFanState",
                        UTTestFans.fanIdToName.get(id),fState);
                break;
            case 'S':
                // Only T turns the switch on; any other action letter sends false.
                this.sender.sendCommand(null,"setSwitchOn",
                        UTTestSwitches.switchIdToName.get(id),
                        Boolean.valueOf(action=='T'));
                break;
            case 'V':
                // T, from the Open button, requests POSN; anything else requests SHUT.
                ValveState vState=(action=='T'? ValveState.POSN:ValveState.SHUT);
                this.sender.sendCommand(null,"setValveState",
                        UTTestValves.valveIdToName.get(id),vState);
                break;
        }
    }

    /** Text fields updated - the first letter of the name is S for speed,
     * T for delta temp or V for valve position, and the rest of the name
     * is the ID */
    public void handleTextFieldX(String name,Object value) {
        // Text field names carry one letter, so the ID starts at index 1. For example, "V0" sends
        // setValvePosition for valve 0. A type letter outside S, T and V falls through the switch
        // and sends nothing.
        char type=name.charAt(0);
        int id=Integer.valueOf(name.substring(1));
        switch (type) {
            case 'S':
                this.sender.sendCommand(null,"setFanSpeed",
                        UTTestFans.fanIdToName.get(id),(Double)value);
                break;
            case 'T':
                this.sender.sendCommand(null,"setFanDeltaTemp",
                        UTTestFans.fanIdToName.get(id),(Double)value);
                break;
            case 'V':
                this.sender.sendCommand(null,"setValvePosition",
                        UTTestValves.valveIdToName.get(id),(Double)value);
                break;
        }
    }
    
    /**
     * Copies one state snapshot into the widgets; queued by updatePanel to run on the event
     * thread. Each label shows the current state, coloured by value. Each radio selection follows
     * the base state from the matching getter, so the two can differ.
     */
    class UpdateUTTestState implements Runnable {
        private final UTTestState uts;
        UpdateUTTestState(UTTestState uts) {
            this.uts=uts;
        }
        public void run() {
            statusPanel.updatePanel(uts.getTickMillis());
            for (int swId : switchNames.keySet()) {
                int line=switchLines.get(swId);
                SwitchState st=uts.getSwitchState(swId);
                // A missing switch state is shown as OFFLINE. ON is green, OFF is black, and any
                // other value, including OFFLINE, is blue.
                st=(st==null? SwitchState.OFFLINE:st);
                JLabel label=switchState[line];
                label.setText(st.toString());
                label.setForeground(st==SwitchState.ON? UiConstants.GREEN:
                                   (st==SwitchState.OFF? Color.BLACK:
                                                        UiConstants.BLUE));       
                // The base state is not null-checked. A null base fails the ON test, so the Off
                // button is selected.
                st=uts.getSwitchBaseState(swId);
                JRadioButton selButton=
                        (st==SwitchState.ON? switchOnRB[line]:switchOffRB[line]);
                selButton.setSelected(true);
                switchState[line].setEnabled(true);
                switchOffRB[line].setEnabled(true);
                switchOnRB[line].setEnabled(true);
            }
            for (int fanId=0;fanId<UTTestFans.NUM_FANS;fanId++) {
                FanState st=uts.getFanState(fanId);
                st=(st==null? FanState.OFFLINE:st);
                JLabel label=fanState[fanId];
                label.setText(st.toString());
                // Fan colours: TEMP green, SPEED yellow, OFF black, anything else blue.
                label.setForeground(st==FanState.TEMP?  UiConstants.GREEN:
                                   (st==FanState.SPEED? UiConstants.YELLOW:
                                   (st==FanState.OFF?   Color.BLACK       :
                                                        UiConstants.BLUE)));       
                // A base state of null or OFF selects the Off button.
                st=uts.getFanBaseState(fanId);
                JRadioButton selButton=
                        (st==FanState.TEMP? fanTempRB[fanId]: (st==FanState.SPEED? 
                         fanSpeedRB[fanId]   : fanOffRB[fanId]));
                selButton.setSelected(true);
                fanSpeedTF[fanId].update(uts.getFanSpeed(fanId),true);
                fanTempTF[fanId].update(uts.getDeltaTemp(fanId),true);;
                fanState[fanId].setEnabled(true);
                fanOffRB[fanId].setEnabled(true);
                fanSpeedRB[fanId].setEnabled(true);
                fanTempRB[fanId].setEnabled(true);
            }
            for (int vlvId=0;vlvId<UTTestValves.NUM_VALVES;vlvId++) {
                ValveState st=uts.getValveState(vlvId);
                st=(st==null? ValveState.OFFLINE:st);
                JLabel label=valveState[vlvId];
                label.setText(st.toString());
                // Valve colours: TEMP green, POSN yellow, SHUT black, anything else blue.
                label.setForeground(st==ValveState.TEMP?  UiConstants.GREEN:
                                   (st==ValveState.POSN? UiConstants.YELLOW:
                                   (st==ValveState.SHUT? Color.BLACK       :
                                                        UiConstants.BLUE)));       
                // Only a POSN base state selects Open; a null or any other base state selects
                // Shut.
                st=uts.getValveBaseState(vlvId);
                JRadioButton selButton=
                        (st==ValveState.POSN? valveOpenRB[vlvId]: valveShutRB[vlvId]);
                selButton.setSelected(true);
                valvePosnTF[vlvId].update(uts.getValvePosition(vlvId),true);
                valveState[vlvId].setEnabled(true);
                valveShutRB[vlvId].setEnabled(true);
                valveOpenRB[vlvId].setEnabled(true);
            }
            repaint();
        }
    }

    /**
     * Greys out the status panel and every state label, radio button and text field, leaving only
     * the row labels enabled. It runs directly from the constructor and through invokeLater from
     * disablePanel.
     */
    class DisablePanel implements Runnable {
        public void run() {
            statusPanel.disablePanel();
            for (int swId : switchNames.keySet()) {
                int line=switchLines.get(swId);
                switchState[line].setEnabled(false);
                switchOffRB[line].setEnabled(false);
                switchOnRB[line].setEnabled(false);
            }
            for (int fanId=0;fanId<UTTestFans.NUM_FANS;fanId++) {
                fanState[fanId].setEnabled(false);
                fanOffRB[fanId].setEnabled(false);
                fanSpeedRB[fanId].setEnabled(false);
                fanTempRB[fanId].setEnabled(false);
                fanSpeedTF[fanId].setDisabled();
                fanTempTF[fanId].setDisabled();
            }
            for (int vlvId=0;vlvId<UTTestValves.NUM_VALVES;vlvId++) {
                valveState[vlvId].setEnabled(false);
                valveShutRB[vlvId].setEnabled(false);
                valveOpenRB[vlvId].setEnabled(false);
                valvePosnTF[vlvId].setDisabled();
            }
            repaint();
        }
    }

    /**
     * JPanel is Serializable, so the class declares its own serial version ID.
     */
    private static final long serialVersionUID = 1L;
}
