/*
 * Hooks the vacuum control panel into the console: the plugin hands BasicPlugin the property name
 * and the VacuumControl class, and VacuumControl passes each VacSysState status message to the
 * Swing panel it creates. getControlPanel must run before the init, update and disable calls,
 * since those act on the panel it builds.
 */
package org.galvirio.ccs.subsystem.vacuum.ui.jas;

import javax.swing.JPanel;

import org.galvirio.ccs.bus.messages.EmbeddedObjectDeserializationException;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.gconsole.annotations.Plugin;
import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.subsystem.common.ui.jas.BasicPlugin;
import org.galvirio.ccs.subsystem.common.ui.jas.ControlPanel;
import org.galvirio.ccs.subsystem.vacuum.data.VacSysState;
import org.galvirio.ccs.subsystem.vacuum.ui.VacControlPanel;

/** The page of the vacuum agents (property "vacuumType"): switches, PLC latches and conditions. */
@Plugin(name = "Vacuum Control Plugin",
        description = "Vacuum Control Plugin")
public class VacuumControlPlugin extends BasicPlugin {

    public VacuumControlPlugin() {
        super("vacuumType", VacuumControl.class);
    }

    public static class VacuumControl extends ControlPanel implements StatusMessageListener {

        private VacControlPanel ctrlPanel;

        @Override
        public void onStatusMessage(StatusMessage msg) {
            try {
                StatusSubsystemData sd = (StatusSubsystemData) msg;
                // Status data under any other key is ignored.
                if (sd.getDataKey().equals("VacSysState")) {
                    updateControlPanel(sd.getSubsystemData().getValue());
                }
            } catch (EmbeddedObjectDeserializationException e) {
                // the panel keeps its last state
            }
        }

        @Override
        public JPanel getControlPanel(String agent) {
            // Each call builds a new panel and replaces the field, so later calls act only on the
            // newest one.
            return ctrlPanel = new VacControlPanel(agent);
        }

        @Override
        public void initControlPanel() {
            ctrlPanel.initPanel();
        }

        @Override
        public void updateControlPanel(Object obj) {
            // The cast throws ClassCastException for any object that is not a VacSysState.
            ctrlPanel.updatePanel((VacSysState) obj);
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
