/*
 * Starts a console agent and the SimTestStand subsystem, launches the Studio application with
 * three plugins, and drives their Swing pages by locating widgets by their text across every
 * window. label finds a JLabel with an exact text, next takes the component after it in the same
 * container, and field finds the text field beside a configuration label. await repeats such a
 * lookup on the event thread until it returns non-null or 15 s pass. The test sets 5 V from the
 * voltage page, waits for the current and the published volts to follow, and then changes
 * tickMillis from the configuration page.
 */
package org.galvirio.ccs.subsystem.teststand.ui.jas;

import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.find;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.freehep.application.studio.Plugin;
import org.freehep.application.studio.Studio;
import org.galvirio.ccs.Agent;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.junit.jupiter.api.Test;

/** The test-stand pages of the FreeHEP Studio (under Xvfb), on the test-stand stand-in. */
public class TestStandPagesTest extends CcsTestCaseTemplate {

    @Test
    public void pagesShowTheStateSetTheKeithleyAndTheConfiguration() throws Exception {
        Agent studio = new Agent("studio", AgentInfo.AgentType.CONSOLE);
        studio.startAgent();
        Subsystem ts = BootUtils.getSubsystemFromFile("SimTestStand");
        ts.startAgent();
        try {
            Studio.getApplication().start(List.<Plugin>of(new TSJasPlugin(), new TSConfigurablePlugin(), new KeithleyJasPlugin()));
            // A value is taken to be the component directly after its caption label, so these
            // lookups depend on that ordering within the container.
            JLabel volts = await(() -> (JLabel) next(label("volts")), "no volts on the teststand page");
            JLabel tick = await(() -> (JLabel) next(label("tickMillis")), "no tickMillis on the teststand page");

            // The Keithley page: "Set" 5 V, the current read follows, and the published volts too
            JButton setVoltage = await(() -> (JButton) next(next(label("Voltage (V)"))), "no Keithley page");
            JLabel current = (JLabel) next(label("Current (A)"));
            // Setting the text and clicking happen in one event-thread task, so the click sends
            // the 5 that was just typed.
            SwingUtilities.invokeAndWait(() -> {
                ((JTextField) next(label("Voltage (V)"))).setText("5");
                setVoltage.doClick();
            });
            // The lambda returns the label once its text matches and null before that, which keeps
            // await polling; the failure message is built once, with the text as it was when await
            // was called.
            await(() -> current.getText().equals("5.0E-9") ? current : null, "current read: " + current.getText());
            await(() -> volts.getText().equals("5.0") ? volts : null, "volts shown: " + volts.getText());

            // The configuration page: Enter in the tick period's field changes it
            JTextField period = await(() -> field("tickMillis"), "no tickMillis on the configuration page");
            SwingUtilities.invokeAndWait(() -> {
                period.setText("500");
                // postActionEvent acts as Enter in the field.
                period.postActionEvent();
            });
            // The tickMillis label found earlier on the teststand page must show 500 after the
            // change.
            await(() -> tick.getText().equals("500") ? tick : null, "tick period shown: " + tick.getText());
        } finally {
            ts.shutdownAgent();
            studio.shutdownAgent();
        }
    }

    private static <T> T await(Supplier<T> found, String failure) throws Exception {
        // The 15 s deadline counts from the call, and each unsuccessful try is followed by a 50 ms
        // sleep.
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            AtomicReference<T> result = new AtomicReference<>();
            // The supplier runs on the event thread because it reads Swing components; the
            // AtomicReference carries its result back to the test thread.
            SwingUtilities.invokeAndWait(() -> result.set(found.get()));
            if (result.get() != null) {
                return result.get();
            }
            // A result found on any try is returned before this check, so the assert fails only
            // after a try that found nothing once the deadline has passed.
            assertTrue(System.currentTimeMillis() < end, failure);
            Thread.sleep(50);
        }
    }

    private static JLabel label(String text) {
        // Gives null when no label has that text, and next passes that null through.
        return all(JLabel.class).stream().filter(l -> text.equals(l.getText())).findFirst().orElse(null);
    }

    /** The text field of a configuration parameter: beside the label ending with its name. */
    private static JTextField field(String parameter) {
        JLabel l = all(JLabel.class).stream().filter(k -> k.getText() != null && k.getText().endsWith("/" + parameter)).findFirst().orElse(null);
        // If the matching label's container holds no text field, get(0) throws
        // IndexOutOfBoundsException.
        return l == null ? null : find(l.getParent(), JTextField.class).get(0);
    }

    /** The component after this one in its container. */
    private static Component next(Component c) {
        if (c == null) {
            return null;
        }
        // c must sit in a container; a component with no parent would throw here.
        Component[] all = c.getParent().getComponents();
        // The loop stops one short of the end, so the last component of a container has no next
        // and gives null.
        for (int i = 0; i < all.length - 1; i++) {
            if (all[i] == c) {
                return all[i + 1];
            }
        }
        return null;
    }

    private static <T> List<T> all(Class<T> type) {
        List<T> out = new ArrayList<>();
        // Searching every window the application has created lets a caption be found in any of
        // them, whether the Studio frame or a dialog.
        for (Window w : Window.getWindows()) {
            out.addAll(find(w, type));
        }
        return out;
    }
}
