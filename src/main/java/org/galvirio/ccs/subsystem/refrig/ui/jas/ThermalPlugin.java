/*
 * Plugs the thermal control panel into the console for agents with the thermalType property.
 * ThermalControl creates the ThermalControlPanel in getControlPanel, so that call must come before
 * initControlPanel, updateControlPanel or disableControlPanel. It then passes each ThermalState
 * status message on to that panel.
 */
package org.galvirio.ccs.subsystem.refrig.ui.jas;

import javax.swing.JPanel;

import org.galvirio.ccs.bus.messages.EmbeddedObjectDeserializationException;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.gconsole.annotations.Plugin;
import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.subsystem.common.ui.jas.BasicPlugin;
import org.galvirio.ccs.subsystem.common.ui.jas.ControlPanel;
import org.galvirio.ccs.subsystem.refrig.data.ThermalState;
import org.galvirio.ccs.subsystem.refrig.ui.ThermalControlPanel;

/** The page of the thermal agents (property "thermalType"): trim heaters and bulk power state. */
@Plugin(name = "Thermal Control Plugin",
        description = "Thermal Control Plugin")
public class ThermalPlugin extends BasicPlugin {

    public ThermalPlugin() {
        super("thermalType", ThermalControl.class);
    }

    public static class ThermalControl extends ControlPanel implements StatusMessageListener {

        private ThermalControlPanel ctrlPanel;

        @Override
        public void onStatusMessage(StatusMessage msg) {
            try {
                StatusSubsystemData sd = (StatusSubsystemData) msg;
                // Status data under any other key is ignored.
                if (sd.getDataKey().equals("ThermalState")) {
                    // Reading the value can fail to deserialize; the catch below then leaves the
                    // panel as it was.
                    updateControlPanel(sd.getSubsystemData().getValue());
                }
            } catch (EmbeddedObjectDeserializationException e) {
                // the panel keeps its last state
            }
        }

        @Override
        public JPanel getControlPanel(String agent) {
            // Keeps the panel for the later calls; each call replaces it with a new one.
            return ctrlPanel = new ThermalControlPanel(agent);
        }

        @Override
        public void initControlPanel() {
            ctrlPanel.initPanel();
        }

        @Override
        public void updateControlPanel(Object obj) {
            // Throws ClassCastException if obj is not a ThermalState.
            ctrlPanel.updatePanel((ThermalState) obj);
        }

        @Override
        public void disableControlPanel() {
            ctrlPanel.disablePanel();
        }

        @Override
        public StatusMessageListener getListener() {
            // Returns itself, so the status messages go to onStatusMessage above.
            return this;
        }
    }
}
