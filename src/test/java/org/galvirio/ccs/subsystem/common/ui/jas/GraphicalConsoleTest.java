package org.galvirio.ccs.subsystem.common.ui.jas;

import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.find;
import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.onEdt;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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

/**
 * The demo subsystem seen from the graphical console: its monitor page follows what it
 * publishes, and the panels' CommandSender gets its replies, refusals and failures.
 */
public class GraphicalConsoleTest extends CcsTestCaseTemplate {

    private static final String MONITOR = "CCS Subsystems/demo-subsystem/Monitor";
    private static Subsystem demo;
    private static Console console;

    @BeforeClass
    public static void boot() throws Exception {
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
        waitFor(() -> "1.500".equals(cell("temperature")));
        demo.publishSubsystemDataOnStatusBus(new KeyValueData("temperature", 2.25));
        waitFor(() -> "2.250".equals(cell("temperature")));
        Assert.assertEquals("OPERATIONAL", cell("states/PhaseState"));
    }

    @Test
    public void repliesRefusalsAndFailuresReachTheHandler() throws Exception {
        BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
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
        SwingUtilities.invokeAndWait(() -> sender.sendCommand(true, null, "getConfigurationInfo"));
        Object info = heard.poll(10, TimeUnit.SECONDS);
        Assert.assertTrue(info instanceof ConfigurationInfo);
        Assert.assertEquals("1", ((ConfigurationInfo) info).getCurrentValuesFor("configurable").get("min"));
        SwingUtilities.invokeAndWait(() -> sender.sendCommand(null, "change", "configurable", "min", "3"));
        waitFor(() -> "3".equals(cell("configuration/configurable/min")));
        SwingUtilities.invokeAndWait(() -> sender.sendCommand(true, "configurable", "noSuchCommand"));
        Assert.assertEquals("reject noSuchCommand", heard.poll(10, TimeUnit.SECONDS));
        SwingUtilities.invokeAndWait(() -> sender.sendCommand(true, null, "change", "configurable", "noSuchParameter", "3"));
        Assert.assertEquals("error null/change", heard.poll(10, TimeUnit.SECONDS));
    }

    /** The value shown for a channel in the demo's monitor page, read on the Swing thread. */
    private static String cell(String name) {
        return onEdt(() -> {
            String out = null;
            if (console.getPage(MONITOR) != null) {
                for (JTable t : find(console.getPage(MONITOR), JTable.class)) {
                    for (int r = 0; r < t.getRowCount(); r++) {
                        if (name.equals(t.getValueAt(r, 0).toString())) {
                            out = t.getValueAt(r, 1).toString();
                        }
                    }
                }
            }
            return out;
        });
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        GuiTestSupport.waitFor(10_000, "timed out", condition);
    }
}
