/*
 * Boots a simulated agent for each test, opens its plugin's page in the Studio application, clicks
 * a page button on the event thread, and waits until the page shows the command's OK and the
 * values the agent then publishes. The agent's own component is also checked directly through its
 * component lookup. All waits go through waitFor with a 20 s limit, and inWindows waits for a
 * matching component in the windows shown. Each test shuts its agent down in a finally block, so a
 * timed-out wait still stops it. The last test builds panels alone and checks what they display.
 */
package org.galvirio.ccs.subsystems.fcs.ui;

import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.find;
import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.onEdt;
import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.freehep.application.studio.Studio;
import org.galvirio.ccs.Agent;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.subsystem.common.ui.GuiTestSupport;
import org.galvirio.ccs.subsystems.fcs.AutochangerTwoTrucks;
import org.galvirio.ccs.subsystems.fcs.Carousel;
import org.galvirio.ccs.subsystems.fcs.LoaderCarrier;
import org.galvirio.ccs.subsystems.fcs.StatusDataPublishedByAccelerometer;
import org.galvirio.ccs.subsystems.fcs.carousel.ui.jas.CarouselJasPlugin;
import org.galvirio.ccs.subsystems.fcs.loader.ui.LoaderGUISubsystem;
import org.galvirio.ccs.subsystems.fcs.loader.ui.jas.LoaderJasPlugin;
import org.galvirio.ccs.subsystems.fcs.singlefiltertest.ui.RailSensorPanel;
import org.galvirio.ccs.subsystems.fcs.singlefiltertest.ui.jas.SingleFilterTestJasPlugin;
import org.galvirio.ccs.subsystems.fcs.testbench.LPC.Scale1ProtoPivotingFrame;
import org.galvirio.ccs.subsystems.fcs.testbench.ui.jas.TestbenchLPCJasPlugin;
import org.galvirio.ccs.subsystems.fcs.testbench.ui.jas.TestbenchCPPMJasPlugin;
import org.galvirio.ccs.subsystems.fcs.ui.commons.AcceleroPanel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The filter changer's pages on its simulated agents, as their starts run them (under Xvfb): a
 * page's command reaches the agent, and the page shows what the agent then publishes.
 */
public class FcsGuiTest extends CcsTestCaseTemplate {

    private Agent console;

    /** The console agent whose bus access the plugins take, started anew for each test. */
    @BeforeEach
    public void startConsole() {
        console = new Agent("fcs-gui-console", AgentInfo.AgentType.CONSOLE);
        console.startAgent();
    }

    @AfterEach
    public void stopConsole() {
        console.shutdownAgent();
    }

    @Test
    public void carouselPageTurnsASocketToStandby() throws Exception {
        Subsystem carousel = boot("Carousel", "org.galvirio.ccs.subsystem.fcs.carousel");
        try {
            Studio.getApplication().start(List.of(new CarouselJasPlugin()));
            click(inWindows(AbstractButton.class, b -> b.getText().equals("Rotate socket 3 to standby")));
            // Two waits: the socket label shows the new socket, and the status line reports the
            // command's OK.
            waitFor(() -> shown(JLabel.class, l -> "socketAtStandby".equals(l.getName()) && l.getText().equals("socket3")) != null);
            waitFor(() -> shown(JLabel.class, l -> "rotateSocketToStandby socket3: OK".equals(l.getText())) != null);
            assertEquals("socket3", ((Carousel) carousel.getComponentLookup().getComponentByPath("carousel")).getSocketAtStandby().getName());
            // Row 3, column 1 of the five-column socket table is expected to show filterR.
            waitFor(() -> shown(JTable.class, t -> t.getColumnCount() == 5 && "filterR".equals(t.getValueAt(3, 1))) != null);
        } finally {
            carousel.shutdownAgent();
        }
    }

