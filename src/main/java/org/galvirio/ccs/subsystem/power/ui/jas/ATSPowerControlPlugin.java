/*
 * Registers a console page for the atsPowerAgent agent and keeps it in step with ATS power state.
 * initialize wraps the nested ATSPowerControl class in a MonOptionalPage and adds it to the
 * console's optional page service. ATSPowerControl builds its panel in getControlPanel and keeps
 * it in ctrlPanel. Status messages keyed "ATSPowerState" are turned into ATSPowerState objects and
 * handed to that panel. The init, update and disable calls all go through ctrlPanel, so
 * getControlPanel has to run before any of them.
 */
package org.galvirio.ccs.subsystem.power.ui.jas;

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
import org.galvirio.ccs.subsystem.power.data.ATSPowerState;
import org.galvirio.ccs.subsystem.power.ui.ATSPowerControlPanel;

/**
 * This class defines the GUI to control the ATS Power Supply.
 *
 */
@Plugin(name = "ATS Power Supply Plugin", description = "ATS Power Supply Plugin")
public class ATSPowerControlPlugin extends ConsolePlugin {

    @Override
    public void initialize() {
        // The key array is empty here, while the quad box plugins list their own state key in this
        // place.
        OptionalPage optPage = new MonOptionalPage("atsPowerAgent", ATSPowerControlPlugin.ATSPowerControl.class, null,
                true,
                new String[]{});
        Console.getConsole().getOptionalPageService().add(optPage);
    }

    public static class ATSPowerControl extends ControlPanel implements StatusMessageListener {

        private ATSPowerControlPanel ctrlPanel;

        /**
         * Only messages whose data key equals "ATSPowerState" reach the panel, and every other key
         * is ignored. If EmbeddedObjectDeserializationException is thrown, the message is dropped
         * and the panel keeps its previous state.
         */
        @Override
        public void onStatusMessage(StatusMessage msg) {
            try {
                StatusSubsystemData sd = (StatusSubsystemData) msg;

                // Call this appropriate subsystem status update method
                if (sd.getDataKey().equals("ATSPowerState")) {
                    // Here it would be nice to have an .asType method
                    updateControlPanel(sd.getSubsystemData().getValue());
                }
            } catch (EmbeddedObjectDeserializationException e) {
                // Do nothing
            }
        }

        @Override
        public JPanel getControlPanel(String agent) {
            return ctrlPanel = new ATSPowerControlPanel(agent);
        }

        @Override
        public void initControlPanel() {
            ctrlPanel.initPanel();
        }

        @Override
        public void updateControlPanel(Object obj) {
            ctrlPanel.updatePanel((ATSPowerState) obj);
        }

        @Override
        public void disableControlPanel() {
            ctrlPanel.disablePanel();
        }

        @Override
        public StatusMessageListener getListener() {
            return this;
        }
    }
}
