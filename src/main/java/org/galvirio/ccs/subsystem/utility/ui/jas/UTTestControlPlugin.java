/*
 * Registers with BasicPlugin under "utTestType" with the nested UTTestControl class. That class
 * builds a UTTestControlPanel in getControlPanel, and the init, update and disable calls all
 * forward to that panel. They therefore need getControlPanel first, or ctrlPanel is still null.
 * Status messages keyed "UTTestState" flow from onStatusMessage into updateControlPanel.
 */
package org.galvirio.ccs.subsystem.utility.ui.jas;

import javax.swing.JPanel;

import org.galvirio.ccs.bus.messages.EmbeddedObjectDeserializationException;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.gconsole.annotations.Plugin;
import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.subsystem.common.ui.jas.BasicPlugin;
import org.galvirio.ccs.subsystem.common.ui.jas.ControlPanel;
import org.galvirio.ccs.subsystem.utility.data.UTTestState;
import org.galvirio.ccs.subsystem.utility.ui.UTTestControlPanel;

/**
 * GUI plugin for control and monitoring of the UT Test Subsystem.
 */
@Plugin(
    name = "UT Test Control Plugin",
    description = "UT Test Control Plugin"
)
public class UTTestControlPlugin extends BasicPlugin {

    public UTTestControlPlugin() {
        super("utTestType", UTTestControl.class);
    }

    public static class UTTestControl extends ControlPanel implements StatusMessageListener {

        private UTTestControlPanel ctrlPanel;

        @Override
        public void onStatusMessage(StatusMessage msg) {
            try {
                // Only EmbeddedObjectDeserializationException is caught below; the cast itself is
                // not guarded.
                StatusSubsystemData sd = (StatusSubsystemData) msg;
                // Messages with any other data key are ignored.
                if (sd.getDataKey().equals("UTTestState")) {
                    updateControlPanel(sd.getSubsystemData().getValue());
                }
            } catch (EmbeddedObjectDeserializationException e) {
                // Continue even if this message cannot be parsed.
            }
        }

        @Override
        public JPanel getControlPanel(String agent) {
            // Each call replaces the stored panel, so later updates go to the newest one.
            ctrlPanel = new UTTestControlPanel(agent);
            return ctrlPanel;
        }

        @Override
        public void initControlPanel() {
            ctrlPanel.initPanel();
        }

        @Override
        public void updateControlPanel(Object obj) {
            // The object must be a UTTestState for this cast to succeed.
            ctrlPanel.updatePanel((UTTestState) obj);
        }

        @Override
        public void disableControlPanel() {
            ctrlPanel.disablePanel();
        }

        @Override
        public StatusMessageListener getListener() {
            // The same object serves as both panel controller and message listener.
            return this;
        }
    }
}
