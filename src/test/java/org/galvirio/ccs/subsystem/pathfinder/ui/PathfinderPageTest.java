/*
 * Boots the Pathfinder agent from its description once for the class, waits up to 10 seconds for
 * the OPERATIONAL phase, then starts a graphical console that the test queries. The test finds the
 * PathFinder control panel on the console's page and reads its private widgets through the field
 * helper. It lowers the simulated gauge pressures, then clicks a switch's On button and waits for
 * its status to read ON. Setup, test and teardown share the static agent and console. Teardown
 * sets the gauges back to 760 before it shuts both down.
 */
package org.galvirio.ccs.subsystem.pathfinder.ui;

import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.field;
import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.find;
import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.drivers.mks.Model9XX;
import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The PathFinder agent's page in the graphical console: it shows the published state and sets switches. */
public class PathfinderPageTest extends CcsTestCaseTemplate {

    private static final String[] GAUGES = {"/dev/ttyPfMks0", "/dev/ttyPfMks1", "/dev/ttyPfMks2"};

    private static Subsystem pathfinder;
    private static Console console;

    @BeforeAll
    public static void boot() throws Exception {
        // Builds an instance so the CcsTestCaseTemplate constructor runs, because a static
        // @BeforeAll method runs before JUnit creates any instance.
        new PathfinderPageTest();
        pathfinder = BootUtils.getSubsystemFromFile("Pathfinder");
        pathfinder.startAgent();
        assertTrue(pathfinder.waitFor(b -> b.isInState(PhaseState.OPERATIONAL), 10, TimeUnit.SECONDS));
        console = Console.start();
    }

    @AfterAll
    public static void stop() {
        for (String gauge : GAUGES) {
            Model9XX.setPressure(gauge, 760.0);
        }
        console.shutdown();
        pathfinder.shutdownAgent();
    }

    @Test
    public void pageShowsTheStateAndTurnsTheIonPumpOn() throws Exception {
        // This is a one-element array so the Swing-thread lambda can hand the panel back. It stays
        // null until the console has built the page.
        PathfinderControlPanel[] panel = new PathfinderControlPanel[1];
        waitFor(() -> {
            try {
                SwingUtilities.invokeAndWait(() -> {
                    Container page = console.getPage("CCS Subsystems/pathfinder");
                    // getPage can return null while the console has no such page yet. The lambda
                    // then leaves null, and waitFor polls again.
                    panel[0] = page == null ? null : find(page, PathfinderControlPanel.class, p -> true);
                });
            } catch (Exception e) {
                return false;
            }
            return panel[0] != null;
        });
        JLabel plc = (JLabel) field(panel[0], "plcStateValue");
        waitFor(() -> "ALIVE".equals(plc.getText()));
        for (String gauge : GAUGES) {
            // The switch is awaited as enabled only after these pressures are set.
            Model9XX.setPressure(gauge, 1.0e-6);
        }
        // Index 2 in both arrays picks the same switch row, so the button and the status label
        // belong together.
        JRadioButton on = ((JRadioButton[]) field(panel[0], "switchOnRB"))[2];
        JLabel status = ((JLabel[]) field(panel[0], "switchStatus"))[2];
        waitFor(() -> on.isEnabled() && "OFF".equals(status.getText()));
        // invokeAndWait makes the click run on the Swing thread and finish before the readback
        // wait starts.
        SwingUtilities.invokeAndWait(on::doClick);
        // ON is read back from the ion pump controller's channel 0
        waitFor(() -> "ON".equals(status.getText()));
    }
}
