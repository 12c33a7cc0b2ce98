/*
 * Registers a console page for the quadBoxAgent agent and keeps it in step with quad box state.
 * initialize wraps QuadBoxControl in a MonOptionalPage and adds it to the console's optional page
 * service. QuadBoxControl creates a QuadBoxControlPanel in getControlPanel and stores it in
 * ctrlPanel. Status messages keyed "QuadBoxState" are cast to QuadBoxState and handed to that
 * panel. The init, update and disable calls go through the stored panel, so getControlPanel must
 * be called first.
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
import org.galvirio.ccs.subsystem.power.data.QuadBoxState;
import org.galvirio.ccs.subsystem.power.ui.QuadBoxControlPanel;

/**
 * This class defines the GUI to control the QuadBox Power Supply.
 *
 */
@Plugin(name = "Quadbox Control Plugin", description = "Quadbox Control Plugin")
public class QuadBoxControlPlugin extends ConsolePlugin {

    @Override
    public void initialize() {
        // The one-element array holds the same key that onStatusMessage filters on.
        OptionalPage optPage = new MonOptionalPage("quadBoxAgent", QuadBoxControlPlugin.QuadBoxControl.class, null,
                true,
                new String[]{"QuadBoxState"});
        Console.getConsole().getOptionalPageService().add(optPage);
    }

    public static class QuadBoxControl extends ControlPanel implements StatusMessageListener {

        private QuadBoxControlPanel ctrlPanel;

        /**
         * Any data key other than "QuadBoxState" is ignored. If
         * EmbeddedObjectDeserializationException is thrown, the update is dropped and the panel
         * keeps its previous contents.
         */
        @Override
        public void onStatusMessage(StatusMessage msg) {
            try {
                StatusSubsystemData sd = (StatusSubsystemData) msg;

                // Call this appropriate subsystem status update method
                if (sd.getDataKey().equals("QuadBoxState")) {
                    // Here it would be nice to have an .asType method
                    updateControlPanel(sd.getSubsystemData().getValue());
                }
            } catch (EmbeddedObjectDeserializationException e) {
                // Do nothing
            }
        }

        @Override
        public JPanel getControlPanel(String agent) {
            return ctrlPanel = new QuadBoxControlPanel(agent);
        }

        @Override
        public void initControlPanel() {
            ctrlPanel.initPanel();
        }

        @Override
        public void updateControlPanel(Object obj) {
            ctrlPanel.updatePanel((QuadBoxState) obj);
        }

        @Override
        public void disableControlPanel() {
            ctrlPanel.disablePanel();
        }

        /**
         * Returning this makes the control object itself the listener whose onStatusMessage
         * receives the status messages.
         */
        @Override
        public StatusMessageListener getListener() {
            return this;
        }
    }
}
