/*
 * Starts one graphical console for the class and checks four utility control panels by reading
 * their Swing components. The MPM test boots the Mpm subsystem and a console session agent, waits
 * for the console to open the mpm page, then clicks its buttons and types a latch command,
 * checking both the page's labels and the subsystem's own state. The other tests build a panel
 * directly, feed it a state object and count labels by text and colour. Every component read goes
 * through onEdt, and waitFor polls each condition for up to 10 seconds.
 */
package org.galvirio.ccs;

import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.find;
import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.shell.JLineShell;
import org.galvirio.ccs.subsystem.common.ui.GuiTestSupport;
import org.galvirio.ccs.subsystem.common.ui.UiConstants;
import org.galvirio.ccs.subsystem.utility.MpmMain;
import org.galvirio.ccs.subsystem.utility.constants.FanState;
import org.galvirio.ccs.subsystem.utility.constants.HeaterState;
import org.galvirio.ccs.subsystem.utility.constants.LatchState;
import org.galvirio.ccs.subsystem.utility.constants.SwitchState;
import org.galvirio.ccs.subsystem.utility.constants.ValveState;
import org.galvirio.ccs.subsystem.utility.data.MpmSysState;
import org.galvirio.ccs.subsystem.utility.data.PurgeTestState;
import org.galvirio.ccs.subsystem.utility.data.UTTestState;
import org.galvirio.ccs.subsystem.utility.data.UtilTrunkState;
import org.galvirio.ccs.subsystem.utility.ui.MpmControlPanel;
import org.galvirio.ccs.subsystem.utility.ui.PurgeTestControlPanel;
import org.galvirio.ccs.subsystem.utility.ui.UTTestControlPanel;
import org.galvirio.ccs.subsystem.utility.ui.UtilTrunkControlPanel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The utility control panels in the graphical console: each shows the state it is given, and
 * the MPM page, opened by its plugin for the running agent, sends its commands to it.
 */
public class UtilityPagesTest extends CcsTestCaseTemplate {

    private static Console console;

    @BeforeAll
    public static void start() throws Exception {
        // A static @BeforeAll method runs before any test instance exists, so one is built here to
        // run the template's constructor before the console starts.
        new UtilityPagesTest();
        console = Console.start();
    }

    @AfterAll
    public static void stop() {
        console.shutdown();
    }

    @Test
    public void mpmPageSwitchesAndLatches() throws Exception {
        // The cast to MpmMain lets the test read the subsystem's system state directly and compare
        // it with what the page shows.
        MpmMain mpm = (MpmMain) BootUtils.getSubsystemFromFile("Mpm");
        mpm.startAgent();
        Agent session = new Agent("utility-pages-session", AgentInfo.AgentType.CONSOLE);
        session.startAgent();
        try {
            // The page exists only once the console has seen the agent, so getPage is polled until
            // it stops returning null.
            waitFor(() -> onEdt(() -> console.getPage("CCS Subsystems/mpm")) != null);
            JComponent page = onEdt(() -> console.getPage("CCS Subsystems/mpm"));
            // The page counts as ready when eleven labels read CLEAR. The same count at the end
            // shows the reset brought it back to that starting state.
            waitFor(() -> labels(page, "CLEAR").size() == 11);
            // The first button labelled On is taken, and its effect is checked as switch index 0.
            AbstractButton utPowerOn = onEdt(() -> find(page, AbstractButton.class).stream().filter(b -> b.getText().equals("On")).findFirst().get());
            // invokeAndWait lets the click finish on the Swing thread before polling for the ON
            // label starts.
            SwingUtilities.invokeAndWait(utPowerOn::doClick);
            waitFor(() -> labels(page, "ON").size() == 1);
            assertEquals(SwitchState.ON, mpm.getSystemState().getSwitchState(0));
            // The latch is set over the bus from a shell on the session agent, not from the page,
            // so the page must learn of it from the subsystem.
            new JLineShell(new Main.BusCommandSet(session), "").execute("mpm setLatch UTLeak");
            waitFor(() -> labels(page, "ACTIVE").size() == 1);
            // skip(1) takes the second Reset button, which matches latch index 1 checked at the
            // end.
            AbstractButton utLeakReset = onEdt(() -> find(page, AbstractButton.class).stream().filter(b -> b.getText().equals("Reset")).skip(1).findFirst().get());
            // The click opens a confirmation dialog and may not return until it is answered. It is
            // therefore queued with invokeLater instead of waited on, and confirm answers it from
            // the test thread.
            SwingUtilities.invokeLater(utLeakReset::doClick);
            confirm();
            waitFor(() -> labels(page, "CLEAR").size() == 11);
            assertEquals(LatchState.CLEAR, mpm.getSystemState().getLatch(1));
        } finally {
            session.shutdownAgent();
            mpm.shutdownAgent();
        }
    }