    @Test
    public void loaderPageMovesTheCarrierToStorage() throws Exception {
        Subsystem loader = boot("Loader", "org.galvirio.ccs.subsystem.fcs.loader");
        try {
            Studio.getApplication().start(List.of(new LoaderJasPlugin()));
            click(inWindows(AbstractButton.class, b -> b.getText().equals("goToStorage")));
            waitFor(() -> shown(JLabel.class, l -> "goToStorage: OK".equals(l.getText())) != null);
            assertTrue(((LoaderCarrier) loader.getComponentLookup().getComponentByPath("carrier")).isAtStorage());
            // rowOf looks for a row whose property atStorage has the value true.
            waitFor(() -> shown(JTable.class, t -> "Loader".equals(t.getName()) && rowOf(t, "atStorage", "true")) != null);
        } finally {
            loader.shutdownAgent();
        }
    }

    @Test
    public void cppmPageTakesTheTrucksToHandoffThenStandby() throws Exception {
        Subsystem bench = boot("TestbenchCPPM", null);
        try {
            AutochangerTwoTrucks trucks = (AutochangerTwoTrucks) bench.getComponentLookup().getComponentByPath("autochangerTrucks");
            // Moved online through the component before the page opens, so the trucks start away
            // from handoff.
            trucks.goToOnline();
            Studio.getApplication().start(List.of(new TestbenchCPPMJasPlugin()));
            click(inWindows(AbstractButton.class, b -> b.getText().equals("Go to handoff")));
            waitFor(() -> shown(JLabel.class, l -> "goToHandOff: OK".equals(l.getText())) != null);
            // Handoff is expected at position 70000, read first from the component and then from
            // the page's trucksPosition field.
            assertEquals(70000, trucks.getPosition());
            waitFor(() -> shown(JTextField.class, f -> "trucksPosition".equals(f.getName()) && f.getText().equals("70000")) != null);
            click(inWindows(AbstractButton.class, b -> b.getText().equals("Go to standby")));
            waitFor(() -> shown(JLabel.class, l -> "goToStandby: OK".equals(l.getText())) != null);
            assertTrue(trucks.isAtStandby());
        } finally {
            bench.shutdownAgent();
        }
    }

    @Test
    public void singleFilterTestPageShowsTheTrucksLocation() throws Exception {
        Subsystem sft = boot("org/galvirio/ccs/subsystems/fcs/conf/single-filter-test__simulation", "org.galvirio.ccs.subsystem.fcs.single-filter-test");
        try {
            Studio.getApplication().start(List.of(new SingleFilterTestJasPlugin()));
            click(inWindows(AbstractButton.class, b -> b.getText().equals("updateStateWithSensors")));
            waitFor(() -> shown(JLabel.class, l -> "updateStateWithSensors: OK".equals(l.getText())) != null);
            // The location label is expected to show STANDBACK once the sensors update the state.
            waitFor(() -> shown(JLabel.class, l -> "trucksLocation".equals(l.getName()) && l.getText().equals("STANDBACK")) != null);
        } finally {
            sft.shutdownAgent();
        }
    }

    @Test
    public void lpcPageTurnsTheCamera() throws Exception {
        Subsystem lpc = boot("TestbenchLPC", null);
        try {
            Studio.getApplication().start(List.of(new TestbenchLPCJasPlugin()));
            JTextField angle = inWindows(JTextField.class, f -> "rotateCameraAngle".equals(f.getName()));
            // Set on the event thread and before the click, so the command that is sent carries
            // the angle 30.
            SwingUtilities.invokeAndWait(() -> angle.setText("30"));
            click(inWindows(AbstractButton.class, b -> b.getText().equals("rotateCamera")));
            waitFor(() -> shown(JLabel.class, l -> "rotateCamera 30: OK".equals(l.getText())) != null);
            assertEquals(30, ((Scale1ProtoPivotingFrame) lpc.getComponentLookup().getComponentByPath("frame")).getCameraAngle());
            // The table named LPC test bench is expected to hold 3 rows once the agent publishes.
            waitFor(() -> shown(JTable.class, t -> "LPC test bench".equals(t.getName()) && t.getRowCount() == 3) != null);
        } finally {
            lpc.shutdownAgent();
        }
    }

