/*
 * Shows the demo-monitoring agent's numeric channels as a monitor table and sends the user's limit
 * edits back to the agent. open builds the assembly and a command sender, resets the layout,
 * registers this page with the console's status aggregator and then calls onChannels once so the
 * table appears straight away. Each onChannels call rebuilds the sorted list of channel names and
 * their limits. It lays the table out again only when that list differs from the last layout, and
 * otherwise sends just values, in-limit states and limits that changed. open and onChannels share
 * monitor and rows under this object's lock.
 */
package org.galvirio.ccs.subsystem.demo.gui;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import javax.swing.JComponent;

import org.galvirio.ccs.bus.MetadataStatus;
import org.galvirio.ccs.bus.TrendingStatus;
import org.galvirio.ccs.bus.ValueNotification;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.gconsole.services.aggregator.AgentChannel;
import org.galvirio.ccs.gconsole.services.aggregator.AgentStatusAggregator;
import org.galvirio.ccs.gconsole.services.optpage.OptionalPage;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.galvirio.ccs.subsystem.monitor.data.MonitorChan;
import org.galvirio.ccs.subsystem.monitor.data.MonitorFullState;
import org.galvirio.ccs.subsystem.monitor.data.MonitorState;
import org.galvirio.ccs.subsystem.monitor.ui.CommandSender;
import org.galvirio.ccs.subsystem.monitor.ui.MonitorAssembly;

/**
 * The older monitor screen of the demo-monitoring agent ({@link DemoSubsystemWithMonitoringAssembly}):
 * a row for each number the agent publishes, with its description and units, its value (within
 * its limits or not) and its alarm limits (the channel's {@code limitLo} and {@code limitHi}), all
 * taken from the console's channels of the agent. A limit edited is sent to the agent as
 * {@code change <channel> <limitLo|limitHi> <value>}.
 */
public class DemoMonitoringPage implements OptionalPage, AgentStatusAggregator.Listener {

    static final String AGENT = "demo-monitoring";
    private MonitorAssembly monitor;
    private String agent;
    /**
     * Sorted local paths of the rows the table was last laid out with.
     */
    private List<String> rows = new ArrayList<>();
    /**
     * Last limit given to the monitor, keyed "<channel>/alarmLow" or "<channel>/alarmHigh".
     */
    private final Map<String, Double> limits = new HashMap<>();

    @Override
    public boolean isAutoOpen() {
        return false;
    }

    @Override
    public String getPage(AgentInfo info) {
        return AGENT.equals(info.getName()) ? "CCS Subsystems/" + AGENT + "/Monitor table" : null;
    }

    @Override
    public JComponent open(AgentInfo info, JComponent existingComponent) {
        agent = info.getName();
        ConcurrentMessagingUtils bus = new ConcurrentMessagingUtils(Console.getConsole().getMessagingAccess());
        // The destination goes first, then each argument as text, so a command with two arguments
        // is sent with three.
        CommandSender sender = (destination, command) -> {
            // As texts, which the agent converts to its command's argument types.
            Object[] args = command.getArguments();
            Object[] all = new Object[args.length + 1];
            all[0] = destination;
            for (int i = 0; i < args.length; i++) {
                all[i + 1] = String.valueOf(args[i]);
            }
            // The synchronous send runs on a pool thread, so the caller does not wait for the
            // agent's reply; a refusal only shows in the console's status line.
            CompletableFuture.runAsync(() -> {
                try {
                    bus.sendSynchronousCommand(new CommandRequest(agent, command.getCommand(), all));
                } catch (Exception x) {
                    Console.getConsole().setStatus(command.getCommand() + " " + destination + " refused: " + x.getMessage());
                }
            });
        };
        DemoSubsystemWithMonitoringAssembly page;
        try {
            page = new DemoSubsystemWithMonitoringAssembly(agent, sender);
        } catch (Exception x) {
            throw new IllegalStateException(x);
        }
        // Same lock as onChannels. An empty rows list makes the next call lay the table out
        // whenever the agent has at least one numeric channel.
        synchronized (this) {
            monitor = page.getMonitor();
            monitor.setSubsystems(agent);
            rows = new ArrayList<>();
        }
        Console.getConsole().getStatusAggregator().addListener(this);
        // Empty lists pass the other-agent check, so this call lays the table out at once.
        onChannels(List.of(), List.of());
        return page;
    }

