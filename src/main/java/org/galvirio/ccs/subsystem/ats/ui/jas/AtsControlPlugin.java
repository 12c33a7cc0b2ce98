/*
 * Adds an optional console page, keyed "atsType", whose content comes from AtsControl. AtsControl
 * builds an AtsMonitorPanel and passes status updates, subsystem names and disable requests into
 * it. It also serves as its own status listener: subsystem data whose key is "AtsState" has its
 * value pushed to the panel. getControlPanel must run before the other methods, because it creates
 * the panel they all use.
 */
package org.galvirio.ccs.subsystem.ats.ui.jas;

import javax.swing.JPanel;

import org.galvirio.ccs.bus.messages.EmbeddedObjectDeserializationException;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.gconsole.annotations.Plugin;
import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.gconsole.base.ConsolePlugin;
import org.galvirio.ccs.gconsole.services.optpage.OptionalPage;
import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.subsystem.ats.data.AtsState;
import org.galvirio.ccs.subsystem.ats.ui.AtsMonitorPanel;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;

@Plugin(name = "ATS Control Plugin", description = "ATS Control Plugin")
public class AtsControlPlugin extends ConsolePlugin {

    @Override
    public void initialize() {
        OptionalPage optPage = new StdOptionalPage("atsType", AtsControl.class);
        Console.getConsole().getOptionalPageService().add(optPage);
    }

    static class AtsControl implements Control, StatusMessageListener {

        private AtsMonitorPanel ctrlPanel;

        @Override
        public void onStatusMessage(StatusMessage msg) {
            try {
                // Messages are treated as subsystem data, and only errors from deserializing the
                // payload are caught below.
                StatusSubsystemData sd = (StatusSubsystemData) msg;
                if (sd.getDataKey().equals("AtsState")) {
                    updateControlPanel(sd.getSubsystemData().getValue());
                }
            } catch (EmbeddedObjectDeserializationException ex) {
                // Data that cannot be deserialized is ignored
            }

        }

        @Override
        public void updateControlPanel(Object obj) {
            // The value must be an AtsState, and ctrlPanel must already have been created by
            // getControlPanel.
            ctrlPanel.updateSystemStatus((AtsState) obj);
        }

        @Override
        public void disableSystem() {
            ctrlPanel.disableSystem();
        }

        @Override
        public JPanel getControlPanel(CommandSender sndr) {
            // Each call replaces the stored panel, so later updates reach only the newest one.
            ctrlPanel = new AtsMonitorPanel(sndr);
            return ctrlPanel;
        }

        @Override
        public void setSubsystems(String name) {
            ctrlPanel.setSubsystem(name);
        }

        @Override
        public StatusMessageListener getListener() {
            // Returning this routes status messages to onStatusMessage, which feeds the panel this
            // control created.
            return this;
        }
    }

}
