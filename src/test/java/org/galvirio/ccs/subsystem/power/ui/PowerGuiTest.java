/*
 * Boots seven power agent descriptions and two QuadBox variants once, starts a graphical console,
 * and drives console pages, the older PowerControlGui screens and FreeHEP Studio pages. The tests
 * check that user actions reach the agents and that the pages show their answers. One per-class
 * instance holds the console and the list of booted agents, which every test shares, and stop
 * shuts down the console and each agent in that list. Helpers find pages by path, look up
 * components by agent name, answer confirmation dialogs and match table rows. Swing components are
 * read and clicked through onEdt, invokeAndWait or invokeLater, and waitFor polls because the
 * agents answer asynchronously.
 */
package org.galvirio.ccs.subsystem.power.ui;

import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.find;
import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.onEdt;
import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.shown;
import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.freehep.application.studio.Studio;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.bus.MessagingFactory;
import org.galvirio.ccs.bus.jms.JMSMessagingFactory;
import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.monitor.Monitor;
import org.galvirio.ccs.subsystem.common.ui.TextFieldX;
import org.galvirio.ccs.subsystem.common.ui.UiConstants;
import org.galvirio.ccs.subsystem.power.MainPower;
import org.galvirio.ccs.subsystem.power.constants.SwitchState;
import org.galvirio.ccs.subsystem.power.QuadBoxMain;
import org.galvirio.ccs.subsystem.power.sim.RebPsSim;
import org.galvirio.ccs.subsystem.power.ui.jas.CRPowerPlugin;
import org.galvirio.ccs.subsystem.power.ui.jas.VSTPowerPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * The power agents seen from the graphical console, their older screens and their FreeHEP
 * pages (under Xvfb): clicks and entries reach the agents, and the pages show what they answer.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public class PowerGuiTest extends CcsTestCaseTemplate {

    private Console console;
    private final List<Subsystem> agents = new ArrayList<>();

    /**
     * This method is non-static because the class uses the PER_CLASS lifecycle, so JUnit calls it
     * once on the shared instance.
     */
    @BeforeAll
    public void boot() throws Exception {
        console = Console.start();
        // A null name leaves naming to each description. The page paths and component() lookups
        // below use names such as quad-box, rebps and power.
        for (String d : new String[]{"Power", "AtsPower", "QuadBox", "RebPs", "EatonPdu", "CRPower", "VSTPower"}) {
            boot(d, null);
        }
        // quadBox/type is set in this bootstrap properties object before each extra QuadBox boot,
        // giving a ComCam box and a PathFinder box. finally removes it, so later boots such as the
        // JMS test's do not see it.
        Properties build = BootstrapResourceUtils.getBootstrapSystemProperties();
        try {
            build.setProperty("quadBox/type", "ComCam");
            boot("QuadBox", "comcam-box");
            build.setProperty("quadBox/type", "PathFinder");
            boot("QuadBox", "pathfinder-box");
        } finally {
            build.remove("quadBox/type");
        }
    }

    /**
     * Boots and starts an agent and records it so stop shuts it down. A null name lets the
     * description name it.
     */
    private Subsystem boot(String description, String name) {
        Subsystem s = BootUtils.getSubsystemFromFile(description, null, name);
        s.startAgent();
        agents.add(s);
        return s;
    }

    @AfterAll
    public void stop() {
        console.shutdown();
        agents.forEach(Subsystem::shutdownAgent);
    }

    private Object component(String agent, String path) {
        // The first booted agent with the given name is used. get() throws NoSuchElementException
        // when no booted agent has that name.
        return agents.stream().filter(a -> a.getName().equals(agent)).findFirst().get().getComponentLookup().getComponentByPath(path);
    }

    @Test
    public void pagesOfTheAgentsOpen() throws Exception {
        // Each box page must hold exactly one control panel of its own type. The Eaton PDU page
        // only needs at least one table.
        assertTrue(find(page("CCS Subsystems/ats-power"), ATSPowerControlPanel.class).size() == 1);
        assertTrue(find(page("CCS Subsystems/comcam-box"), ComCamQuadBoxControlPanel.class).size() == 1);
        assertTrue(find(page("CCS Subsystems/pathfinder-box"), PathFinderQuadBoxControlPanel.class).size() == 1);
        assertTrue(find(page("CCS Subsystems/eaton-pdu"), JTable.class).size() > 0);
    }

    @Test
    public void quadBoxSwitchClickTurnsItOn() throws Exception {
        JComponent page = page("CCS Subsystems/quad-box");
        // The label is found on the Swing thread. Its row's later children are reached by offset
        // from the label's index.
        JLabel label = onEdt(() -> find(page, JLabel.class).stream().filter(l -> l.getText().equals("Cryo MAQ20: ")).findFirst().get());
        Container row = label.getParent();
        int i = onEdt(() -> List.of(row.getComponents()).indexOf(label));
        // The test relies on the row layout: the label, the status at +1, then two buttons at +2
        // and +3.
        JLabel status = (JLabel) row.getComponent(i + 1);
        SwingUtilities.invokeAndWait(() -> ((AbstractButton) row.getComponent(i + 3)).doClick());
        waitFor(() -> "ON".equals(onEdt(status::getText)));
        // The agent's own state is checked as well as the label, so the click must have reached
        // the agent.
        assertEquals(SwitchState.ON, ((QuadBoxMain) component("quad-box", "")).getFullState().getSwitchState(0x208));
    }

    @Test
    public void cancelledValveClickKeepsTheOffSelection() throws Exception {
        JComponent page = page("CCS Subsystems/comcam-box");
        JLabel label = onEdt(() -> find(page, JLabel.class).stream().filter(l -> l.getText().equals("VAT valve: ")).findFirst().get());
        Container row = label.getParent();
        int i = onEdt(() -> List.of(row.getComponents()).indexOf(label));
        AbstractButton off = (AbstractButton) row.getComponent(i + 2);
        AbstractButton on = (AbstractButton) row.getComponent(i + 3);
        // The valve is offline in the stand-in, so Off is selected here as an OFF state would select it.
        waitFor(() -> onEdt(on::isEnabled));
        // Off is selected first, so after the cancelled click the selection must be back on Off,
        // not left on On.
        SwingUtilities.invokeAndWait(() -> off.setSelected(true));
        // invokeLater is used because the click opens a dialog that this thread must then find and
        // cancel.
        SwingUtilities.invokeLater(on::doClick);
        waitFor(() -> onEdt(() -> dialog() != null));
        SwingUtilities.invokeAndWait(() -> find(dialog(), JButton.class).stream().filter(b -> b.getText().equals("Cancel")).findFirst().get().doClick());
        waitFor(() -> onEdt(() -> dialog() == null));
        // The dialog is cancelled, so the selection must end where it began: Off selected and On
        // not.
        assertTrue(onEdt(() -> off.isSelected() && !on.isSelected()));
    }

    @Test
    public void powerPeriodFieldSetsTheTick() throws Exception {
        // The first TextFieldX on the Control page is taken as the period field.
        TextFieldX period = find(page("CCS Subsystems/power/Control"), TextFieldX.class).get(0);
        waitFor(() -> onEdt(period::isEnabled));
        SwingUtilities.invokeAndWait(() -> {
            // postActionEvent fires the field's action listeners as pressing Enter would, so the
            // entered value is submitted.
            period.setText("2.5");
            period.postActionEvent();
        });
        MainPower power = (MainPower) component("power", "pwr");
        // Entering 2.5 in the field must give a tick of 2500 ms in the agent's state.
        waitFor(() -> onEdt(() -> power.getFullState().getTickMillis() == 2500));
    }

    @Test
    public void rebSupplyClickTogglesItAndTheMatrixFollows() throws Exception {
        RebPsSim ps = (RebPsSim) component("rebps", "");
        JComponent page = page("CCS Subsystems/rebps");
        // The solid bars: the main power button, then each REB's HV bias cell (which, on this
        // supply type, toggles its DPHI supply).
        List<JButton> bars = onEdt(() -> find(page, JButton.class).stream().filter(b -> b.getText().equals("\u2588\u2588")).collect(java.util.stream.Collectors.toList()));
        // Index 1 is the first REB's cell, because index 0 is the main power button.
        waitFor(() -> onEdt(bars.get(1)::isEnabled));
        clickAndConfirm(() -> bars.get(1).doClick());
        // Bit 7 of element 0 is tested: 1 << 7 is 0x80, and << binds tighter than &, so this reads
        // (state & 0x80) != 0.
        waitFor(() -> (ps.getFullState().getPowerState()[0] & 1 << 7) != 0);
        // The cell's foreground turns green only once the page has received the new state.
        waitFor(() -> UiConstants.GREEN.equals(onEdt(bars.get(1)::getForeground)));

        // Opens the Reb Power Control page through the console's Pages menu. The page() call after
        // it then waits until the console has that page.
        SwingUtilities.invokeAndWait(() -> find(console.getFrame().getJMenuBar(), "Pages", "CCS Subsystems", "rebps", "Reb Power Control").doClick());
        JComponent matrix = page("CCS Subsystems/rebps/Reb Power Control");
        // The text is compared trimmed. The tooltip prefix picks the R22/Reb1 entry among the Main
        // cells.
        JLabel main = onEdt(() -> find(matrix, JLabel.class).stream().filter(l -> l.getText().trim().equals("Main")
                && l.getToolTipText().startsWith("R22/Reb1")).findFirst().get());
        waitFor(() -> RebPowerControlPanel.COLOR_OFF.equals(onEdt(main::getBackground)));
        // A synthetic MOUSE_CLICKED at (1,1) with no modifiers and a click count of 1 is used
        // because a JLabel has no doClick. clickAndConfirm dispatches it on the Swing thread.
        clickAndConfirm(() -> main.dispatchEvent(new MouseEvent(main, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
        waitFor(() -> RebPowerControlPanel.COLOR_ON.equals(onEdt(main::getBackground)));
        // Element 1 must equal 0xff exactly: the low eight bits set and no higher bit.
        assertEquals(0xff, ps.getFullState().getPowerState()[1]);
    }

    @Test
    public void powerScreenShowsMonitorTableAndPowerState() throws Exception {
        Monitor monitor = (Monitor) component("power", "monitor");
        MainPower power = (MainPower) component("power", "pwr");
        // Short periods make the table fill quickly. finally puts both back to 10000, since other
        // tests share this agent.
        monitor.setPublishPeriod(300);
        power.powerOn();
        try {
            PowerControlGui gui = new PowerControlGui("power");
            gui.initGui();
            // The update period is set after the screen is built, so an update at the new period
            // arrives while the screen listens.
            power.setUpdatePeriod(300);
            JComponent screen = gui.getGuiLayout();
            // Both rows must appear: an out row showing ON and a pwr/ps0/volts row showing 12.0.
            waitFor(() -> onEdt(() -> tableHas(screen, "out", "ON") && tableHas(screen, "pwr/ps0/volts", "12.0")));
        } finally {
            power.powerOff();
            power.setUpdatePeriod(10000);
            monitor.setPublishPeriod(10000);
        }
    }

    @Test
    public void powerScreenOverJms() throws Exception {
        // JMS is set before jms-power boots and its screen is built, and cleared in finally. That
        // agent joins the agents list, so stop shuts it down.
        System.setProperty(MessagingFactory.FACTORY_PROPERTY, JMSMessagingFactory.class.getName());
        try {
            boot("CRPower", "jms-power");
            MainPower power = (MainPower) component("jms-power", "pwr");
            PowerControlGui gui = new PowerControlGui("jms-power");
            gui.initGui();
            power.setUpdatePeriod(400);
            JComponent screen = gui.getGuiLayout();
            TextFieldX period = find(screen, TextFieldX.class).get(0);
            // The field shows the 400 ms update period in seconds, 0.4, once the screen has the
            // agent's state.
            waitFor(() -> "0.4".equals(onEdt(period::getText)));
            JButton on = onEdt(() -> find(screen, JButton.class).stream().filter(b -> b.getText().equals("Power On")).findFirst().get());
            clickAndConfirm(on::doClick);
            // After the confirmed click, the state of the first power entry must become 1.
            waitFor(() -> onEdt(() -> power.getPowerState().get(0).getState() == 1));
        } finally {
            System.clearProperty(MessagingFactory.FACTORY_PROPERTY);
        }
    }

    @Test
    public void studioShowsTheCrAndVstPowerPages() throws Exception {
        // Starts the FreeHEP Studio application with the two power plugins. Their pages must be
        // the last two page titles, in this order.
        Studio.getApplication().start(List.of(new CRPowerPlugin(), new VSTPowerPlugin()));
        List<String> titles = Studio.getApplication().getPageManager().getPageTitles();
        assertEquals(List.of("CR Power", "VST Power"), titles.subList(titles.size() - 2, titles.size()));
        ((MainPower) component("ccs-vstpower", "pwr")).setUpdatePeriod(400);
        // A field showing 0.4 must appear, which is the 400 ms VST update period in seconds.
        waitFor(() -> shown(TextFieldX.class, f -> f.getText().equals("0.4")) != null);
    }

    /** Whether a table of the component has a row with a cell of each text (numbers compared as numbers). */
    private static boolean tableHas(Container c, String name, String value) {
        for (JTable t : find(c, JTable.class)) {
            for (int r = 0; r < t.getRowCount(); r++) {
                // A row matches when any cell equals the name and any cell, possibly the same one,
                // equals the value. Tables are scanned in find order, and the first match returns
                // true.
                boolean n = false, v = false;
                for (int k = 0; k < t.getColumnCount(); k++) {
                    String s = String.valueOf(t.getValueAt(r, k)).trim();
                    n |= s.equals(name);
                    // A Double cell is also compared through String.valueOf. 12.0 gives 12.0, so
                    // the value 12.0 matches but 12 does not.
                    v |= s.equals(value) || (t.getValueAt(r, k) instanceof Double && String.valueOf(t.getValueAt(r, k)).equals(value));
                }
                if (n && v) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Does the action on the Swing thread, then presses OK in the dialog it opens. */
    private static void clickAndConfirm(Runnable action) throws Exception {
        // invokeLater is used because the action opens a dialog. The test thread then polls for
        // that dialog.
        SwingUtilities.invokeLater(action);
        waitFor(() -> onEdt(() -> dialog() != null));
        // Throws NoSuchElementException if the showing dialog has no OK button.
        SwingUtilities.invokeAndWait(() -> find(dialog(), JButton.class).stream().filter(b -> b.getText().equals("OK")).findFirst().get().doClick());
    }

    private static JDialog dialog() {
        // Returns the first showing JDialog in Window.getWindows order, or null. With several
        // dialogs showing, that order decides which one is returned.
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                return (JDialog) w;
            }
        }
        return null;
    }

    private JComponent page(String path) throws Exception {
        // Waits until the console has the page, then reads it on the Swing thread.
        waitFor(() -> onEdt(() -> console.getPage(path) != null));
        return onEdt(() -> console.getPage(path));
    }
}