    @Override
    public void closed(String path) {
        Console.getConsole().getStatusAggregator().removeListener(this);
    }

    /** Lays the table out again when the agent's numbers change, else gives it values, states and changed limits. */
    @Override
    public synchronized void onChannels(List<AgentChannel> added, List<AgentChannel> changed) {
        // Another agent's channels leave the table as it is (open gives none, to lay it out).
        if (!(added.isEmpty() && changed.isEmpty()) && Stream.concat(added.stream(), changed.stream()).noneMatch(c -> c.getAgentName().equals(agent))) {
            return;
        }
        // The whole channel set is read again on every call, not just the channels passed in.
        AgentStatusAggregator channels = Console.getConsole().getStatusAggregator();
        List<String> names = new ArrayList<>();
        for (AgentChannel c : channels.getChannels()) {
            String local = c.getLocalPath();
            if (c.getAgentName().equals(agent) && c.get() instanceof Number && !local.startsWith("states/") && !local.startsWith("configuration/")) {
                names.add(local);
            }
        }
        // Sorting fixes the row order, so equal sets of names compare equal to rows.
        names.sort(null);
        MonitorFullState full = new MonitorFullState();
        List<ValueNotification> values = new ArrayList<>();
        BitSet good = new BitSet();
        for (int i = 0; i < names.size(); i++) {
            AgentChannel c = channels.getChannel(agent + "/" + names.get(i));
            double v = ((Number) c.get()).doubleValue();
            double lo = limit(channels, c, "limitLo", AgentChannel.Key.LOW_ALARM, Double.NEGATIVE_INFINITY);
            double hi = limit(channels, c, "limitHi", AgentChannel.Key.HIGH_ALARM, Double.POSITIVE_INFINITY);
            // For example, a value of 12 with limits of minus infinity and 10 leaves bit i clear,
            // marking the value as out of limits.
            good.set(i, v >= lo && v <= hi);
            values.add(new ValueNotification(names.get(i), v));
            full.addChannel(new MonitorChan(names.get(i), Objects.toString(c.get(AgentChannel.Key.DESCRIPTION), ""), Objects.toString(c.get(AgentChannel.Key.UNITS), ""), lo, hi, v));
            // Limits are reported one by one only when the layout is unchanged; a new layout
            // carries them in the table model.
            if (names.equals(rows)) {
                report(names.get(i), "alarmLow", lo);
                report(names.get(i), "alarmHigh", hi);
            }
        }
        // Every row is marked online, and the other two sets stay empty.
        BitSet online = new BitSet();
        online.set(0, names.size());
        MonitorState state = new MonitorState(good, online, new BitSet(), new BitSet());
        if (!names.equals(rows)) {
            rows = names;
            full.setMonitorState(state);
            monitor.updateTableModel(agent, full);
            // The limits map is seeded with the new layout's limits, so report later sends only
            // real changes.
            full.getChannels().forEach(c -> {
                limits.put(c.getName() + "/alarmLow", c.getLowLimit());
                limits.put(c.getName() + "/alarmHigh", c.getHighLimit());
            });
        }
        // Values and states are sent on every call, whether or not the table was laid out again.
        monitor.handleData(agent, "trending", new TrendingStatus(values));
        monitor.handleData(agent, "state", state);
    }

    /** The channel's limit: its configuration parameter, else its data dictionary's, else none. */
    private static double limit(AgentStatusAggregator channels, AgentChannel c, String parameter, AgentChannel.Key key, double none) {
        // For example, a channel "temp/a" of this agent looks up
        // "demo-monitoring/configuration/temp/a/limitLo".
        AgentChannel p = channels.getChannel(c.getAgentName() + "/configuration/" + c.getLocalPath() + "/" + parameter);
        Object v = p != null ? p.get() : c.get(key);
        try {
            // A missing value or text that does not parse as a number gives the none value, so an
            // unparsable low limit acts as minus infinity.
            return v == null ? none : Double.parseDouble(v.toString());
        } catch (NumberFormatException x) {
            return none;
        }
    }

    private void report(String channel, String name, double limit) {
        Double old = limits.put(channel + "/" + name, limit);
        // old is unboxed here, so the two doubles are compared by value rather than as objects.
        if (old == null || old != limit) {
            monitor.handleData(agent, name, new MetadataStatus(channel, name, String.valueOf(limit)));
        }
    }
}
