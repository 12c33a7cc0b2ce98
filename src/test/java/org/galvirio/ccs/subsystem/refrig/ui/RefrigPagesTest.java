/*
 * Boots four agents once for the whole class, from the descriptions Chiller, Refrig, Thermal and
 * PlcTest in that order, waits until each is operational, and then starts the graphical console.
 * Each test finds a panel on an agent's console page with onPage, acts on it on the event thread,
 * and waits for the agent's component or the page text to follow. component and the casts on
 * agents.get reach agents by their boot index, so 0 is the chiller and 3 the PLC test agent. The
 * agents and the console are shared by all tests, so a flow or setpoint set in one test persists
 * into the next.
 */
package org.galvirio.ccs.subsystem.refrig.ui;

import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.field;
import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.find;
import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.onEdt;
import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.monitor.Channel;
import org.galvirio.ccs.subsystem.common.ui.TextFieldX;
import org.galvirio.ccs.subsystem.refrig.ChillerMain;
import org.galvirio.ccs.subsystem.refrig.CompressorControl;
import org.galvirio.ccs.subsystem.refrig.constants.ChillerState;
import org.galvirio.ccs.subsystem.refrig.data.ChillerControlState;
import org.galvirio.ccs.subsystem.refrig.data.ChillerPlcState;
import org.galvirio.ccs.subsystem.refrig.sim.SimInTESTChillerDevice;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The refrigeration agents, as their descriptions build them, seen and commanded from their
 * pages in the graphical console.
 */
public class RefrigPagesTest extends CcsTestCaseTemplate {

    /**
     * Filled in boot order, which the index arguments throughout the tests rely on.
     */
    private static final List<Subsystem> agents = new ArrayList<>();
    private static Console console;

    @BeforeClass
    public static void boot() throws Exception {
        new RefrigPagesTest();
        for (String d : new String[]{"Chiller", "Refrig", "Thermal", "PlcTest"}) {
            Subsystem s = BootUtils.getSubsystemFromFile(d);
            s.startAgent();
            // An agent that is not OPERATIONAL within 10 s fails the whole class during set-up.
            assertTrue(s.waitFor(b -> b.isInState(PhaseState.OPERATIONAL), 10, TimeUnit.SECONDS));
            agents.add(s);
        }
        // The console starts last, after every agent has reached OPERATIONAL.
        console = Console.start();
    }

    @AfterClass
    public static void stop() {
        // The console is shut down before the agents it shows.
        console.shutdown();
        agents.forEach(Subsystem::shutdownAgent);
    }

    private static Object component(int agent, String path) {
        return agents.get(agent).getComponentLookup().getComponentByPath(path);
    }

    /** The components of that class on the agent's page, once the page shows some. */
    private static <T extends Component> List<T> onPage(String agent, Class<T> cls) throws Exception {
        // Agent pages are addressed under the CCS Subsystems branch by agent name.
        String path = "CCS Subsystems/" + agent;
        // The lambda cannot assign a local, so each search result is added at index 0 of this list
        // and get(0) always holds the latest one.
        List<List<T>> found = new ArrayList<>();
        waitFor(() -> {
            try {
                // Both the page lookup and the search run on the event thread; a page that does
                // not exist yet gives an empty list, so the wait keeps going.
                found.add(0, onEdt(() -> console.getPage(path) == null ? new ArrayList<T>() : find(console.getPage(path), cls)));
                return !found.get(0).isEmpty();
            } catch (Exception x) {
                return false;
            }
        });
        return found.get(0);
    }

    private static boolean text(JComponent c, String expected) {
        try {
            // Anything that is not a JLabel is cast to TextFieldX; the text is read on the event
            // thread, and any exception, including one from that cast, gives false.
            return onEdt(() -> c instanceof JLabel ? ((JLabel) c).getText() : ((TextFieldX) c).getText()).equals(expected);
        } catch (Exception x) {
            return false;
        }
    }

    @Test
    public void chillerPageSetsTheFlowAndTheAgentControlsTheTemperature() throws Exception {
        ChillerControlPanel panel = onPage("chiller", ChillerControlPanel.class).get(0);
        TextFieldX flow = (TextFieldX) field(panel, "flowRateTf");
        waitFor(() -> flow.isEnabled());
        onEdt(() -> {
            flow.setText("1.8");
            // postActionEvent acts as Enter in the field; the text is then cleared, so the 1.8 the
            // wait below looks for must have been written back by the page, not left over from
            // typing.
            flow.postActionEvent();
            flow.setText("");
            return null;
        });
        waitFor(() -> text(flow, "1.8"));
        SimInTESTChillerDevice device = (SimInTESTChillerDevice) component(0, "chiller");
        // The chiller simulator must hold the flow entered on the page, within 1e-9.
        assertEquals(1.8, device.getSimulator().getFlowSetpoint(), 1e-9);

        ChillerMain chiller = (ChillerMain) agents.get(0);
        // setTemperature is called on the agent object directly, not over the bus; afterwards the
        // control state must be CONTROLLING, with both the set point and the user set point at
        // -40.
        chiller.setTemperature(-40);
        ChillerControlState cs = chiller.getControlState();
        assertEquals(ChillerState.CONTROLLING, cs.getChillerState());
        assertEquals(-40.0, cs.getSetPoint(), 1e-9);
        assertEquals(-40.0, cs.getUserSetPoint(), 1e-9);
    }

