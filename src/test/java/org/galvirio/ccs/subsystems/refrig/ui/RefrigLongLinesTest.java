/*
 * Tests the refrigeration long-lines subsystem with its high-limit check on, both through console
 * commands and through its window. boot() runs before each test: it saves refrigtest.properties in
 * the working directory, writes HiLimCheck=1 into it, and builds a fresh stand. shutdown() stops
 * that stand, then restores the saved bytes or deletes the file if there was none. The first test
 * sends commands from a console agent and reads the returned summary. The second drives the GUI
 * and checks the colours its table renders.
 */
package org.galvirio.ccs.subsystems.refrig.ui;

import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.waitFor;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.galvirio.ccs.Agent;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.galvirio.ccs.subsystems.refrig.status.RefrigTrendingSummaryStatus;

/**
 * The long lines test (R1) booted from its description, its discharge temperature's high limit
 * checked (refrigtest.properties in the working directory), and its window beside it on one bus.
 */
public class RefrigLongLinesTest extends CcsTestCaseTemplate {

    private static final File PROPERTIES = new File("refrigtest.properties");
    /**
     * Holds the earlier contents of the properties file. Null means the file did not exist, which
     * tells shutdown() to delete it instead of restoring it.
     */
    private byte[] kept;
    private Subsystem stand;

    @Before
    public void boot() throws Exception {
        kept = PROPERTIES.exists() ? Files.readAllBytes(PROPERTIES.toPath()) : null;
        // Written before getSubsystemFromFile, so the setting is already in the file when the
        // stand is built.
        Files.write(PROPERTIES.toPath(), "HiLimCheck=1\n".getBytes());
        stand = BootUtils.getSubsystemFromFile("RefrigLongLines");
    }

    @After
    public void shutdown() throws Exception {
        stand.shutdownAgent();
        if (kept != null) {
            Files.write(PROPERTIES.toPath(), kept);
        } else {
            Files.delete(PROPERTIES.toPath());
        }
    }

    @Test
    public void aHighLimitBelowTheValueClearsTheChannelsLimitBit() throws Exception {
        Agent console = new Agent("refrig-console", AgentInfo.AgentType.CONSOLE);
        console.startAgent();
        stand.startAgent();
        try {
            ConcurrentMessagingUtils bus = new ConcurrentMessagingUtils(console.getMessagingAccess());
            // Sets the high limit of channel 0 to -100, far below any reading, so that channel
            // must count as out of limits in the summary that follows.
            bus.sendSynchronousCommand(new CommandRequest("ccs-refrig", "setHighLimit 0 -100"));
            RefrigTrendingSummaryStatus s = (RefrigTrendingSummaryStatus) bus.sendSynchronousCommand(new CommandRequest("ccs-refrig", "publishTrendingSummary"));
            Assert.assertEquals(-100, s.getChannelsArray().get(0).getHighLimit(), 0);
            Assert.assertFalse(s.getChannelsArray().get(0).getIsWithinLimits());
            // Bit 0 of the refrigeration state must be clear while channel 0 is past its limit.
            // For example, a state of 4 passes (4 & 1 = 0) and a state of 5 fails (5 & 1 = 1).
            Assert.assertEquals(0, s.getRefrigStatus().getRefrigState() & 1);
            // The pressure has no check.
            Assert.assertTrue(s.getChannelsArray().get(1).getIsWithinLimits());
        } finally {
            console.shutdownAgent();
        }
    }

    @Test
    public void theWindowShowsAChannelPastItsLimitRed() throws Exception {
        RefrigGUISubsystem gui = new RefrigGUISubsystem();
        gui.initGui();
        stand.startAgent();
        try {
            // Same unwrapping as elsewhere: the trending table's first child is a scroll pane
            // whose view is the JTable.
            JTable table = (JTable) ((JScrollPane) ((RefrigAssembly) gui.getGuiLayout()).getTrendingTable().getComponent(0)).getViewport().getView();
            // Seven rows are expected. Row 0 is the channel whose limit is set, row 1 is the
            // unchecked pressure, and row 6 is the load power read at the end.
            waitFor("the table fills from the trending summary", () -> table.getModel().getRowCount() == 7);
            // The limit goes through the GUI's own command path. The test then waits for the
            // resulting limit bit to reach the model rather than checking it at once.
            gui.submitLimit(0, -100, false);
            RefrigTrendingTable.TrendingTableModel model = (RefrigTrendingTable.TrendingTableModel) table.getModel();
            waitFor("the limit bit reaches the table", () -> !model.getIsValueWithinLimits(0));
            Color[] colors = new Color[2];
            // prepareRenderer runs on the event thread. The lambda cannot assign locals, so the
            // results come out through the array.
            SwingUtilities.invokeAndWait(() -> {
                for (int row = 0; row < 2; row++) {
                    colors[row] = table.prepareRenderer(table.getCellRenderer(row, RefrigTrendingTable.VALUE_IND), row, RefrigTrendingTable.VALUE_IND).getBackground();
                }
            });
            // Row 0, past its limit, must render red, while row 1, which has no check, stays
            // green.
            Assert.assertEquals(Color.red, colors[0]);
            Assert.assertEquals(Color.green, colors[1]);
            // The window goes on following the stand after a command of its own is acknowledged.
            gui.setPowerStatus(true);
            // The load power row must reach 90 after setPowerStatus(true). This shows the window
            // still takes updates from the stand once its own command has been acknowledged.
            waitFor("the load power reaches the table", () -> ((Number) model.getValueAt(6, RefrigTrendingTable.VALUE_IND)).doubleValue() == 90);
        } finally {
            gui.shutdownAgent();
        }
    }
}
