package org.galvirio.ccs.subsystem.common.ui.jas;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.gconsole.base.filter.AgentChannelsFilter;
import org.galvirio.ccs.gconsole.plugins.monitor.TabbedView;
import org.galvirio.ccs.gconsole.services.optpage.OptionalPage;
import org.galvirio.ccs.messaging.AgentPresenceListener;
import org.galvirio.ccs.messaging.StatusMessageListener;

/**
 * The page of an agent that has a given property: a monitor view of its channels and, when a
 * control class is given, its control panel above. The panel's listener gets the agent's
 * published data (only under the listed keys, when keys are given); the panel is initialised
 * when the page opens or the agent comes back, and disabled when the agent leaves.
 */
public class MonOptionalPage implements OptionalPage {

    private final String agentProperty;
    private final Class<? extends ControlPanel> controlClass;
    private final String pageName;
    private final boolean autoOpen;
    private final List<String> keys;
    private final Map<String, Shown> shown = new HashMap<>();

    /** What is shown under one page path. */
    private static final class Shown {

        ControlPanel control;
        TabbedView view;
        StatusMessageListener listener;
        AgentPresenceListener presence;
    }

    public MonOptionalPage(String agentProperty, Class<? extends ControlPanel> controlClass, String pageName, boolean autoOpen) {
        this(agentProperty, controlClass, pageName, autoOpen, null);
    }

    /**
     * @param agentProperty the property the agent must have
     * @param controlClass the control panel, or null for the monitor view alone
     * @param pageName the page's name below the agent's, or null for the agent's page itself
     * @param autoOpen whether the page opens when the agent appears
     * @param keys the data keys the panel gets, or null (or none) for all
     */
    public MonOptionalPage(String agentProperty, Class<? extends ControlPanel> controlClass, String pageName, boolean autoOpen, String[] keys) {
        this.agentProperty = agentProperty;
        this.controlClass = controlClass;
        this.pageName = pageName;
        this.autoOpen = autoOpen;
        this.keys = keys == null || keys.length == 0 ? null : Arrays.asList(keys);
    }

    @Override
    public boolean isAutoOpen() {
        return autoOpen;
    }

    @Override
    public String getPage(AgentInfo agent) {
        if (!agent.hasAgentProperty(agentProperty)) {
            return null;
        }
        return "CCS Subsystems/" + agent.getName() + (pageName == null ? "" : "/" + pageName);
    }

    @Override
    public JComponent open(AgentInfo agent, JComponent existingComponent) {
        Shown s = new Shown();
        String name = agent.getName();
        s.view = new TabbedView();
        s.view.setFilter(new AgentChannelsFilter() {
            @Override
            public List<String> getAgents() {
                return List.of(name);
            }

            @Override
            public String getDisplayPath(String originPath) {
                return originPath.substring(name.length() + 1);
            }
        });
        JComponent page = s.view.getPanel();
        s.control = newControlPanel();
        if (s.control != null) {
            s.control.setView(s.view);
            page = controlPage(s.control.getControlPanel(name), page);
            StatusMessageListener l = s.control.getListener();
            if (l != null) {
                s.listener = msg -> SwingUtilities.invokeLater(() -> l.onStatusMessage(msg));
                Console.getConsole().getMessagingAccess().addStatusMessageListener(s.listener, msg -> msg instanceof StatusSubsystemData
                        && msg.getOriginAgentInfo() != null && name.equals(msg.getOriginAgentInfo().getName())
                        && (keys == null || keys.contains(((StatusSubsystemData) msg).getDataKey())));
            }
            s.presence = new AgentPresenceListener() {
                @Override
                public void connected(AgentInfo... agents) {
                    if (Arrays.stream(agents).anyMatch(a -> a.getName().equals(name))) {
                        SwingUtilities.invokeLater(s.control::initControlPanel);
                    }
                }

                @Override
                public void disconnected(AgentInfo... agents) {
                    if (Arrays.stream(agents).anyMatch(a -> a.getName().equals(name))) {
                        SwingUtilities.invokeLater(s.control::disableControlPanel);
                    }
                }
            };
        }
        shown.put(getPage(agent), s);
        return page;
    }

    /** A new control panel for a page, or null for the monitor view alone: by default one of the control class. */
    protected ControlPanel newControlPanel() {
        if (controlClass == null) {
            return null;
        }
        try {
            return controlClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException x) {
            throw new IllegalStateException("Cannot make control panel " + controlClass.getName(), x);
        }
    }

    /** The page: the control panel above the monitor view, given the room it needs as it grows. */
    protected JComponent controlPage(JComponent controlPanel, JComponent view) {
        JPanel top = new JPanel(new BorderLayout()) {
            private int laidOutHeight;

            @Override
            public void doLayout() {
                super.doLayout();
                // A panel that grows once its agent answers gets the room it then needs; the
                // divider moved by the user stays where it is.
                int height = getPreferredSize().height;
                if (height > laidOutHeight && getParent() instanceof JSplitPane) {
                    if (laidOutHeight > 0) {
                        SwingUtilities.invokeLater(((JSplitPane) getParent())::resetToPreferredSizes);
                    }
                    laidOutHeight = height;
                }
            }
        };
        top.add(controlPanel, BorderLayout.CENTER);
        return new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, view);
    }

    @Override
    public void opened(String path) {
        Shown s = shown.get(path);
        if (s != null) {
            s.view.install();
            if (s.presence != null) {
                // Tells at once of the agents on the bus, so the panel is initialised now.
                Console.getConsole().getMessagingAccess().getAgentPresenceManager().addAgentPresenceListener(s.presence);
            }
        }
    }

    @Override
    public void closed(String path) {
        Shown s = shown.remove(path);
        if (s != null) {
            s.view.uninstall();
            if (s.listener != null) {
                Console.getConsole().getMessagingAccess().removeStatusMessageListener(s.listener);
            }
            if (s.presence != null) {
                Console.getConsole().getMessagingAccess().getAgentPresenceManager().removeAgentPresenceListener(s.presence);
            }
        }
    }
}
