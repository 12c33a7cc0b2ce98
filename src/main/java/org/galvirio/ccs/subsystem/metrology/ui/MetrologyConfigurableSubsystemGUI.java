package org.galvirio.ccs.subsystem.metrology.ui;

import java.awt.BorderLayout;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.messaging.AgentPresenceListener;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.galvirio.ccs.subsystem.demo.gui.DemoConfigurableSubsystemParameterGenericGUI;
import org.galvirio.ccs.subsystem.metrology.data.MetrologyAgentProperties;

/**
 * The configuration page of the metrology agent (the first agent on the bus with the property
 * {@code metrologyType}): its parameters by component, shown once the agent is there. Enter in a
 * field sends {@code change}, "Submit All" and "Commit All" send {@code submitChanges} and
 * {@code commitBulkChange}; the page follows the configuration the agent publishes.
 */
public class MetrologyConfigurableSubsystemGUI implements AgentPresenceListener {

    private static final Logger LOG = Logger.getLogger(MetrologyConfigurableSubsystemGUI.class.getName());
    private final AgentMessagingLayer agentMessagingLayer;
    private final JPanel panel = new JPanel(new BorderLayout());
    private String agentName;

    public MetrologyConfigurableSubsystemGUI(AgentMessagingLayer agentMessagingLayer) {
        this.agentMessagingLayer = agentMessagingLayer;
        agentMessagingLayer.getAgentPresenceManager().addAgentPresenceListener(this);
    }

    public JComponent getGuiLayout() {
        return panel;
    }

    @Override
    public synchronized void connected(AgentInfo... agents) {
        for (AgentInfo agent : agents) {
            if (agentName == null && agent.hasAgentProperty(MetrologyAgentProperties.METROLOGY_TYPE_AGENT_PROPERTY)) {
                agentName = agent.getName();
                CompletableFuture.runAsync(() -> show(agent.getName()));
            }
        }
    }

    private void show(String name) {
        DemoConfigurableSubsystemParameterGenericGUI gui = new DemoConfigurableSubsystemParameterGenericGUI(new ConcurrentMessagingUtils(agentMessagingLayer), name);
        try {
            gui.followConfiguration(agentMessagingLayer);
        } catch (Exception x) {
            LOG.warning("No configuration from " + name + ": " + x);
            synchronized (this) {
                if (name.equals(agentName)) {
                    agentName = null;
                }
            }
            return;
        }
        SwingUtilities.invokeLater(() -> {
            panel.add(gui, BorderLayout.CENTER);
            panel.revalidate();
            panel.repaint();
        });
    }
}