    @Test
    public void mpmPanelShowsLatchAndLimits() throws Exception {
        MpmControlPanel panel = onEdt(() -> new MpmControlPanel("nobody"));
        MpmSysState state = new MpmSysState();
        state.setLatch(0, LatchState.ACTIVE);
        for (int j = 0; j < 4; j++) {
            // Limits are set to 0, 10, 20 and 30 for j = 0..3. Limit 1 is therefore 10.0, which
            // gives the label text "Cold Temp > 10.0C:".
            state.setLimit(j, 10.0 * j);
        }
        // updatePanel is called off the Swing thread. The labels reads that follow run on that
        // thread after anything already queued there, so an update the panel queues is seen.
        panel.updatePanel(state);
        List<JLabel> active = labels(panel, "ACTIVE");
        assertEquals(1, active.size());
        assertEquals(UiConstants.RED, active.get(0).getForeground());
        assertEquals(1, labels(panel, "Cold Temp > 10.0C:").size());
    }

    @Test
    public void purgeTestPanelPlacesUtFanAndValve() throws Exception {
        PurgeTestControlPanel panel = onEdt(() -> new PurgeTestControlPanel("nobody"));
        PurgeTestState state = new PurgeTestState();
        state.setValveState(0, ValveState.POSN);
        // A valve position of 0.4 is expected as the text field value "40.00", a percentage with
        // two decimals.
        state.setValvePosition(0, 0.4);
        state.setFanState(2, FanState.TEMP);
        panel.updatePanel(state);
        // The search is limited to the panel titled UT Control, so labels from the panel's other
        // sections don't count.
        JPanel ut = onEdt(() -> find(panel, JPanel.class).stream().filter(p -> p.getBorder() instanceof TitledBorder
                && ((TitledBorder) p.getBorder()).getTitle().equals("UT Control")).findFirst().get());
        assertEquals(1, labels(ut, "POSN").size());
        assertEquals(UiConstants.GREEN, labels(ut, "TEMP").get(0).getForeground());
        assertTrue(onEdt(() -> find(ut, JTextField.class).stream().anyMatch(f -> f.getText().equals("40.00"))));
    }

    @Test
    public void utTestPanelShowsFanSpeed() throws Exception {
        UTTestControlPanel panel = onEdt(() -> new UTTestControlPanel("nobody"));
        UTTestState state = new UTTestState();
        state.setFanState(0, FanState.SPEED);
        // A fan speed of 0.6 is expected as "0.60", a fraction with two decimals rather than the
        // percentage used for valve position.
        state.setFanSpeed(0, 0.6);
        panel.updatePanel(state);
        assertEquals(UiConstants.YELLOW, labels(panel, "SPEED").get(0).getForeground());
        assertTrue(onEdt(() -> find(panel, JTextField.class).stream().anyMatch(f -> f.getText().equals("0.60"))));
    }

    @Test
    public void utilTrunkPanelShowsHeaterUnderVpcControl() throws Exception {
        UtilTrunkControlPanel panel = onEdt(() -> new UtilTrunkControlPanel("nobody"));
        UtilTrunkState state = new UtilTrunkState();
        // Only heater 1 is set. Exactly one green TEMP label and one MANUAL label are expected.
        state.setHeaterState(1, HeaterState.TEMP);
        panel.updatePanel(state);
        List<JLabel> temp = labels(panel, "TEMP");
        assertEquals(1, temp.size());
        assertEquals(UiConstants.GREEN, temp.get(0).getForeground());
        assertEquals(1, labels(panel, "MANUAL").size());
    }

    /** Answers OK to the confirmation dialog that a button opened. */
    private static void confirm() throws Exception {
        // The dialog is looked up on the Swing thread, repeatedly until it is showing with an OK
        // button.
        waitFor(() -> onEdt(() -> okButton() != null));
        SwingUtilities.invokeAndWait(() -> okButton().doClick());
    }

    private static AbstractButton okButton() {
        // Looks at every window of the process and picks the first showing JDialog titled Confirm.
        // Returns null while no such dialog exists, or when it has no OK button.
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && "Confirm".equals(((JDialog) w).getTitle())) {
                return find(w, AbstractButton.class).stream().filter(b -> "OK".equals(b.getText())).findFirst().orElse(null);
            }
        }
        return null;
    }

    /** The labels showing that text, read on the Swing thread once what is queued there has run. */
    private static List<JLabel> labels(Container c, String text) {
        return onEdt(() -> find(c, JLabel.class).stream().filter(l -> text.equals(l.getText())).collect(Collectors.toList()));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Every wait in this class shares a 10 s limit and the failure message "timed out".
        GuiTestSupport.waitFor(10_000, "timed out", condition);
    }
}
