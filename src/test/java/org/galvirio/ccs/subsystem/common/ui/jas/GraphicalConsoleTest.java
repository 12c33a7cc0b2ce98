/*
 * Boots the demo subsystem and one graphical console for the whole class, then drives the
 * console's Swing pages from the test thread. Component reads are wrapped in onEdt and clicks or
 * edits in invokeAndWait, while waitFor polls with a 10 s deadline until a page catches up. The
 * monitor page table is the common readout: cell finds a channel's row by name, and tests check
 * their effects through it or through the subsystem's own configuration. Reply dialogs titled
 * Message must be dismissed before the next step.
 */
package org.galvirio.ccs.subsystem.common.ui.jas;

import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.find;
import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.onEdt;

import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.ConfigurationInfo;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.subsystem.common.ui.GuiTestSupport;
import org.galvirio.ccs.subsystem.demo.gui.configurationview.ConfigurationParameterTable;

/**
 * The demo subsystem seen from the graphical console: its monitor page follows what it
 * publishes, and the panels' CommandSender gets its replies, refusals and failures.
 */
public class GraphicalConsoleTest extends CcsTestCaseTemplate {

    /**
     * The console page name that cell reads values from.
     */
    private static final String MONITOR = "CCS Subsystems/demo-subsystem/Monitor";
    private static Subsystem demo;
    private static Console console;

    @BeforeClass
    public static void boot() throws Exception {
        // The instance is discarded; it is created so the template's constructor runs before the
        // demo boots, because JUnit 4 calls @BeforeClass before creating any test instance.
        new GraphicalConsoleTest();
        demo = BootUtils.getSubsystemFromFile("DemoConfigurableSubsystem");
        demo.startAgent();
        console = Console.start();
    }

    @AfterClass
    public static void stop() {
        console.shutdown();
        demo.shutdownAgent();
    }

    @Test
    public void monitorPageFollowsPublishedValues() throws Exception {
        Assert.assertTrue(console.getPlugins().contains("org.galvirio.ccs.subsystem.demo.gui.configurationview.DemoConfigurationPlugin"));
        demo.publishSubsystemDataOnStatusBus(new KeyValueData("temperature", 1.5));
        // Published doubles are shown with three decimals, so 1.5 appears as 1.500. Waiting for
        // each value in turn checks that the page follows a change, not just a first value.
        waitFor(() -> "1.500".equals(cell("temperature")));
        demo.publishSubsystemDataOnStatusBus(new KeyValueData("temperature", 2.25));
        waitFor(() -> "2.250".equals(cell("temperature")));
        // The phase state is listed in the same table, in the row states/PhaseState.
        Assert.assertEquals("OPERATIONAL", cell("states/PhaseState"));
    }

