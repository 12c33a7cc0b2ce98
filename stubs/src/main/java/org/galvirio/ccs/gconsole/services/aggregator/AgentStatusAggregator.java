// Stand-in for the graphical console host (not available here): turns the status bus into agent channels.
package org.galvirio.ccs.gconsole.services.aggregator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.ConfigurationParameterInfo;
import org.galvirio.ccs.bus.data.DataProviderInfo;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.data.KeyValueDataList;
import org.galvirio.ccs.bus.messages.StatusConfigurationInfo;
import org.galvirio.ccs.bus.messages.StatusDataProviderDictionary;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.bus.states.StateBundle;
import org.galvirio.ccs.messaging.StatusMessageListener;

/**
 * Keeps one {@link AgentChannel} per value seen on the status bus:
 * <ul>
 * <li>{@code agent/<key>} for each plain value (number, text, boolean, enum) of the data an
 * agent publishes, a list being taken entry by entry;</li>
 * <li>{@code agent/states/<State>} for the states each status message carries, and
 * {@code agent/states/<component>/<State>} for those of its components;</li>
 * <li>{@code agent/configuration/<component>/<parameter>} for the configuration it publishes.</li>
 * </ul>
 * The data dictionary an agent publishes gives the units, description, format and limits of
 * its channels.
 * Listeners are told of new channels and of changed values, message by message.
 */
public class AgentStatusAggregator implements StatusMessageListener {

    /** Told of the channels a status message added or changed; called on the bus thread. */
    public interface Listener {

        void onChannels(List<AgentChannel> added, List<AgentChannel> changed);
    }

    private static final Map<DataProviderInfo.Attribute, AgentChannel.Key> ATTRIBUTES = Map.of(
            DataProviderInfo.Attribute.UNITS, AgentChannel.Key.UNITS,
            DataProviderInfo.Attribute.DESCRIPTION, AgentChannel.Key.DESCRIPTION,
            DataProviderInfo.Attribute.FORMAT, AgentChannel.Key.FORMAT,
            DataProviderInfo.Attribute.ALARM_LOW, AgentChannel.Key.LOW_ALARM,
            DataProviderInfo.Attribute.ALARM_HIGH, AgentChannel.Key.HIGH_ALARM,
            DataProviderInfo.Attribute.WARN_LOW, AgentChannel.Key.LOW_WARN,
            DataProviderInfo.Attribute.WARN_HIGH, AgentChannel.Key.HIGH_WARN);
    private final Map<String, AgentChannel> channels = new ConcurrentHashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Listener l) {
        listeners.add(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    /** The channels known now. */
    public Collection<AgentChannel> getChannels() {
        return new ArrayList<>(channels.values());
    }

    public AgentChannel getChannel(String path) {
        return channels.get(path);
    }

    @Override
    public void onStatusMessage(StatusMessage msg) {
        AgentInfo agent = msg.getOriginAgentInfo();
        if (agent == null) {
            return;
        }
        List<AgentChannel> added = new ArrayList<>();
        List<AgentChannel> changed = new ArrayList<>();
        long time = msg.getCCSTimeStamp() == null ? System.currentTimeMillis() : msg.getCCSTimeStamp().getUTCInstant().toEpochMilli();
        StateBundle states = msg.getState();
        if (states != null) {
            for (Enum<?> s : states.getStates()) {
                put(agent, "states/" + s.getDeclaringClass().getSimpleName(), s.name(), time, added, changed);
            }
            states.getComponentStates().forEach((path, bundle) -> {
                for (Enum<?> s : bundle.getStates()) {
                    put(agent, "states/" + path + "/" + s.getDeclaringClass().getSimpleName(), s.name(), time, added, changed);
                }
            });
        }
        if (msg instanceof StatusSubsystemData) {
            KeyValueData data = ((StatusSubsystemData) msg).getObject();
            if (data instanceof KeyValueDataList) {
                for (KeyValueData d : (KeyValueDataList) data) {
                    putData(agent, d, added, changed);
                }
            } else if (data != null) {
                putData(agent, data, added, changed);
            }
        } else if (msg instanceof StatusDataProviderDictionary) {
            for (DataProviderInfo info : ((StatusDataProviderDictionary) msg).getDataProviderDictionary().getDataProviderInfos()) {
                for (Map.Entry<DataProviderInfo.Attribute, String> a : info.getAttributes().entrySet()) {
                    AgentChannel.Key key = ATTRIBUTES.get(a.getKey());
                    if (key != null) {
                        int n = added.size();
                        AgentChannel ch = channel(agent, info.getPath(), added);
                        if (ch.set(key, a.getValue()) && added.size() == n && !changed.contains(ch)) {
                            changed.add(ch);
                        }
                    }
                }
            }
        } else if (msg instanceof StatusConfigurationInfo) {
            for (ConfigurationParameterInfo p : ((StatusConfigurationInfo) msg).getConfigurationInfo().getAllParameterInfo()) {
                put(agent, "configuration/" + p.getPathName(), p.getCurrentValue(), time, added, changed);
            }
        }
        if (!added.isEmpty() || !changed.isEmpty()) {
            for (Listener l : listeners) {
                l.onChannels(added, changed);
            }
        }
    }

    private void putData(AgentInfo agent, KeyValueData d, List<AgentChannel> added, List<AgentChannel> changed) {
        Object v = d.getValue();
        if (v instanceof Number || v instanceof String || v instanceof Boolean || v instanceof Enum) {
            long t = d.getCCSTimeStamp() == null ? System.currentTimeMillis() : d.getCCSTimeStamp().getUTCInstant().toEpochMilli();
            put(agent, d.getKey(), v instanceof Enum ? ((Enum<?>) v).name() : v, t, added, changed);
        }
    }

    /** Sets an attribute of a channel, made if new. */
    public AgentChannel setAttribute(AgentInfo agent, String localPath, AgentChannel.Key key, Object value) {
        List<AgentChannel> added = new ArrayList<>(1);
        List<AgentChannel> changed = new ArrayList<>(1);
        AgentChannel ch = channel(agent, localPath, added);
        if (ch.set(key, value) && added.isEmpty()) {
            changed.add(ch);
        }
        if (!added.isEmpty() || !changed.isEmpty()) {
            for (Listener l : listeners) {
                l.onChannels(added, changed);
            }
        }
        return ch;
    }

    private AgentChannel channel(AgentInfo agent, String localPath, List<AgentChannel> added) {
        String path = agent.getName() + "/" + localPath;
        return channels.computeIfAbsent(path, p -> {
            AgentChannel c = new AgentChannel(agent, localPath);
            added.add(c);
            return c;
        });
    }

    private void put(AgentInfo agent, String localPath, Object value, long time, List<AgentChannel> added, List<AgentChannel> changed) {
        int n = added.size();
        AgentChannel ch = channel(agent, localPath, added);
        ch.setTime(time);
        if (ch.set(AgentChannel.Key.VALUE, value) && added.size() == n) {
            changed.add(ch);
        }
    }
}
