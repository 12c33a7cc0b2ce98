package org.galvirio.ccs.subsystem.teststand.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.messaging.AgentPresenceListener;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.galvirio.ccs.subsystem.demo.gui.DemoConfigurableSubsystemParameterGenericGUI;

/**
 * The configuration page of the test-stand agent ({@value TSGUI#AGENT}): its parameters by
 * component, shown once the agent is there. Enter in a field sends {@code change}, "Commit All"
 * {@code commitBulkChange}; the page follows the configuration the agent publishes.
 */
public class TSConfigurableSubsystemGUI implements AgentPresenceListener {

    private static final Logger LOG = Logger.getLogger(TSConfigurableSubsystemGUI.class.getName());
    private final AgentMessagingLayer messaging;
    private final JPanel panel = new JPanel(new BorderLayout());
    private boolean shown;

    public TSConfigurableSubsystemGUI(AgentMessagingLayer messaging) {
        this.messaging = messaging;
    }

    public Component getGuiLayout() {
        return panel;
    }

    /** Waits for the test-stand agent, then shows its configuration. */
    public void initGui() {
        messaging.getAgentPresenceManager().addAgentPresenceListener(this);
    }

    @Override
    public synchronized void connected(AgentInfo... agents) {
        for (AgentInfo agent : agents) {
            if (!shown && agent.getName().equals(TSGUI.AGENT)) {
                shown = true;
                CompletableFuture.runAsync(this::show);
            }
        }
    }

    private void show() {
        DemoConfigurableSubsystemParameterGenericGUI gui = new DemoConfigurableSubsystemParameterGenericGUI(new ConcurrentMessagingUtils(messaging), TSGUI.AGENT);
        try {
            gui.followConfiguration(messaging);
        } catch (Exception x) {
            LOG.warning("No configuration from " + TSGUI.AGENT + ": " + x);
            synchronized (this) {
                shown = false;
            }
            return;
        }
        SwingUtilities.invokeLater(() -> {
            panel.add(gui, BorderLayout.CENTER);
            panel.revalidate();
        });
    }
}
