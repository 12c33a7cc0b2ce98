/*
 * Starts the graphical console and the SimAts subsystem, then checks that a tick entered on the
 * ATS page reaches both the subsystem and the page. A status listener keeps the tick of the latest
 * AtsState published on the bus. The page's tick label must first show 1000. After 500 is entered
 * and the first button is clicked, both the label and the published tick must read 500. Swing
 * components are read through onEdt and changed inside invokeAndWait.
 */
package org.galvirio.ccs.subsystem.ats.ui.jas;

import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.find;
import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.onEdt;
import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.waitFor;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.subsystem.ats.data.AtsState;
import org.galvirio.ccs.subsystem.ats.ui.AtsMonitorPanel;
import org.junit.jupiter.api.Test;

/** The ATS page of the graphical console (under Xvfb), on the ATS stand-in. */
public class AtsControlPluginTest extends CcsTestCaseTemplate {

    @Test
    public void setChangesThePublishedTick() throws Exception {
        Console console = Console.start();
        Subsystem ats = BootUtils.getSubsystemFromFile("SimAts");
        ats.startAgent();
        try {
            AtomicReference<Integer> published = new AtomicReference<>();
            // Only status data keyed by AtsState.KEY is kept; every other status message is
            // ignored.
            console.getMessagingAccess().addStatusMessageListener(m -> {
                if (m instanceof StatusSubsystemData && ((StatusSubsystemData) m).getDataKey().equals(AtsState.KEY)) {
                    published.set(((AtsState) ((StatusSubsystemData) m).getObject().getValue()).getTickMillis());
                }
            });
            // The page may not exist yet, so the test waits for it before looking up the panel,
            // which avoids a null lookup.
            waitFor(() -> onEdt(() -> console.getPage("CCS Subsystems/ats") != null));
            AtsMonitorPanel panel = onEdt(() -> find(console.getPage("CCS Subsystems/ats"), AtsMonitorPanel.class).get(0));
            // The panel's component at index 1 is taken as the tick label.
            JLabel tick = (JLabel) panel.getComponent(1);
            waitFor(() -> "1000".equals(onEdt(tick::getText)));
            SwingUtilities.invokeAndWait(() -> {
                find(panel, JTextField.class).get(0).setText("500");
                find(panel, JButton.class).get(0).doClick();
            });
            // Waits for both the shown value and the published value, so the change must appear on
            // the page and on the bus.
            waitFor(() -> "500".equals(onEdt(tick::getText)) && Integer.valueOf(500).equals(published.get()));
        } finally {
            ats.shutdownAgent();
            console.shutdown();
        }
    }
}
