/*
 * Starts a graphical console and the DemoSubsystemWithMonitoring agent, then opens the monitor
 * table page from the console menu. It checks the table against the agent in both directions. The
 * sum channel's row shows the limit the agent holds, and a limit typed into the table reaches the
 * agent's channel and shows up in the table again.
 */
package org.galvirio.ccs.subsystem.demo.gui;

import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.find;
import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.onEdt;
import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.waitFor;

import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.monitor.Channel;

/** The older monitor screen, opened from the console's Pages menu, shows the demo-monitoring agent and sends its limit edits. */
public class DemoMonitoringPageTest extends CcsTestCaseTemplate {

    private static final String PAGE = "CCS Subsystems/demo-monitoring/Monitor table";

    @Test
    public void showsTheAgentsChannelsAndSendsLimits() throws Exception {
        Console console = Console.start();
        Subsystem demo = BootUtils.getSubsystemFromFile("DemoSubsystemWithMonitoring");
        demo.startAgent();
        try {
            JMenuItem[] item = new JMenuItem[1];
            // Looks the item up along the page path in the menu bar's second menu, repeating until
            // the agent's page is listed; the lambda stores the item for the click.
            waitFor(() -> onEdt(() -> (item[0] = find(console.getFrame().getJMenuBar().getMenu(1), PAGE.split("/"))) != null));
            SwingUtilities.invokeAndWait(item[0]::doClick);
            JTable[] table = new JTable[1];
            // Waits for the page, its first table and all three rows; the sum channel is in row 2.
            waitFor(() -> onEdt(() -> console.getPage(PAGE) != null && (table[0] = find(console.getPage(PAGE), JTable.class, t -> true)) != null && table[0].getRowCount() == 3));
            Assert.assertEquals("sum", table[0].getValueAt(2, 5));
            // Column 4 of the sum row must first show 16.0.
            waitFor(() -> onEdt(() -> Double.valueOf(16).equals(table[0].getValueAt(2, 4))));
            // Setting 20.0 in column 4 through the model must reach the agent, whose sum channel
            // then reports a high limit of 20. The table must then show 20 again.
            SwingUtilities.invokeAndWait(() -> table[0].getModel().setValueAt(20.0, 2, 4));
            waitFor(() -> ((Channel) demo.getComponentLookup().getComponentByPath("sum")).getLimitHi() == 20);
            waitFor(() -> onEdt(() -> Double.valueOf(20).equals(table[0].getValueAt(2, 4))));
        } finally {
            console.shutdown();
            demo.shutdownAgent();
        }
    }
}
