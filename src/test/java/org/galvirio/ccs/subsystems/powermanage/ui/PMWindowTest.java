/*
 * Tests the power-management window's trending table, first on its own with hand-built states and
 * then wired to a booted simulated stand. The first two tests feed PMFullState objects straight
 * into a PMTrendingTable built with a null argument. They flush the Swing event queue and then
 * read the table model. The third test starts the GUI subsystem and the PowerManage stand on one
 * bus. It waits for the table to fill, edits a limit through the model, and waits for that edit to
 * come back from the stand.
 */
package org.galvirio.ccs.subsystems.powermanage.ui;

import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.waitFor;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bootstrap.BootstrapTestUtils;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.subsystems.powermanage.data.PMChannel;
import org.galvirio.ccs.subsystems.powermanage.data.PMFullState;
import org.galvirio.ccs.subsystems.powermanage.data.PMState;

/** The power-management window: its table, alone and beside the simulated stand on one bus. */
public class PMWindowTest extends CcsTestCaseTemplate {

    /**
     * Unwraps the JTable from the trending table's first child, which must be a scroll pane; any
     * other first child makes the cast throw ClassCastException.
     */
    private static JTable tableOf(PMTrendingTable t) {
        return (JTable) ((JScrollPane) t.getComponent(0)).getViewport().getView();
    }

    /**
     * Every channel gets the same numbers, so only the name and description differ (V0, V1, ...).
     * oFChange goes in as the third PMState argument. The first test passes 2 there and expects
     * only row 1 marked, which reads it as a per-channel mask where 2 sets bit 1.
     */
    private static PMFullState fullState(int channels, int oFChange) {
        PMFullState s = new PMFullState();
        for (int i = 0; i < channels; i++) {
            s.addChannel(new PMChannel("V" + i, "rail " + i, "V", 0.8, 1.2, 0.9, 1.1, 1.0));
        }
        s.setPMState(new PMState(1, 0, oFChange, 0, 0, 1000));
        return s;
    }

    @Test
    public void tableHasARowPerChannelAndMarksChangedLimits() throws Exception {
        PMTrendingTable table = new PMTrendingTable(null);
        table.updateTableModel(fullState(3, 0));
        // The second, smaller state must replace the first, so the row count drops from 3 to 2
        // rather than growing to 5.
        table.updateTableModel(fullState(2, 2));
        // Runs an empty task on the event thread and waits for it, so whatever the two updates
        // queued there has run before the model is read.
        SwingUtilities.invokeAndWait(() -> { });
        PMTrendingTable.TrendingTableModel model = (PMTrendingTable.TrendingTableModel) tableOf(table).getModel();
        Assert.assertEquals(2, model.getRowCount());
        Assert.assertTrue(model.hasOFLimitChanged(1));
        Assert.assertFalse(model.hasOFLimitChanged(0));
    }

    @Test
    public void emptiedLimitCellGetsItsLimitBack() throws Exception {
        PMTrendingTable table = new PMTrendingTable(null);
        table.updateTableModel(fullState(1, 0));
        SwingUtilities.invokeAndWait(() -> { });
        PMTrendingTable.TrendingTableModel model = (PMTrendingTable.TrendingTableModel) tableOf(table).getModel();
        // what the table's number editor commits for a cleared cell
        SwingUtilities.invokeAndWait(() -> model.setValueAt(null, 0, PMTrendingTable.O_FAULT_LIMIT_IND));
        // 1.2 is the fifth PMChannel argument in fullState, so a cleared cell must bring back the
        // channel's own limit instead of storing null or zero.
        Assert.assertEquals(1.2, model.getValueAt(0, PMTrendingTable.O_FAULT_LIMIT_IND));
    }

    @Test
    public void windowFillsFromTheStandAndSendsItsLimitEdits() throws Exception {
        // Points the config file at a new temporary directory, so the GUI starts without any
        // existing pm.properties.
        BootstrapTestUtils.setDefaultProperty("pm/configFile", new File(Files.createTempDirectory("pm").toFile(), "pm.properties").getPath());
        // The heartbeat period is changed only for this test; the finally block sets it back to
        // 10000.
        BootstrapTestUtils.setDefaultProperty("org.galvirio.ccs.heartbeat.period", "1000");
        PMGUISubsystem gui = new PMGUISubsystem();
        gui.initGui();
        Subsystem stand = BootUtils.getSubsystemFromFile("PowerManage");
        stand.startAgent();
        try {
            JTable table = tableOf(((PMAssembly) gui.getGuiLayout()).getTrendingTable());
            PMTrendingTable.TrendingTableModel model = (PMTrendingTable.TrendingTableModel) table.getModel();
            // The PMAssembly table is expected to reach three rows from the booted PowerManage
            // description, the last one named T1.
            waitFor("the table fills from getFullState", () -> model.getRowCount() == 3);
            Assert.assertEquals("T1", model.getValueAt(2, PMTrendingTable.NAME_IND));
            // The edit is made on the event thread, as a table editor would make it. Both waits
            // after it depend on data arriving back over the bus, not on the local edit alone.
            SwingUtilities.invokeAndWait(() -> model.setValueAt(0.5, 0, PMTrendingTable.O_FAULT_LIMIT_IND));
            waitFor("the edited limit comes back as metadata", () -> model.getOFaultLimit(0) == 0.5);
            waitFor("the change mask reaches the table", () -> model.hasOFLimitChanged(0));
        } finally {
            BootstrapTestUtils.setDefaultProperty("org.galvirio.ccs.heartbeat.period", "10000");
            stand.shutdownAgent();
            gui.shutdownAgent();
        }
    }
}
