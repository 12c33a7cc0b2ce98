package org.galvirio.ccs.subsystem.ats.ui.jas;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.subsystem.ats.data.AtsState;
import org.galvirio.ccs.subsystem.ats.ui.AtsMonitorPanel;
import org.junit.jupiter.api.Test;

/** The ATS page of the graphical console (under Xvfb), on the ATS stand-in. */
public class AtsControlPluginTest extends CcsTestCaseTemplate {

    @Test
    public void setChangesThePublishedTick() throws Exception {
        Console console = Console.start();
        Subsystem ats = BootUtils.getSubsystemFromFile("SimAts");
        ats.startAgent();
        try {
            AtomicReference<Integer> published = new AtomicReference<>();
            console.getMessagingAccess().addStatusMessageListener(m -> {
                if (m instanceof StatusSubsystemData && ((StatusSubsystemData) m).getDataKey().equals(AtsState.KEY)) {
                    published.set(((AtsState) ((KeyValueData) ((StatusSubsystemData) m).getObject()).getValue()).getTickMillis());
                }
            });
            waitFor(() -> onEdt(() -> console.getPage("CCS Subsystems/ats") != null));
            AtsMonitorPanel panel = onEdt(() -> find(console.getPage("CCS Subsystems/ats"), AtsMonitorPanel.class));
            JLabel tick = (JLabel) panel.getComponent(1);
            waitFor(() -> "1000".equals(onEdt(tick::getText)));
            SwingUtilities.invokeAndWait(() -> {
                find(panel, JTextField.class).setText("500");
                find(panel, JButton.class).doClick();
            });
            waitFor(() -> "500".equals(onEdt(tick::getText)) && Integer.valueOf(500).equals(published.get()));
        } finally {
            ats.shutdownAgent();
            console.shutdown();
        }
    }

    private static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component k : ((Container) c).getComponents()) {
                T t = find(k, type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    private static <T> T onEdt(Callable<T> c) {
        AtomicReference<T> out = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    out.set(c.call());
                } catch (Exception x) {
                    throw new IllegalStateException(x);
                }
            });
        } catch (Exception x) {
            throw new IllegalStateException(x);
        }
        return out.get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }
}
