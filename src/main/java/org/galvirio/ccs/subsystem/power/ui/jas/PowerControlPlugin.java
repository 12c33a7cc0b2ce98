/*
 * Registers a console page for the powerAgent agent and keeps it in step with power state.
 * initialize builds a MonOptionalPage around the nested PowerControl class, passes "Control" where
 * the other power plugins pass null, and adds the page to the console's optional page service.
 * PowerControl creates a PowerControlPanel in getControlPanel and keeps it in ctrlPanel. Status
 * messages keyed "PowerState" are cast to PowerState and sent to that panel, so getControlPanel
 * has to run before the other calls.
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
import org.galvirio.ccs.subsystem.power.data.PowerState;
import org.galvirio.ccs.subsystem.power.ui.PowerControlPanel;

/**
 * This class defines the GUI to control the Power Supply.
 *
 */
@Plugin(name = "CCS Power Supply Plugin", description = "CCS Power Supply Plugin")
public class PowerControlPlugin extends ConsolePlugin {

    @Override
    public void initialize() {
        OptionalPage optPage = new MonOptionalPage("powerAgent", PowerControl.class, "Control",
                true,
                new String[]{});
        Console.getConsole().getOptionalPageService().add(optPage);
    }

    public static class PowerControl extends ControlPanel implements StatusMessageListener {

        private PowerControlPanel ctrlPanel;

        /**
         * Only the "PowerState" key causes an update, and other keys are ignored. If
         * EmbeddedObjectDeserializationException is thrown, the message is dropped and the panel
         * keeps its last state.
         */
        @Override
        public void onStatusMessage(StatusMessage msg) {
            try {
                StatusSubsystemData sd = (StatusSubsystemData) msg;

                // Call this appropriate subsystem status update method
                if (sd.getDataKey().equals("PowerState")) {
                    // Here it would be nice to have an .asType method
                    updateControlPanel(sd.getSubsystemData().getValue());
                }
            } catch (EmbeddedObjectDeserializationException e) {
                // Do nothing
            }
        }

        /**
         * The panel is built with a second argument of true, which the other panels in this
         * package do not take. The new panel replaces any earlier one in ctrlPanel.
         */
        @Override
        public JPanel getControlPanel(String agent) {
            return ctrlPanel = new PowerControlPanel(agent,true);
        }

        @Override
        public void initControlPanel() {
            ctrlPanel.initPanel();
        }

        @Override
        public void updateControlPanel(Object obj) {
            ctrlPanel.updatePanel((PowerState) obj);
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
