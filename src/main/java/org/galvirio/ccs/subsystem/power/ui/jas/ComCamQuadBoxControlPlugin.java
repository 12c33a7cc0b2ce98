/*
 * Registers a console page for the comcamQuadBoxAgent agent and keeps it in step with ComCam quad
 * box state. initialize wraps ComCamQuadBoxControl in a MonOptionalPage and adds it to the
 * console's optional page service. The control builds a ComCamQuadBoxControlPanel in
 * getControlPanel and keeps it in ctrlPanel. It filters status messages for the
 * "ComCamQuadBoxState" key and passes each matching value, cast to ComCamQuadBoxState, to that
 * panel. The init, update and disable calls need getControlPanel to have run first.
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
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;
import org.galvirio.ccs.subsystem.common.ui.jas.ControlPanel;
import org.galvirio.ccs.subsystem.common.ui.jas.MonOptionalPage;
import org.galvirio.ccs.subsystem.power.data.ComCamQuadBoxState;
import org.galvirio.ccs.subsystem.power.ui.ComCamQuadBoxControlPanel;

/**
 * This class defines the GUI to control the ComCam QuadBox Power Supply.
 *
 */
@Plugin(name = "ComCam Quadbox Control Plugin", description = "ComCam Quadbox Control Plugin")
public class ComCamQuadBoxControlPlugin extends ConsolePlugin {

    @Override
    public void initialize() {
        // The one-element array holds the same key that onStatusMessage matches on.
        OptionalPage optPage = new MonOptionalPage("comcamQuadBoxAgent", ComCamQuadBoxControl.class, null,
                true,
                new String[]{"ComCamQuadBoxState"});
        Console.getConsole().getOptionalPageService().add(optPage);
    }

    public static class ComCamQuadBoxControl extends ControlPanel implements StatusMessageListener {

        private CommandSender cmdSender;
        private ComCamQuadBoxControlPanel ctrlPanel;

        /**
         * A message with any key other than "ComCamQuadBoxState" is ignored. If
         * EmbeddedObjectDeserializationException is thrown, the update is dropped and the panel
         * shows its last state.
         */
        @Override
        public void onStatusMessage(StatusMessage msg) {
            try {
                StatusSubsystemData sd = (StatusSubsystemData) msg;

                // Call this appropriate subsystem status update method
                if (sd.getDataKey().equals("ComCamQuadBoxState")) {
                    updateControlPanel(sd.getSubsystemData().getValue());
                }
            } catch (EmbeddedObjectDeserializationException e) {
                // Do nothing
            }
        }

        /**
         * Each call builds a fresh panel and replaces the one held in ctrlPanel, so later init,
         * update and disable calls act only on the newest panel.
         */
        @Override
        public JPanel getControlPanel(String agent) {
            return ctrlPanel = new ComCamQuadBoxControlPanel(agent);
        }

        @Override
        public void initControlPanel() {
            ctrlPanel.initPanel();
        }

        @Override
        public void updateControlPanel(Object obj) {
            ctrlPanel.updateControlPanel((ComCamQuadBoxState) obj);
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