    /** Types the characters into the field, as the keyboard does. */
    private static void type(TextFieldX f, String chars) {
        onEdt(() -> {
            // Each character goes in as a KEY_TYPED event with VK_UNDEFINED, no modifiers and a
            // zero timestamp, which a Swing text field inserts at the caret just as it does
            // keyboard input.
            for (char c : chars.toCharArray()) {
                f.dispatchEvent(new KeyEvent(f, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
            }
            return null;
        });
    }

    @Test
    public void chillerPageKeepsTheFlowTypedAcrossPublicationsUntilEnter() throws Exception {
        ChillerControlPanel panel = onPage("chiller", ChillerControlPanel.class).get(0);
        TextFieldX flow = (TextFieldX) field(panel, "flowRateTf");
        TextFieldX setPoint = (TextFieldX) field(panel, "tempSetPointTf");
        waitFor(() -> flow.isEnabled());
        onEdt(() -> {
            console.selectPage("CCS Subsystems/chiller");
            flow.setText("");
            return null;
        });
        // 0.3 is typed but not entered; the setpoint change that follows makes the agent publish,
        // and the page shows -35.0 in the set point field.
        type(flow, "0.3");
        ((ChillerMain) agents.get(0)).setTemperature(-35);
        waitFor(() -> text(setPoint, "-35.0"));
        type(flow, "3");
        // 0.33 shows that the 0.3 typed before the publication was kept, with the new 3 appended
        // to it.
        assertEquals("0.33", onEdt(flow::getText));
        onEdt(() -> {
            flow.postActionEvent();
            return null;
        });
        SimInTESTChillerDevice device = (SimInTESTChillerDevice) component(0, "chiller");
        // This is an exact == on a double, so it holds only if the entered text parses to the same
        // double as the literal 0.33.
        waitFor(() -> device.getSimulator().getFlowSetpoint() == 0.33);
        // After Enter, the field shows 0.3 for the 0.33 that was set.
        waitFor(() -> text(flow, "0.3"));
    }

    @Test
    public void refrigPageShowsTheColdCompressorRunning() throws Exception {
        // The test takes the first compressor summary line on the refrig page to be the one for
        // the agent's cold1.
        CompressorSummaryLine cold = onPage("refrig", CompressorSummaryLine.class).get(0);
        JLabel state = (JLabel) field(cold, "compState");
        waitFor(() -> text(state, "STOPPED"));
        ((CompressorControl) component(1, "cold1")).setVfdFrequency(35);
        Channel frequency = (Channel) component(1, "cold1/vfd/frequency");
        // The channel is waited on first, so the page check begins only after the agent reads 35
        // back.
        waitFor(() -> frequency.getValue() == 35.0);
        waitFor(() -> text(state, "RUNNING"));
    }

    @Test
    public void thermalPageSetsTheTrimHeaterPower() throws Exception {
        // get(1) picks the second trim heater panel on the page, whose power the test expects on
        // heaters/coldPower.
        TrimHeaterPanel cold = onPage("thermal", TrimHeaterPanel.class).get(1);
        TextFieldX power = (TextFieldX) field(cold, "power");
        waitFor(() -> power.isEnabled());
        onEdt(() -> {
            // The panel's second radio button is clicked before the power is entered; the state
            // label is then expected to read POWER.
            find(cold, JRadioButton.class).get(1).doClick();
            power.setText("5");
            power.postActionEvent();
            return null;
        });
        Channel supply = (Channel) component(2, "heaters/coldPower");
        waitFor(() -> supply.getValue() == 5.0);
        JLabel state = (JLabel) field(cold, "state");
        waitFor(() -> text(state, "POWER"));
    }

    @Test
    public void plcTestPageShowsAnActiveLatch() throws Exception {
        ChillerPlcControlPanel plc = onPage("plctest", ChillerPlcControlPanel.class).get(0);
        waitFor(() -> {
            try {
                // The wait lasts until the latch label array holds NUM_LATCHES entries; an
                // exception from reading the field, such as while the array is still null, counts
                // as not yet.
                return ((JLabel[]) field(plc, "latches")).length == ChillerPlcState.NUM_LATCHES;
            } catch (Exception x) {
                return false;
            }
        });
        ((org.galvirio.ccs.subsystem.refrig.PlcTestMain) agents.get(3)).setPlcBit(12, true);
        // The array is read after the wait above, so it is already the full one.
        JLabel latch0 = ((JLabel[]) field(plc, "latches"))[0];
        waitFor(() -> text(latch0, "ACTIVE"));
    }
}
