/*
 * Swing control panel for a refrigeration agent: it asks the agent for its full state, then lays
 * out a status panel, an optional monitor-task panel, one summary line per reported cold or cryo
 * compressor and a row of cabinet light switches. Later states are painted onto these widgets.
 * Every widget change goes through the UpdateRefrigState and DisablePanel runnables on the Swing
 * event thread. A state reply rebuilds the layout, but after a rejected command cmndError makes
 * the next reply only update values. The light radio buttons send switchLights commands, taking
 * the cabinet and the on/off choice from the button name.
 */
package org.galvirio.ccs.subsystem.refrig.ui;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.subsystem.common.ui.MonitorTaskPanel;
import org.galvirio.ccs.subsystem.common.ui.SystemStatusPanel;
import org.galvirio.ccs.subsystem.common.ui.UiConstants;
import org.galvirio.ccs.subsystem.common.ui.UiUtilities;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;
import org.galvirio.ccs.subsystem.refrig.RefrigMain;
import org.galvirio.ccs.subsystem.refrig.constants.CompTypes;
import org.galvirio.ccs.subsystem.refrig.constants.SwitchState;
import org.galvirio.ccs.subsystem.refrig.data.CompState;
import org.galvirio.ccs.subsystem.refrig.data.RefrigState;

public class RefrigControlPanel extends JPanel implements CommandSender.ReplyHandler, UiUtilities.ActionHandler {
    
    /**
     * Full-block character used as a light indicator; its foreground colour carries the light's
     * state.
     */
    private static final String SOLID_BAR = "\u2588";
            
    private static final String CMND_GET_STATE = "getSystemState";
    
    private final CommandSender sender;
    
    /**
     * Set when a command other than the state request is rejected; the reply to the follow-up
     * state request then skips the layout rebuild, and the flag is cleared.
     */
    private boolean cmndError = false;
    
    private final JPanel compressorPanel = UiUtilities.newBorderedPanel("Compressor Control");
    
    private final JPanel lightsPanel = UiUtilities.newBorderedPanel("Cabinet Lights Control");
    /**
     * Per-cabinet Off/On radio buttons; each cabinet's ButtonGroup keeps at most one of the pair
     * selected.
     */
    private final JRadioButton[] lightsOnRB = new JRadioButton[RefrigMain.NUM_CABINETS];
    private final JRadioButton[] lightsOffRB = new JRadioButton[RefrigMain.NUM_CABINETS];
    private final ButtonGroup[] lightsBG = new ButtonGroup[RefrigMain.NUM_CABINETS];
    /**
     * Indicator labels are indexed [light][cabinet], the reverse of the argument order
     * getLightState takes.
     */
    private final JLabel[][] lightsState = new JLabel[RefrigMain.NUM_CABINET_LIGHTS][RefrigMain.NUM_CABINETS];
	
    private SystemStatusPanel statusPanel;
    
    private MonitorTaskPanel monTaskPanel;
    
    /**
     * Counts of compressor lines and monitor tasks currently added; layoutCompressorPanel and
     * onCommandReply use them to know what to remove before re-adding.
     */
    private int numColdPanels = 0;
    private int numCryoPanels = 0;
    private int numMonTasks = 0;
    
    /**
     * Fixed pools of summary lines; only the first numColdPanels and numCryoPanels of each are
     * laid out, so a compressor index past these sizes cannot be shown.
     */
    private final CompressorSummaryLine[] coldLines = new CompressorSummaryLine[2];
    private final CompressorSummaryLine[] cryoLines = new CompressorSummaryLine[6];

    private final UiUtilities uiUtils;

    private static final long serialVersionUID = 1L;

    @SuppressWarnings("LeakingThisInConstructor")
    public RefrigControlPanel(String agent) {
        sender = new CommandSender(agent, this);
        uiUtils = new UiUtilities(this);
        initComponents();
        // Runs directly rather than through invokeLater so every control starts disabled until a
        // state arrives.
        new DisablePanel().run();
	}
    
    /** A panel whose commands and replies go through the given sender. */
    public RefrigControlPanel(CommandSender sender) {
        this.sender = sender;
        sender.addHandler(this);
        uiUtils = new UiUtilities(this);
        initComponents();
        new DisablePanel().run();
    }

    public void initPanel() {
        // The reply arrives in onCommandReply, which builds the monitor-task and compressor
        // layout.
        sender.sendCommand(true, null, CMND_GET_STATE);
    }

    /** Shows a state the agent published, laying the compressor lines out again if their number changed. */
    public void updateControlPanel(RefrigState rs) {
        // Only the counts are compared; a state with the same counts keeps the current lines and
        // just updates their values.
        if (rs.getNumColdComps() != numColdPanels || rs.getNumCryoComps() != numCryoPanels) {
            layoutCompressorPanel(rs.getNumColdComps(), rs.getNumCryoComps());
            revalidate();
        }
        updatePanel(rs);
    }

