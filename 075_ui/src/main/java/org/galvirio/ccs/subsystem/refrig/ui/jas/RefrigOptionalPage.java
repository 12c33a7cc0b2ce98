package org.galvirio.ccs.subsystem.refrig.ui.jas;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.gconsole.base.OptionalPage;
import org.galvirio.ccs.messaging.AgentPresenceListener;
import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;
import org.galvirio.ccs.subsystem.common.ui.jas.MonOptionalPage;

/**
 * The page of an agent with the given property: a {@link Control}'s panel above the agent's
 * channels. The control gets the data the agent publishes, is initialised when the agent comes
 * and disabled when it goes, and sends its commands to the agent.
 */
public class RefrigOptionalPage implements OptionalPage {

    private static class Shown {

        Control control;
        StatusMessageListener listener;
        AgentPresenceListener presence;
    }

    private final MonOptionalPage channels;
    private final Class<? extends Control> controlClass;
    private final Map<String, Shown> shown = new HashMap<>();

    public RefrigOptionalPage(String agentProperty, Class<? extends Control> controlClass) {
        this.channels = new MonOptionalPage(agentProperty, null, null, true);
        this.controlClass = controlClass;
    }

    @Override
    public boolean isAutoOpen() {
        return true;
    }

    @Override
    public String getPage(AgentInfo agent) {
        return channels.getPage(agent);
    }

    @Override
    public JComponent open(AgentInfo agent, JComponent existingComponent) {
        JComponent view = channels.open(agent, existingComponent);
        String name = agent.getName();
        Shown s = new Shown();
        try {
            s.control = controlClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException x) {
            throw new IllegalStateException("Cannot make control " + controlClass.getName(), x);
        }
        JComponent top = s.control.getControlPanel(new CommandSender(name));
        StatusMessageListener l = s.control.getListener();
        s.listener = msg -> SwingUtilities.invokeLater(() -> l.onStatusMessage(msg));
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
                    SwingUtilities.invokeLater(s.control::disableSystem);
                }
            }
        };
        shown.put(getPage(agent), s);
        // The panel lays its lines out once it has the agent's state: it gets half the page when
        // the page is first shown, and scrolls.
        JSplitPane page = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(top), view);
        page.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                page.setDividerLocation(0.5);
                page.removeComponentListener(this);
            }
        });
        return page;
    }

    @Override
    public void opened(String path) {
        channels.opened(path);
        Shown s = shown.get(path);
        if (s != null) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            Console.getConsole().getMessagingAccess().addStatusMessageListener(s.listener, msg -> msg instanceof StatusSubsystemData
                    && msg.getOriginAgentInfo() != null && name.equals(msg.getOriginAgentInfo().getName()));
            Console.getConsole().getMessagingAccess().getAgentPresenceManager().addAgentPresenceListener(s.presence);
        }
    }

    @Override
    public void closed(String path) {
        channels.closed(path);
        Shown s = shown.remove(path);
        if (s != null) {
            Console.getConsole().getMessagingAccess().removeStatusMessageListener(s.listener);
            Console.getConsole().getMessagingAccess().getAgentPresenceManager().removeAgentPresenceListener(s.presence);
        }
    }
}