    @Test
    public void repliesRefusalsAndFailuresReachTheHandler() throws Exception {
        BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
        // Each of the three callbacks turns what it receives into one queue entry, so the test can
        // poll for the next outcome.
        CommandSender sender = new CommandSender("demo-subsystem", new CommandSender.ReplyHandler() {
            @Override
            public void onCommandReply(Object reply, String path, String command, Object[] args) {
                heard.add(reply);
            }

            @Override
            public void onCommandReject(String path, String command, Object[] args) {
                heard.add("reject " + command);
            }

            @Override
            public void onCommandError(String path, String command, Object[] args) {
                heard.add("error " + path + "/" + command);
            }
        });
        // sendCommand is called on the Swing thread and the reply comes back through the handler;
        // poll returns null if nothing arrives within 10 s.
        SwingUtilities.invokeAndWait(() -> sender.sendCommand(true, null, "getConfigurationInfo"));
        Object info = heard.poll(10, TimeUnit.SECONDS);
        Assert.assertTrue(info instanceof ConfigurationInfo);
        // Current values come back as strings, so the configured min reads "1".
        Assert.assertEquals("1", ((ConfigurationInfo) info).getCurrentValuesFor("configurable").get("min"));
        // Nothing is polled for this change; its effect is checked in the monitor page's
        // configuration/configurable/min row instead.
        SwingUtilities.invokeAndWait(() -> sender.sendCommand(null, "change", "configurable", "min", "3"));
        waitFor(() -> "3".equals(cell("configuration/configurable/min")));
        // An unknown command on the configurable component comes back as a reject.
        SwingUtilities.invokeAndWait(() -> sender.sendCommand(true, "configurable", "noSuchCommand"));
        Assert.assertEquals("reject noSuchCommand", heard.poll(10, TimeUnit.SECONDS));
        // An unknown parameter makes change fail, and the handler gets the path as sent, null, so
        // the entry reads error null/change.
        SwingUtilities.invokeAndWait(() -> sender.sendCommand(true, null, "change", "configurable", "noSuchParameter", "3"));
        Assert.assertEquals("error null/change", heard.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void configurationPageSubmitsAndCommitsAnEditedValue() throws Exception {
        // Opens the page through the console menu path Pages, CCS Subsystems, demo-subsystem,
        // Configuration.
        SwingUtilities.invokeAndWait(() -> GuiTestSupport.find(console.getFrame().getJMenuBar(), "Pages", "CCS Subsystems", "demo-subsystem", "Configuration").doClick());
        String page = "CCS Subsystems/demo-subsystem/Configuration";
        ConfigurationParameterTable[] table = new ConfigurationParameterTable[1];
        int[] row = new int[1];
        waitFor(() -> onEdt(() -> console.getPage(page) != null));
        // Scans every parameter table on the page for the row named max, keeping the last match.
        // The tables may fill in after the page appears, so the scan repeats until a row is found.
        waitFor(() -> onEdt(() -> {
            for (ConfigurationParameterTable t : find(console.getPage(page), ConfigurationParameterTable.class)) {
                for (int r = 0; r < t.getRowCount(); r++) {
                    if ("max".equals(t.getValueAt(r, 0))) {
                        table[0] = t;
                        row[0] = r;
                    }
                }
            }
            return table[0] != null;
        }));
        // Writes 9 into column 1 of the max row through the table model.
        SwingUtilities.invokeAndWait(() -> table[0].getModel().setValueAt("9", row[0], 1));
        // The submit button is in the panel that holds the table's scroll pane, so the search for
        // it starts there.
        Container componentPanel = onEdt(() -> SwingUtilities.getAncestorOfClass(JScrollPane.class, table[0]).getParent());
        // Submit and Commit All each open a reply dialog, which must be closed before the next
        // press.
        pressThenCloseReply(componentPanel, "submit");
        pressThenCloseReply(console.getPage(page), "Commit All");
        // Success is read from the subsystem's configuration, not from the page.
        waitFor(() -> "9".equals(demo.getConfigurationInfo().getCurrentValuesFor("configurable").get("max")));
    }

    /** Presses the button of that text in the container, then OK in the reply dialog it opens. */
    private static void pressThenCloseReply(Container c, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> find(c, JButton.class, b -> b.getText().equals(text)).doClick());
        // Waits for the dialog both to appear and to close, so a later reply() cannot find this
        // one again.
        waitFor(() -> onEdt(() -> reply() != null));
        SwingUtilities.invokeAndWait(() -> find(reply(), JButton.class, b -> b.getText().equals("OK")).doClick());
        waitFor(() -> onEdt(() -> reply() == null));
    }

    /** The shown dialog of a command reply (the other tests leave their error dialogs shown). */
    private static JDialog reply() {
        // Scans every window listed by Window.getWindows for a showing JDialog titled Message,
        // skipping hidden ones.
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && "Message".equals(((JDialog) w).getTitle())) {
                return (JDialog) w;
            }
        }
        return null;
    }

    /** The value shown for a channel in the demo's monitor page, read on the Swing thread. */
    private static String cell(String name) {
        return onEdt(() -> {
            String out = null;
            // If the monitor page is not open yet, the result is null, which the waiting
            // conditions treat as not yet matched.
            if (console.getPage(MONITOR) != null) {
                for (JTable t : find(console.getPage(MONITOR), JTable.class)) {
                    for (int r = 0; r < t.getRowCount(); r++) {
                        // Column 0 holds the channel name and column 1 its shown value; when
                        // several rows match, the last one wins.
                        if (name.equals(t.getValueAt(r, 0).toString())) {
                            out = t.getValueAt(r, 1).toString();
                        }
                    }
                }
            }
            return out;
        });
    }

    /**
     * Uses a 10 s deadline in place of the shared 15 s DEADLINE_MILLIS.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        GuiTestSupport.waitFor(10_000, "timed out", condition);
    }
}
