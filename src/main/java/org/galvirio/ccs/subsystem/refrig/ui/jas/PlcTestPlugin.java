/*
 * Adds a PLC test page for the chiller to the console's optional pages and backs it with
 * PlcControl. PlcControl builds a PlcTestControlPanel for a given agent and then forwards each
 * status message keyed "ChillerPlcTestState" to it. The init, update and disable methods all reach
 * the panel created by getControlPanel, so that call has to come first.
 */
package org.galvirio.ccs.subsystem.refrig.ui.jas;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;

import org.galvirio.ccs.bus.messages.EmbeddedObjectDeserializationException;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.gconsole.annotations.Plugin;
import org.galvirio.ccs.gconsole.base.ConsolePlugin;
import org.galvirio.ccs.gconsole.services.optpage.OptionalPage;
import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.subsystem.common.ui.jas.ControlPanel;
import org.galvirio.ccs.subsystem.common.ui.jas.MonOptionalPage;
import org.galvirio.ccs.subsystem.refrig.data.ChillerPlcTestState;
import org.galvirio.ccs.subsystem.refrig.ui.PlcTestControlPanel;

@Plugin(name = "Chiller PLC Test Plugin",
        description = "Chiller PLC Test Plugin")
public class PlcTestPlugin extends ConsolePlugin {

    @Override
    public void initialize() {
        // PlcControl is the class the "ChillerPlcTest" page is registered with.
        OptionalPage.getService().add(new MonOptionalPage("ChillerPlcTest",
            PlcControl.class, null, true));
    }

    public static class PlcControl extends ControlPanel implements
            StatusMessageListener {
        /**
         * Stays null until getControlPanel creates the panel.
         */
        private PlcTestControlPanel ctrlPanel;

        @Override
        public void onStatusMessage(StatusMessage msg) {
            try {
                StatusSubsystemData sd = (StatusSubsystemData) msg;
                // Other data keys are skipped, leaving the panel untouched.
                if (sd.getDataKey().equals("ChillerPlcTestState")) {
                    updateControlPanel(sd.getSubsystemData().getValue());
                }
            } catch (EmbeddedObjectDeserializationException e) {
                // A deserialization failure is only logged, so the panel keeps showing its last
                // state.
                Logger.getLogger(PlcControl.class.getName()).log(Level.WARNING,
                    "Failed to deserialize chiller PLC test state", e);
            }
        }

        @Override
        public JPanel getControlPanel(String agent) {
            // A repeated call discards the earlier panel, and updates then reach only the new one.
            return ctrlPanel = new PlcTestControlPanel(agent);
        }

        @Override
        public void initControlPanel() {
            ctrlPanel.initPanel();
        }

        public void updateControlPanel(Object obj) {
            // The value has to be a ChillerPlcTestState for this cast to succeed.
            ctrlPanel.updatePanel((ChillerPlcTestState) obj);
        }

        @Override
        public void disableControlPanel() {
            ctrlPanel.disablePanel();
        }

        @Override
        public StatusMessageListener getListener() {
            // Returning itself means this object receives the status messages it filters above.
            return this;
        }
    }
}