    public void disableSystem() {
        disablePanel();
    }

    @Override
    public void onCommandReply(Object reply, String path, String command, Object[] args) {
        // Only the state request is expected to reply here, so the reply is cast straight to
        // RefrigState.
        RefrigState rs = (RefrigState) reply;        
        if (!cmndError) {
            // The monitor panel was added only when there were tasks, so it is removed only in
            // that case before being refilled.
            if (numMonTasks > 0) {
                remove(monTaskPanel);
            }        
            monTaskPanel.initPanel(rs.getMonitorTasks());
            numMonTasks = rs.getNumMonTasks();
            if (numMonTasks > 0) {
                GridBagConstraints gbm = new GridBagConstraints();
                gbm.insets = new Insets(0, 0, 0, 0);
                gbm.anchor = GridBagConstraints.NORTH;
                gbm.gridx = 0;
                // Row 1 was left empty by initComponents between the status panel and the
                // compressor panel.
                gbm.gridy = 1;
                add(monTaskPanel, gbm);
            }
            layoutCompressorPanel(rs.getNumColdComps(), rs.getNumCryoComps());
            revalidate();
        }
        // Cleared on every reply, so only the one reply following a rejection skips the rebuild.
        cmndError = false;
        updatePanel(rs);
    }
    
    @Override
    public void onCommandReject(String path, String command, Object[] args) {
        // A rejected state request is not retried, which avoids a request loop; any other
        // rejection refreshes the panel so the controls show the agent's actual state again.
        if (!command.equals(CMND_GET_STATE)) {
            cmndError = true;
            sender.sendCommand(true, null, CMND_GET_STATE);
        }
    }

    public void updatePanel(RefrigState rs) {
        SwingUtilities.invokeLater(new UpdateRefrigState(rs));
    }
    
    public void disablePanel() {
        SwingUtilities.invokeLater(new DisablePanel());
    }
    
    private void initComponents() {
        statusPanel = new SystemStatusPanel(sender, "MonitorControl", true);
        monTaskPanel = new MonitorTaskPanel("Monitor Task Control", sender, "MonitorControl");
        for (int comp = 0; comp < coldLines.length; comp++) {
            coldLines[comp] = new CompressorSummaryLine(CompTypes.TYPE_COLD, sender);
        }
        for (int comp = 0; comp < cryoLines.length; comp++) {
            cryoLines[comp] = new CompressorSummaryLine(CompTypes.TYPE_CRYO, sender);
        }
        for (int cab = 0; cab < RefrigMain.NUM_CABINETS; cab++) {
            for (int cmp = 0; cmp < RefrigMain.NUM_CABINET_LIGHTS; cmp++) {
                // Starts red; the first state update recolours each indicator.
                lightsState[cmp][cab] = UiUtilities.newLabel(SOLID_BAR, SwingConstants.CENTER);
                lightsState[cmp][cab].setForeground(Color.red);
            }
        }
        lightsPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbl = new GridBagConstraints();
        gbl.insets = new Insets(4, 4, 4, 4);
        gbl.anchor = GridBagConstraints.WEST;
        gbl.gridx = 0;
        gbl.gridy = 0;
        // All cabinets share one row (gridy stays 0); each group is a label, Off, On and its
        // indicators, and a 30-pixel left inset separates it from the previous cabinet.
        for (int cab = 0; cab < RefrigMain.NUM_CABINETS; cab++) {
            // Button names carry the action letter and cabinet number that handleRadioButton
            // parses, e.g. "F0" and "N0".
            lightsOffRB[cab] = uiUtils.newRadioButton("Off", "F" + cab);
            lightsOnRB[cab] = uiUtils.newRadioButton("On", "N" + cab);
            lightsBG[cab] = new ButtonGroup();
            lightsBG[cab].add(lightsOffRB[cab]);
            lightsBG[cab].add(lightsOnRB[cab]);
            lightsPanel.add(UiUtilities.newLabel("Cabinet " + cab + ":", SwingConstants.CENTER), gbl);
            gbl.gridx++;
            gbl.insets.left = 0;
            lightsPanel.add(lightsOffRB[cab], gbl);
            gbl.gridx++;
            lightsPanel.add(lightsOnRB[cab], gbl);
            gbl.gridx++;
            gbl.insets.left = 4;
            for (int cmp = 0; cmp < RefrigMain.NUM_CABINET_LIGHTS; cmp++) {
                // Indicators from index 2 on get a 4-pixel right gap; the earlier ones sit flush
                // against their neighbours.
                gbl.insets.right = (cmp < 2) ? 0 : 4;
                lightsPanel.add(lightsState[cmp][cab], gbl);
                gbl.gridx++;
                gbl.insets.left = 0;
            }
            gbl.insets.left = 30;
        }
        setLayout(new GridBagLayout());
        GridBagConstraints gbm = new GridBagConstraints();
        gbm.insets = new Insets(4, 0, 4, 0);
        gbm.anchor = GridBagConstraints.NORTH;
        gbm.gridx = 0;
        gbm.gridy = 0;
        add(statusPanel, gbm);
        // Skips row 1, which onCommandReply fills with the monitor-task panel when the agent
        // reports tasks.
        gbm.gridy += 2;
        add(compressorPanel, gbm);
        gbm.gridy++;
        add(lightsPanel, gbm);
    }
    
