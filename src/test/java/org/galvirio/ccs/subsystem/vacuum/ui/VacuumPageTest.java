/*
 * Boots the Vacuum subsystem and the graphical console once for the class, then clicks the on
 * button of the second switch on the vacuum page, confirms the dialog that appears, and checks
 * both the page and the ion pump device. Each wait reads Swing state on the event thread and
 * retries until its condition holds.
 */
package org.galvirio.ccs.subsystem.vacuum.ui;

import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.field;
import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.find;
import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.subsystem.vacuum.IonPumpDevice;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The vacuum agent's page in the graphical console: its switches are seen and set from it. */
public class VacuumPageTest extends CcsTestCaseTemplate {

    private static Subsystem vacuum;
    private static Console console;

    @BeforeAll
    public static void boot() throws Exception {
        new VacuumPageTest();
        vacuum = BootUtils.getSubsystemFromFile("Vacuum");
        vacuum.startAgent();
        // A subsystem that is not OPERATIONAL within 10 s fails the class during set-up.
        assertTrue(vacuum.waitFor(b -> b.isInState(PhaseState.OPERATIONAL), 10, TimeUnit.SECONDS));
        console = Console.start();
    }

    @AfterAll
    public static void stop() {
        console.shutdown();
        vacuum.shutdownAgent();
    }

    @Test
    public void switchClickTurnsTheIonPumpOn() throws Exception {
        // A one-element array lets the event-thread lambda pass the found panel back out.
        VacControlPanel[] panel = new VacControlPanel[1];
        waitFor(() -> {
            try {
                SwingUtilities.invokeAndWait(() -> {
                    Container page = console.getPage("CCS Subsystems/vacuum");
                    // While the page is not yet shown, the panel stays null and the wait retries.
                    panel[0] = page == null ? null : find(page, VacControlPanel.class, p -> true);
                });
            } catch (Exception e) {
                return false;
            }
            return panel[0] != null;
        });
        // Index 1 selects the same switch in both the on buttons and the status labels; the test
        // expects it to drive CHAN_CIP1 of ionPump.
        JRadioButton on = ((JRadioButton[]) field(panel[0], "switchOnRB"))[1];
        JLabel status = ((JLabel[]) field(panel[0], "switchStatus"))[1];
        // The wait requires both enabled and OFF, so the click starts from a known off state.
        waitFor(() -> on.isEnabled() && "OFF".equals(status.getText()));
        // invokeLater returns without waiting for the click, leaving the test thread free to find
        // and answer the dialog that the click opens.
        SwingUtilities.invokeLater(on::doClick);
        JOptionPane[] confirm = new JOptionPane[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // A showing JDialog whose content pane's first component is a JOptionPane is taken
                // to be the confirmation; the length check keeps getComponent(0) from throwing on
                // an empty pane.
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponents().length > 0
                        && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                    confirm[0] = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                }
            }
            return confirm[0] != null;
        });
        // Setting the option pane's value to OK_OPTION closes its dialog just as pressing OK
        // would.
        SwingUtilities.invokeAndWait(() -> confirm[0].setValue(JOptionPane.OK_OPTION));
        waitFor(() -> "ON".equals(status.getText()));
        IonPumpDevice pumps = (IonPumpDevice) vacuum.getComponentLookup().getComponentByPath("ionPump");
        // Comparing against Boolean.TRUE makes a null result fail the assert as well as false.
        assertEquals(Boolean.TRUE, pumps.isSwitchOn(IonPumpDevice.CHAN_CIP1));
    }
}