    @Test
    public void olderLoaderWindowSendsItsCommandsAndShowsTheState() throws Exception {
        Subsystem loader = boot("Loader", "testbenchLPSC");
        // The older window is a console agent of its own, talking to the loader booted as
        // testbenchLPSC.
        LoaderGUISubsystem gui = new LoaderGUISubsystem("LoaderGUIModule", AgentInfo.AgentType.CONSOLE, "testbenchLPSC");
        try {
            gui.initGui();
            // Its button is found in the window's layout, not among the shown windows, and the
            // reply comes as a dialog titled with the command.
            click(find(gui.getGuiLayout(), AbstractButton.class, b -> b.getText().equals("goToStorage")));
            waitFor(() -> shown(JDialog.class, d -> d.isShowing() && d.getTitle().equals("goToStorage")) != null);
            JDialog reply = inWindows(JDialog.class, d -> d.isShowing() && d.getTitle().equals("goToStorage"));
            // The option pane's message is read on the event thread.
            assertEquals("ok : DONE", onEdt(() -> find(reply, JOptionPane.class, p -> true).getMessage()));
            // Disposed on the event thread so no dialog stays shown.
            SwingUtilities.invokeAndWait(reply::dispose);
            assertTrue(((LoaderCarrier) loader.getComponentLookup().getComponentByPath("carrier")).isAtStorage());

            loader.switchToEngineeringMode();
            // Switching the loader to engineering mode is expected to reach the window's state
            // label as ENGINEERING_OK.
            waitFor(() -> onEdt(() -> find(gui.getGuiLayout(), JLabel.class, l -> "state".equals(l.getName())).getText()).contains("ENGINEERING_OK"));
        } finally {
            // The window is shut down before the loader it watches.
            gui.shutdownAgent();
            loader.shutdownAgent();
        }
    }

    @Test
    public void panelsShowTheirValues() throws Exception {
        AcceleroPanel accelero = new AcceleroPanel();
        // The acceleration 0.98765 is expected as "0.99" and the airmass 1.5 as "1.50", both with
        // two decimals, in column 3 of their tables.
        StatusDataPublishedByAccelerometer s = new StatusDataPublishedByAccelerometer(true, true);
        s.setAccelerationZ(0.98765);
        s.setAirmass(1.5);
        accelero.updateAccelero(s);
        // Tables are looked up and read on the event thread.
        JTable accel = onEdt(() -> find(accelero, JTable.class, t -> "accelTable".equals(t.getName())));
        JTable airmass = onEdt(() -> find(accelero, JTable.class, t -> "airmassTable".equals(t.getName())));
        assertEquals("0.99", onEdt(() -> accel.getValueAt(1, 3)));
        assertEquals("1.50", onEdt(() -> airmass.getValueAt(0, 3)));

        RailSensorPanel rail = new RailSensorPanel("Stand-by", "right");
        // Without a window, setSize and doLayout give the children their bounds, so the label's x
        // can be compared with the first child's.
        rail.setSize(rail.getPreferredSize());
        rail.doLayout();
        JLabel text = find(rail, JLabel.class, l -> l.getText().contains("Stand-by"));
        assertTrue(text.getX() > rail.getComponent(0).getX(), "the label lies right of the switch");
    }

    /**
     * Returns right after startAgent, with no wait for the operational state; each test's waitFor
     * calls then allow 20 s each for the agent's answers to show.
     */
    private Subsystem boot(String description, String agent) {
        Subsystem s = BootUtils.getSubsystemFromFile(description, null, agent);
        s.startAgent();
        return s;
    }

    /**
     * Column 1 holds the property name and column 2 its value; calling equals on the arguments
     * copes with null cells, and an empty table gives false.
     */
    private static boolean rowOf(JTable t, String property, String value) {
        for (int r = 0; r < t.getRowCount(); r++) {
            if (property.equals(t.getValueAt(r, 1)) && value.equals(t.getValueAt(r, 2))) {
                return true;
            }
        }
        return false;
    }

    /**
     * invokeAndWait runs the click on the event thread and returns once doClick has returned.
     */
    private static void click(AbstractButton b) throws Exception {
        SwingUtilities.invokeAndWait(b::doClick);
    }

    /** The first component of the type that matches, in the windows shown; waits for one to show. */
    private static <T extends Component> T inWindows(Class<T> type, Predicate<T> p) throws InterruptedException {
        // shown runs twice: once in the wait until a match exists, then once to return it.
        waitFor(() -> shown(type, p) != null);
        return shown(type, p);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives each condition 20000 ms and the message "timed out".
        GuiTestSupport.waitFor(20_000, "timed out", condition);
    }
}
