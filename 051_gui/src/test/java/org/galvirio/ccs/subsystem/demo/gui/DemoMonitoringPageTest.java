package org.galvirio.ccs.subsystem.demo.gui;

import java.awt.Component;
import java.awt.Container;
import java.util.function.BooleanSupplier;

import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.MenuElement;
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
            waitFor(() -> onSwing(() -> (item[0] = find(console.getFrame().getJMenuBar().getMenu(1), PAGE.split("/"), 0)) != null));
            SwingUtilities.invokeAndWait(item[0]::doClick);
            JTable[] table = new JTable[1];
            waitFor(() -> onSwing(() -> console.getPage(PAGE) != null && (table[0] = table(console.getPage(PAGE))) != null && table[0].getRowCount() == 3));
            Assert.assertEquals("sum", table[0].getValueAt(2, 5));
            waitFor(() -> onSwing(() -> Double.valueOf(16).equals(table[0].getValueAt(2, 4))));
            SwingUtilities.invokeAndWait(() -> table[0].getModel().setValueAt(20.0, 2, 4));
            waitFor(() -> ((Channel) demo.getComponentLookup().getComponentByPath("sum")).getLimitHi() == 20);
            waitFor(() -> onSwing(() -> Double.valueOf(20).equals(table[0].getValueAt(2, 4))));
        } finally {
            console.shutdown();
            demo.shutdownAgent();
        }
    }

    private static JMenuItem find(MenuElement menu, String[] path, int i) {
        for (MenuElement e : menu.getSubElements()) {
            if (e instanceof JMenuItem && ((JMenuItem) e).getText().equals(path[i])) {
                return i == path.length - 1 ? (JMenuItem) e : find(e, path, i + 1);
            } else if (!(e instanceof JMenuItem)) {
                JMenuItem found = find(e, path, i);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static JTable table(Container c) {
        for (Component k : c.getComponents()) {
            JTable t = k instanceof JTable ? (JTable) k : k instanceof Container ? table((Container) k) : null;
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    private static boolean onSwing(BooleanSupplier condition) {
        boolean[] out = new boolean[1];
        try {
            SwingUtilities.invokeAndWait(() -> out[0] = condition.getAsBoolean());
        } catch (Exception x) {
            throw new IllegalStateException(x);
        }
        return out[0];
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            Assert.assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
