/*
 * Adds the PathFinder control page to the console for agents carrying the pathfinderType property.
 * The nested PathfinderControl creates the Swing panel in getControlPanel and acts as its own
 * status listener. From the status bus it takes only the "PathFinderState" data and passes the
 * deserialized VacSysState on to the panel. The panel must exist before init, update or disable
 * are called, because they all go through the field that getControlPanel sets.
 */
package org.galvirio.ccs.subsystem.pathfinder.ui.jas;

import javax.swing.JPanel;

import org.galvirio.ccs.bus.messages.EmbeddedObjectDeserializationException;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.gconsole.annotations.Plugin;
import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.subsystem.common.ui.jas.BasicPlugin;
import org.galvirio.ccs.subsystem.common.ui.jas.ControlPanel;
import org.galvirio.ccs.subsystem.pathfinder.data.PathfinderAgentProperties;
import org.galvirio.ccs.subsystem.pathfinder.data.VacSysState;
import org.galvirio.ccs.subsystem.pathfinder.ui.PathfinderControlPanel;

/** The page of the PathFinder agents (property "pathfinderType"): switches, PLC latches and conditions, fan and trim heaters. */
@Plugin(name = "Pathfinder Control Plugin",
        description = "Pathfinder Control Plugin")
public class PathfinderControlPlugin extends BasicPlugin {

    public PathfinderControlPlugin() {
        // Hands the base class the agent property that selects matching agents and the control
        // class to instantiate for each.
        super(PathfinderAgentProperties.PATHFINDER_TYPE_AGENT_PROPERTY, PathfinderControl.class);
    }

    public static class PathfinderControl extends ControlPanel implements StatusMessageListener {

        private PathfinderControlPanel ctrlPanel;

        @Override
        public void onStatusMessage(StatusMessage msg) {
            try {
                // Every message is cast to StatusSubsystemData before its data key is checked.
                StatusSubsystemData sd = (StatusSubsystemData) msg;
                if (sd.getDataKey().equals("PathFinderState")) {
                    updateControlPanel(sd.getSubsystemData().getValue());
                }
            } catch (EmbeddedObjectDeserializationException e) {
                // the panel keeps its last state
            }
        }

        @Override
        public JPanel getControlPanel(String agent) {
            // Stores the new panel as well as returning it, because every later call reaches the
            // panel through this field.
            return ctrlPanel = new PathfinderControlPanel(agent);
        }

        @Override
        public void initControlPanel() {
            ctrlPanel.initPanel();
        }

        @Override
        public void updateControlPanel(Object obj) {
            // The cast assumes the only payload passed in is the VacSysState published under
            // "PathFinderState".
            ctrlPanel.updatePanel((VacSysState) obj);
        }

        @Override
        public void disableControlPanel() {
            ctrlPanel.disablePanel();
        }

        @Override
        public StatusMessageListener getListener() {
            // Returns this object, so status messages reach the same instance that owns the panel.
            return this;
        }
    }
}
