/*
 * Registers two optional console pages for the utility trunk subsystem and supplies the control
 * class for one of them. UtilTrunkControl builds its Swing panel in getControlPanel, keeps it in
 * ctrlPanel, and forwards init, update and disable calls to it. getListener returns the same
 * object, so status messages reach onStatusMessage. That method passes UtilTrunkState values into
 * the panel.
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
import org.galvirio.ccs.subsystem.utility.data.UtilTrunkState;
import org.galvirio.ccs.subsystem.utility.ui.UtilTrunkControlPanel;

/**
 * GUI plugin for control and monitoring of the Utility Trunk Subsystem.
 */
@Plugin(
    name = "Utility Trunk Control Plugin",
    description = "Utility Trunk Control Plugin"
)
public class UtilTrunkControlPlugin extends ConsolePlugin {

    public UtilTrunkControlPlugin() {
    }

    @Override
    public void initialize() {
        // Both pages use the type string "utilTrunkType"; only the "Control" page names
        // UtilTrunkControl, while the "Monitor" page passes null for the class.
        OptionalPage.getService().add(new MonOptionalPage("utilTrunkType",
                UtilTrunkControlPlugin.UtilTrunkControl.class, "Control", true));
        OptionalPage.getService().add(new MonOptionalPage("utilTrunkType", null, "Monitor", true));
    }

    public static class UtilTrunkControl extends ControlPanel implements StatusMessageListener {

        private UtilTrunkControlPanel ctrlPanel;

        @Override
        public void onStatusMessage(StatusMessage msg) {
            // Filter out the monitoring status data.
            try {
                StatusSubsystemData sd = (StatusSubsystemData) msg;
                // Only data under the key "UtilTrunkState" is forwarded; data under any other key
                // from the subsystem is ignored.
                if (sd.getDataKey().equals("UtilTrunkState")) {
                    // A deserialization failure drops just this message; the panel keeps its
                    // previous state.
                    updateControlPanel(sd.getSubsystemData().getValue());
                }
            } catch (EmbeddedObjectDeserializationException e) {
                // Continue even if this message cannot be parsed.
            }
        }

        @Override
        public JPanel getControlPanel(String agent) {
            // This must run before the init, update and disable methods, since each of them
            // dereferences ctrlPanel.
            ctrlPanel = new UtilTrunkControlPanel(agent);
            return ctrlPanel;
        }

        @Override
        public void initControlPanel() {
            ctrlPanel.initPanel();
        }

        @Override
        public void updateControlPanel(Object obj) {
            // The cast holds for calls from onStatusMessage, which forwards only values under the
            // UtilTrunkState key.
            ctrlPanel.updatePanel((UtilTrunkState) obj);
        }

        @Override
        public void disableControlPanel() {
            ctrlPanel.disablePanel();
        }

        @Override
        public StatusMessageListener getListener() {
            // Returning this routes status messages to the instance holding the panel that
            // getControlPanel created.
            return this;
        }
    }
}