    private void layoutCompressorPanel(int numColdComps, int numCryoComps) {
        // Removes the lines shown under the old counts before the counts are overwritten, so a
        // smaller count leaves no stale line behind.
        for (int j = 0; j < numColdPanels; j++) {
            compressorPanel.remove(coldLines[j]);
        }
        for (int j = 0; j < numCryoPanels; j++) {
            compressorPanel.remove(cryoLines[j]);
        }
        numColdPanels = numColdComps;
        numCryoPanels = numCryoComps;
        compressorPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbm = new GridBagConstraints();
        gbm.insets = new Insets(4, 0, 0, 0);
        gbm.anchor = GridBagConstraints.NORTH;
        gbm.gridx = 0;
        gbm.gridy = 0;
        for (int j = 0; j < numColdPanels; j++) {
            // A cold line gets the bottom gap only when it is the last line overall, i.e. no cryo
            // lines follow; e.g. 2 cold and 0 cryo puts the gap at j=1.
            gbm.insets.bottom = (j == numColdPanels + numCryoPanels - 1) ? 4 : 0;
            compressorPanel.add(coldLines[j], gbm);
            gbm.gridy++;
        }
        for (int j = 0; j < numCryoPanels; j++) {
            // The last cryo line always closes the panel, so it gets the 4-pixel bottom gap.
            gbm.insets.bottom = (j == numCryoPanels - 1) ? 4 : 0;
            compressorPanel.add(cryoLines[j], gbm);
            gbm.gridy++;
        }        
    }
    
    @Override
    public void handleRadioButton(String name) {
        // The name is the action letter then the cabinet number, e.g. "N3" sends switchLights for
        // cabinet 3 with true; a non-numeric tail makes Integer.valueOf throw.
        char action = name.charAt(0);
        int cab = Integer.valueOf(name.substring(1));
        sender.sendCommand(null, "switchLights", cab, (action == 'N'));
    }
    
    class UpdateRefrigState implements Runnable {
        
        private final RefrigState rs;
        
        UpdateRefrigState(RefrigState rs) { this.rs = rs; }

        @Override
        public void run() {
            statusPanel.updatePanel(rs.getTickMillis());
            monTaskPanel.updatePanel(rs.getMonitorTasks());
            for (CompState cs : rs.getColdStates()) {
                // Each state's index selects the line, so cold indices must be below 2 and cryo
                // indices below 6.
                coldLines[cs.getIndex()].updateControlPanel(cs);
            }
            for (CompState cs : rs.getCryoStates()) {
                cryoLines[cs.getIndex()].updateControlPanel(cs);
            }
            for (int cab = 0; cab < RefrigMain.NUM_CABINETS; cab++) {
                // The On button is selected if any of the cabinet's lights reports ON, otherwise
                // Off; e.g. states OFF, ON, OFF select On.
                boolean on = false;
                for (int cmp = 0; cmp < RefrigMain.NUM_CABINET_LIGHTS; cmp++) {
                    SwitchState state = rs.getLightState(cab, cmp);
                    lightsState[cmp][cab].setEnabled(true);
                    // OFF shows black, ON green and any other state blue.
                    lightsState[cmp][cab].setForeground((state == SwitchState.OFF) ? Color.black :
                            (state == SwitchState.ON) ? UiConstants.GREEN : UiConstants.BLUE);
                    on |= (state == SwitchState.ON);
                }
                JRadioButton selButton = on ? lightsOnRB[cab] : lightsOffRB[cab]; 
                selButton.setSelected(true);
                // Re-enables the buttons that DisablePanel greyed out.
                lightsOffRB[cab].setEnabled(true);
                lightsOnRB[cab].setEnabled(true);
            }
            repaint();
        }  
    }
    
    class DisablePanel implements Runnable {

        @Override
        public void run() {
            statusPanel.disablePanel();
            monTaskPanel.disablePanel();
            // Disables every pooled compressor line, whether laid out or not, along with all light
            // controls.
            for (CompressorSummaryLine comp : coldLines) {
                comp.disableSystem();
            }
            for (CompressorSummaryLine comp : cryoLines) {
                comp.disableSystem();
            }
            for (int cab = 0; cab < RefrigMain.NUM_CABINETS; cab++) {
                lightsOffRB[cab].setEnabled(false);
                lightsOnRB[cab].setEnabled(false);
                for (int cmp = 0; cmp < RefrigMain.NUM_CABINET_LIGHTS; cmp++) {
                    lightsState[cmp][cab].setEnabled(false);
                }
            }
            repaint();
        }
        
    }
    
}
