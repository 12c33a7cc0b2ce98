/*
 * Registers a console page for the rebPowerAgent agent and keeps it in step with REB power supply
 * state. initialize wraps the nested RebPsControl class in a MonOptionalPage and adds it to the
 * console's optional page service. RebPsControl creates a RebPsControlPanel in getControlPanel and
 * keeps it in ctrlPanel. Status messages keyed "RebPsState" are cast to RebPsState and passed to
 * that panel. The init, update and disable calls all rely on the stored panel.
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
import org.galvirio.ccs.subsystem.power.data.RebPsState;
import org.galvirio.ccs.subsystem.power.ui.RebPsControlPanel;

/**
 * This class defines the GUI to control the Reb Power Supply.
 *
 */
@Plugin(name = "CCS Reb Power Supply Plugin", description = "CCS Reb Power Supply Plugin")
public class RebPsControlPlugin extends ConsolePlugin {

    @Override
    public void initialize() {
        // The key array is empty here, unlike the quad box plugins.
        OptionalPage optPage = new MonOptionalPage("rebPowerAgent", RebPsControlPlugin.RebPsControl.class, null,
                true,
                new String[]{});
        Console.getConsole().getOptionalPageService().add(optPage);
    }

    public static class RebPsControl extends ControlPanel implements StatusMessageListener {

        private RebPsControlPanel ctrlPanel;

        /**
         * Only messages with the "RebPsState" key update the panel, and others are ignored. If
         * EmbeddedObjectDeserializationException is thrown, the update is dropped silently.
         */
        @Override
        public void onStatusMessage(StatusMessage msg) {
            try {
                StatusSubsystemData sd = (StatusSubsystemData) msg;

                // Call this appropriate subsystem status update method
                if (sd.getDataKey().equals("RebPsState")) {
                    // Here it would be nice to have an .asType method
                    updateControlPanel(sd.getSubsystemData().getValue());
                }
            } catch (EmbeddedObjectDeserializationException e) {
                // Do nothing
            }
        }

        @Override
        public JPanel getControlPanel(String agent) {
            return ctrlPanel = new RebPsControlPanel(agent);
        }

        /**
         * Like update and disable, this goes through ctrlPanel. That field is null until
         * getControlPanel has run, so that call must come first.
         */
        @Override
        public void initControlPanel() {
            ctrlPanel.initPanel();
        }

        @Override
        public void updateControlPanel(Object obj) {
            ctrlPanel.updatePanel((RebPsState) obj);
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
