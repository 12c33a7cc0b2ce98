/*
 * Boots an R2 or R3 refrigeration subsystem next to its Swing window and waits until the window's
 * trending table fills from it. Two of the tests then switch main power and wait for the control
 * panel's button text to change. tableOf digs the JTable out of a trending table's scroll pane,
 * and hasButton searches a panel's component tree for an enabled button with a given text. Each
 * test shuts down both the subsystem and the window in finally.
 */
package org.galvirio.ccs.subsystem.refrig.ui;

import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.waitFor;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.Test;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.subsystem.monitor.ui.MonitorTrendingTable;

/** The older refrigeration windows beside their stands (R2 simulated, R3) on one bus. */
public class OlderRefrigWindowsTest extends CcsTestCaseTemplate {

    private static JTable tableOf(MonitorTrendingTable t) {
        // This assumes the trending table's first child is a JScrollPane whose viewport view is
        // the JTable; any other layout throws ClassCastException here.
        return (JTable) ((JScrollPane) t.getComponent(0)).getViewport().getView();
    }

    /** Whether a button of the panel, enabled, reads so. */
    private static boolean hasButton(Container c, String text) {
        for (Component k : c.getComponents()) {
            // Because && binds tighter than ||, a component matches either as an enabled button
            // with that text or, being a Container, through recursion into its children; an
            // AbstractButton is itself a Container, so a button that does not match is searched as
            // well.
            if (k instanceof AbstractButton && k.isEnabled() && text.equals(((AbstractButton) k).getText())
                    || k instanceof Container && hasButton((Container) k, text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void r2WindowFillsFromTheStandAndSwitchesItsMainPower() throws Exception {
        RefrigGUISubsystem gui = new RefrigGUISubsystem();
        gui.initGui();
        Subsystem stand = BootUtils.getSubsystemFromFile("RefrigR2Sim");
        stand.startAgent();
        try {
            RefrigAssembly assembly = (RefrigAssembly) gui.getGuiLayout();
            // The window counts as filled when its table holds exactly 5 rows.
            waitFor("the table fills from getFullState", () -> tableOf(assembly.getTrendingTable()).getRowCount() == 5);
            waitFor("the panel shows main power off", () -> hasButton(assembly.getControlPanel(), "Turn ON"));
            // Main power is switched through the window's own method here, not through a bus
            // request.
            gui.setMainPowerStatus(true);
            waitFor("the panel shows main power on", () -> hasButton(assembly.getControlPanel(), "Turn OFF"));
        } finally {
            stand.shutdownAgent();
            gui.shutdownAgent();
        }
    }

    @Test
    public void r3SubscaleWindowFillsWhenALimitWasChanged() throws Exception {
        Subsystem stand = BootUtils.getSubsystemFromFile("RefrigR3");
        stand.startAgent();
        SubscaleGUI gui = new SubscaleGUI();
        try {
            ((org.galvirio.ccs.subsystem.refrig.MonChannel) stand.getComponentLookup().getComponentByPath("refrig/LoadTmp")).setLimitHi(35.0);
            gui.initGui();
            SubscaleAssembly assembly = (SubscaleAssembly) gui.getGuiLayout();
            // The R3 subscale table counts as filled at exactly 4 rows, the same count the other
            // R3 test waits for.
            waitFor("the table fills from getFullState", () -> tableOf(assembly.getTrendingTable()).getRowCount() == 4);
        } finally {
            stand.shutdownAgent();
            gui.shutdownAgent();
        }
    }

    @Test
    public void r3SubscaleWindowFillsFromTheStand() throws Exception {
        SubscaleGUI gui = new SubscaleGUI();
        gui.initGui();
        Subsystem stand = BootUtils.getSubsystemFromFile("RefrigR3");
        stand.startAgent();
        try {
            SubscaleAssembly assembly = (SubscaleAssembly) gui.getGuiLayout();
            waitFor("the table fills from getFullState", () -> tableOf(assembly.getTrendingTable()).getRowCount() == 4);
            // The command goes through the window's sendCommand with null as its first argument
            // and the integer 1 as the command's argument.
            gui.sendCommand(null, new org.galvirio.ccs.bus.ModuleInvokerCommand("setMainPowerEnable", 1));
            waitFor("the panel shows main power full", () -> hasButton(assembly.getControlPanel(), "Off"));
        } finally {
            stand.shutdownAgent();
            gui.shutdownAgent();
        }
    }
}
