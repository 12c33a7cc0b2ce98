/*
 * Adds a console optional page for the purge test subsystem and supplies the control class that
 * page uses. initialize registers a MonOptionalPage keyed by "purgeTestType" that names
 * PurgeTestControl. PurgeTestControl builds its Swing panel in getControlPanel, keeps it in
 * ctrlPanel, and forwards init, update and disable calls to it. getListener returns the same
 * object, so status messages reach onStatusMessage, which passes PurgeTestState values into that
 * panel.
 */
package org.galvirio.ccs.subsystem.utility.ui.jas;

import javax.swing.JPanel;

import org.galvirio.ccs.bus.messages.EmbeddedObjectDeserializationException;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.gconsole.annotations.Plugin;
import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.gconsole.base.ConsolePlugin;
import org.galvirio.ccs.gconsole.services.optpage.OptionalPage;
import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.subsystem.common.ui.jas.ControlPanel;
import org.galvirio.ccs.subsystem.common.ui.jas.MonOptionalPage;
import org.galvirio.ccs.subsystem.utility.data.PurgeTestState;
import org.galvirio.ccs.subsystem.utility.ui.PurgeTestControlPanel;

/**
 * GUI plugin for control and monitoring of the Purge Test Subsystem.
 */
@Plugin(
    name = "Purge Test Control Plugin",
    description = "Purge Test Control Plugin"
)
public class PurgeTestControlPlugin extends ConsolePlugin {

    public PurgeTestControlPlugin() {
    }

    @Override
    public void initialize() {
        // The nested class is passed, not an instance; the third argument is null and the fourth
        // is true.
        OptionalPage optPage = new MonOptionalPage("purgeTestType",
                PurgeTestControlPlugin.PurgeTestControl.class, null, true);
        Console.getConsole().getOptionalPageService().add(optPage);
    }

    public static class PurgeTestControl extends ControlPanel implements StatusMessageListener {

        private PurgeTestControlPanel ctrlPanel;

        @Override
        public void onStatusMessage(StatusMessage msg) {
            // Filter out the monitoring status data.
            try {
                StatusSubsystemData sd = (StatusSubsystemData) msg;
                // Only data published under the key "PurgeTestState" is forwarded; data under any
                // other key from the subsystem is ignored.
                if (sd.getDataKey().equals("PurgeTestState")) {
                    // If the embedded object cannot be deserialized, the message is dropped and
                    // the panel keeps showing the last state it received.
                    updateControlPanel(sd.getSubsystemData().getValue());
                }
            } catch (EmbeddedObjectDeserializationException e) {
                // Continue even if this message cannot be parsed.
            }
        }

        @Override
        public JPanel getControlPanel(String agent) {
            // This must run before initControlPanel, updateControlPanel or disableControlPanel,
            // because each of them dereferences ctrlPanel.
            ctrlPanel = new PurgeTestControlPanel(agent);
            return ctrlPanel;
        }

        @Override
        public void initControlPanel() {
            ctrlPanel.initPanel();
        }

        @Override
        public void updateControlPanel(Object obj) {
            // The cast holds for calls from onStatusMessage, which forwards only values stored
            // under the PurgeTestState key.
            ctrlPanel.updatePanel((PurgeTestState) obj);
        }

        @Override
        public void disableControlPanel() {
            ctrlPanel.disablePanel();
        }

        @Override
        public StatusMessageListener getListener() {
            // The status subscription goes to the same instance that owns ctrlPanel, so updates
            // land on the panel that getControlPanel created.
            return this;
        }
    }
}
