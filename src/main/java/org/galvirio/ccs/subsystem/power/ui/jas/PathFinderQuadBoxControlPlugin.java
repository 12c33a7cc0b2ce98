/*
 * Registers a console page for the pathfinderQuadBoxAgent agent and keeps it in step with
 * PathFinder quad box state. initialize wraps PathFinderQuadBoxControl in a MonOptionalPage and
 * adds it to the console's optional page service. The control creates its panel in getControlPanel
 * and stores it in ctrlPanel. Status messages keyed "PathFinderQuadBoxState" are passed on as
 * PathFinderQuadBoxState objects. Panel init, update and disable calls are forwarded to the stored
 * panel, which is null until getControlPanel runs.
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
import org.galvirio.ccs.subsystem.power.data.PathFinderQuadBoxState;
import org.galvirio.ccs.subsystem.power.ui.PathFinderQuadBoxControlPanel;

/**
 * This class defines the GUI to control the PathFinder QuadBox Power Supply.
 *
 */
@Plugin(name = "PathFinder Quadbox Control Plugin", description = "PathFinder Quadbox Control Plugin")
public class PathFinderQuadBoxControlPlugin extends ConsolePlugin {

    @Override
    public void initialize() {
        // The one-element array holds the same key that onStatusMessage tests for.
        OptionalPage optPage = new MonOptionalPage("pathfinderQuadBoxAgent", PathFinderQuadBoxControl.class, null,
                true,
                new String[]{"PathFinderQuadBoxState"});
        Console.getConsole().getOptionalPageService().add(optPage);
    }

    public static class PathFinderQuadBoxControl extends ControlPanel implements StatusMessageListener {

        private CommandSender cmdSender;
        private PathFinderQuadBoxControlPanel ctrlPanel;

        /**
         * Messages with any other data key are ignored. If EmbeddedObjectDeserializationException
         * is thrown, the update is dropped and the panel is left unchanged.
         */
        @Override
        public void onStatusMessage(StatusMessage msg) {
            try {
                StatusSubsystemData sd = (StatusSubsystemData) msg;

                // Call this appropriate subsystem status update method
                if (sd.getDataKey().equals("PathFinderQuadBoxState")) {
                    // Here it would be nice to have an .asType method
                    updateControlPanel(sd.getSubsystemData().getValue());
                }
            } catch (EmbeddedObjectDeserializationException e) {
                // Do nothing
            }
        }

        @Override
        public JPanel getControlPanel(String agent) {
            return ctrlPanel = new PathFinderQuadBoxControlPanel(agent);
        }

        @Override
        public void initControlPanel() {
            ctrlPanel.initPanel();
        }

        /**
         * The value is cast to PathFinderQuadBoxState. The data key check in onStatusMessage is
         * what lets that cast hold. A value of another type would raise ClassCastException.
         */
        @Override
        public void updateControlPanel(Object obj) {
            ctrlPanel.updateControlPanel((PathFinderQuadBoxState) obj);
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
