package org.galvirio.ccs.subsystem.ats.ui.jas;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.gconsole.services.optpage.OptionalPage;
import org.galvirio.ccs.messaging.AgentPresenceListener;
import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;
import org.galvirio.ccs.subsystem.common.ui.jas.MonOptionalPage;

/**
 * The page of an agent with the given property: a {@link Control}'s panel above the agent's
 * channels. The control sends its commands to the agent, gets the data the agent publishes, and
 * is disabled when the agent leaves.
 */
public class StdOptionalPage implements OptionalPage {

    private static class Shown {

        Control control;
        StatusMessageListener listener;
        AgentPresenceListener presence;
    }

    private final MonOptionalPage channels;
    private final Class<? extends Control> controlClass;
    private final Map<String, Shown> shown = new HashMap<>();

    public StdOptionalPage(String agentProperty, Class<? extends Control> controlClass) {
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
        s.control.setSubsystems(name);
        StatusMessageListener l = s.control.getListener();
        s.listener = msg -> SwingUtilities.invokeLater(() -> l.onStatusMessage(msg));
        s.presence = new AgentPresenceListener() {
            @Override
            public void disconnected(AgentInfo... agents) {
                if (Arrays.stream(agents).anyMatch(a -> a.getName().equals(name))) {
                    SwingUtilities.invokeLater(s.control::disableSystem);
                }
            }
        };
        shown.put(getPage(agent), s);
        return new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, view);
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
