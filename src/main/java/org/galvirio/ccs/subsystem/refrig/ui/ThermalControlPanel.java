/*
 * Swing control panel for a thermal agent: it shows a system status panel and, in a bordered
 * trim-heater section, a bulk supply panel followed by one panel per trim heater id listed in the
 * agent's state. States arrive through the reply to getSystemState or through updatePanel and are
 * applied on the Swing event thread by UpdateThermalState. That update rebuilds the heater rows
 * only when the id list changes. trimHeaters holds the ids currently shown and is shared by the
 * update, disable and layout code.
 */
package org.galvirio.ccs.subsystem.refrig.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.subsystem.common.ui.SystemStatusPanel;
import org.galvirio.ccs.subsystem.common.ui.UiUtilities;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;
import org.galvirio.ccs.subsystem.refrig.constants.TrimHeaters;
import org.galvirio.ccs.subsystem.refrig.data.ThermalState;

public class ThermalControlPanel extends JPanel implements CommandSender.ReplyHandler, UiUtilities.ActionHandler {
    
    /**
     * Widest label and state columns of the two child panel types, passed to each so their columns
     * line up.
     */
    private final int LABEL_WIDTH = Math.max(TrimHeaterPanel.getLabelWidth(), BulkSupplyPanel.getLabelWidth());
    
    private final int STATE_WIDTH = Math.max(TrimHeaterPanel.getStateWidth(), BulkSupplyPanel.getStateWidth());
    
    private static final String CMND_GET_STATE = "getSystemState";
    
    private final CommandSender sender;
    
    private SystemStatusPanel statusPanel;
    
    private BulkSupplyPanel bulkPanel;
    
    /**
     * One panel per possible heater, indexed by heater id; only those listed in trimHeaters are
     * added to the layout.
     */
    private final TrimHeaterPanel[] trimHeaterPanels = new TrimHeaterPanel[TrimHeaters.NUM_TRIM_HEATERS];
    
    private JPanel trimPanel;
        
	private final JPanel mainPanel = new JPanel();
	
    /**
     * Starts empty, so the first state listing any heaters triggers a layout, and the DisablePanel
     * run at construction touches no heater panel.
     */
    private Integer[] trimHeaters = new Integer[0];

    private static final long serialVersionUID = 1L;
    
    @SuppressWarnings("LeakingThisInConstructor")
    public ThermalControlPanel(String agent) {
        sender = new CommandSender(agent, this);
        initComponents();
        new DisablePanel().run();
    }
    
    public void initPanel() {
        sender.sendCommand(true, null, CMND_GET_STATE);
    }
    
    @Override
    public void onCommandReply(Object reply, String path, String command, Object[] args) {
        // A reply never rebuilds the layout directly; heater rows are laid out inside the update
        // only if the id list changed.
        updatePanel((ThermalState) reply); 
    }

    @Override
    public void onCommandReject(String path, String command, Object[] args) {
        // Any rejected command except the state request triggers a fresh state request, so the
        // controls resync with the agent.
        if (!command.equals(CMND_GET_STATE)) {
            sender.sendCommand(true, null, CMND_GET_STATE);
        }
    }

    public void updatePanel(ThermalState rs) {
        SwingUtilities.invokeLater(new UpdateThermalState(rs));
    }
    
    public void disablePanel() {
        SwingUtilities.invokeLater(new DisablePanel());
    }
    
    private void initComponents() {
        statusPanel = new SystemStatusPanel(sender, "MonitorControl", true);
        bulkPanel = new BulkSupplyPanel(sender, LABEL_WIDTH, STATE_WIDTH);
        for (int htr = 0; htr < trimHeaterPanels.length; htr++) {
            trimHeaterPanels[htr] = new TrimHeaterPanel(htr, sender, LABEL_WIDTH, STATE_WIDTH);
        }
        trimPanel = UiUtilities.newBorderedPanel("Trim heater control");
        GridBagConstraints gbt = new GridBagConstraints();
        gbt.anchor = GridBagConstraints.NORTHWEST;
        gbt.insets = new Insets(5, 0, 2, 0);
        // The bulk panel is added first; updateTrimPanel adds the heater rows from row 1 downward.
        trimPanel.add(bulkPanel, gbt);
        mainPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbm = new GridBagConstraints();
        gbm.insets = new Insets(5, 0, 0, 0);
        gbm.gridx = 0;
        gbm.gridy = 0;
        gbm.anchor = GridBagConstraints.NORTH;
        mainPanel.add(statusPanel, gbm);
        gbm.gridy++;
        gbm.insets.bottom = 5;
        mainPanel.add(trimPanel, gbm);
        add(mainPanel);
    }
    
    private void updateTrimPanel(Integer[] newTrimHeaters) {
        // Removes the rows of the old id list before replacing it; each id must be a valid index
        // into trimHeaterPanels.
        for (int htr : trimHeaters) {
            trimPanel.remove(trimHeaterPanels[htr]);
        }
        trimHeaters = newTrimHeaters;
        GridBagConstraints gbt = new GridBagConstraints();
        gbt.insets = new Insets(0, 0, 0, 0);        
        gbt.gridx = 0;
        gbt.gridy = 1;
        gbt.anchor = GridBagConstraints.NORTH;
        for (int htr : trimHeaters) {
            // Rows start at gridy 1, so the last of n heaters sits at gridy n and alone gets a
            // bottom gap; e.g. ids {0, 2, 3} put heater 3 at row 3 with a gap of 5.
            gbt.insets.bottom = (gbt.gridy == trimHeaters.length) ? 5 : 0;
            trimPanel.add(trimHeaterPanels[htr], gbt);
            gbt.insets.top = 0;
            gbt.gridy++;
        }    
    }

    public ThermalControlPanel() {
        sender = null;
    }
    
    class UpdateThermalState implements Runnable {
        
        private final ThermalState rs;
        
        UpdateThermalState(ThermalState rs) { this.rs = rs; }

        @Override
        public void run() {
            statusPanel.updatePanel(rs.getTickMillis());
            bulkPanel.updatePanel(rs.getBulkPowerState());
            // The layout is rebuilt only when the list of heater ids changes. With equal ids, the
            // ids from the last rebuild stay in use.
            if (!Arrays.equals(rs.getTrimHeaters(), trimHeaters)) {
                updateTrimPanel(rs.getTrimHeaters());
            }
            for (int htr : trimHeaters) {
                trimHeaterPanels[htr].updatePanel(rs);
            }
            repaint();
        }  
    }
    
    class DisablePanel implements Runnable {

        @Override
        public void run() {
            statusPanel.disablePanel();
            bulkPanel.disablePanel();
            // Disables only the heaters currently laid out.
            for (int htr : trimHeaters) {
                trimHeaterPanels[htr].disablePanel();
            }
            repaint();
        }
    }
    
}
