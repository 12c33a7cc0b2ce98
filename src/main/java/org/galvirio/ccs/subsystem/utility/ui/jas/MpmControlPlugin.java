/*
 * Console plugin that adds an optional page for MPM protection control, whose panel shows MPM
 * system state from status messages. The nested MpmControl builds the panel for an agent, then
 * initializes, updates or disables it, and is its own status listener, so getControlPanel must run
 * before the other panel methods.
 */
package org.galvirio.ccs.subsystem.utility.ui.jas;

import javax.swing.JPanel;

import org.galvirio.ccs.bus.messages.EmbeddedObjectDeserializationException;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.gconsole.annotations.Plugin;
import org.galvirio.ccs.gconsole.base.ConsolePlugin;
import org.galvirio.ccs.gconsole.services.optpage.OptionalPage;
import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.subsystem.common.ui.jas.ControlPanel;
import org.galvirio.ccs.subsystem.common.ui.jas.MonOptionalPage;
import org.galvirio.ccs.subsystem.utility.data.MpmSysState;
import org.galvirio.ccs.subsystem.utility.ui.MpmControlPanel;

/**
 * MPM control plugin.
 *
 */
@Plugin(
    name = "Protection Control Plugin",
    description = "Protection Control Plugin")

public class MpmControlPlugin extends ConsolePlugin{

    public static class MpmControl 
                        extends ControlPanel
                        implements StatusMessageListener {

        /**
         * Set only by getControlPanel, so it is null until that method has run.
         */
        private MpmControlPanel ctrlPanel;

        @Override
        public void onStatusMessage(StatusMessage msg) {
            try {
                StatusSubsystemData sd = (StatusSubsystemData) msg;
                // Only messages with the data key "MPMState" reach the panel; all others are
                // ignored.
                if (sd.getDataKey().equals("MPMState")) {                
                    updateControlPanel(sd.getSubsystemData().getValue());
                }
            } catch (EmbeddedObjectDeserializationException ex) {

            }
        }

        @Override
        public JPanel getControlPanel(String agent) {
            // Each call builds a new panel for the agent and replaces the earlier reference, so
            // later updates go to the newest panel.
            ctrlPanel = new MpmControlPanel(agent);
            return ctrlPanel;
        }
 
        @Override
        public void initControlPanel() {
            
            ctrlPanel.initPanel();
        }
 
        @Override
        public void updateControlPanel(Object obj) {
            // The value is expected to be an MpmSysState, as unpacked from the "MPMState" message.
            MpmSysState mstate = (MpmSysState) obj;
            ctrlPanel.updatePanel(mstate);
        }
 
        @Override
        public  void disableControlPanel() {
            ctrlPanel.disablePanel();
        }
 
        @Override
        public  StatusMessageListener getListener() {
            // Returning this means status messages update the panel held by this same instance.
            return this;
        }    
    };

    @Override
    public void initialize() {
        // Registers the page under "mpmType" with the MpmControl class, not an instance.
        OptionalPage.getService().add(new MonOptionalPage("mpmType",MpmControl.class, null, true));
    } 
    
}
