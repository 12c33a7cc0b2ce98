/*
 * Keeps the latest status data each agent publishes and reports how large that data is when
 * Java-serialized. preStart registers this subsystem as a status listener, and onStatusMessage
 * then files each incoming message under its origin agent name in six concurrent maps, overwriting
 * that agent's earlier entry. printDataSummary, a query command, reads the same maps and measures
 * each whole map and each per-agent value through sizeOf. The maps are written by the listener
 * callback and read by the command, so they are ConcurrentHashMap instances.
 */
package org.galvirio.ccs.subsystem.demo.main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.ConfigurationInfo;
import org.galvirio.ccs.bus.data.ConfigurationParameterInfo;
import org.galvirio.ccs.bus.data.DataProviderDictionary;
import org.galvirio.ccs.bus.data.RaisedAlertSummary;
import org.galvirio.ccs.bus.messages.StatusCommandDictionary;
import org.galvirio.ccs.bus.messages.StatusConfigurationInfo;
import org.galvirio.ccs.bus.messages.StatusDataProviderDictionary;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.bus.messages.StatusRaisedAlertSummary;
import org.galvirio.ccs.bus.states.StateBundle;
import org.galvirio.ccs.command.Dictionary;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.messaging.StatusMessageListener;

/**
 * A Subsystem that stores the status data published by other agents
 * and reports its serialized size.
 *
 */
public class SubsystemMemoryTest extends Subsystem implements HasLifecycle, StatusMessageListener {

    /**
     * Each map below is keyed by origin agent name and holds only the most recent value received
     * from that agent.
     */
    private final Map<String, DataProviderDictionary> dataDictionary = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Dictionary>> commandDictionary = new ConcurrentHashMap<>();
    private final Map<String, StateBundle> stateBundle = new ConcurrentHashMap<>();
    private final Map<String, ConfigurationInfo> configurationInfo = new ConcurrentHashMap<>();
    /**
     * Derived from configurationInfo: each parameter's path name mapped to its configured value.
     */
    private final Map<String, Map<String, String>> configurationData = new ConcurrentHashMap<>();
    private final Map<String, RaisedAlertSummary> alertSummary = new ConcurrentHashMap<>();

    /**
     * Only constructor
     */
    public SubsystemMemoryTest() {
        // Pass the name of this subsystem and its type to the super class
        super("mem-test", AgentInfo.AgentType.SERVICE);
    }

    /**
     * Subscribe for status messages
     */
    @Override
    public void preStart() {
        // Registers this object with the messaging layer so that status messages are passed to
        // onStatusMessage.
        getMessagingAccess().addStatusMessageListener(this);
    }

    @Override
    public void onStatusMessage(StatusMessage msg) {
        String agentName = msg.getOriginAgentInfo().getName();
        // Every message updates the state bundle whatever its subtype; at most one branch below
        // then also runs, and any other subtype only refreshes the state.
        stateBundle.put(agentName, msg.getState());
        if (msg instanceof StatusDataProviderDictionary) {
            dataDictionary.put(agentName, ((StatusDataProviderDictionary) msg).getDataProviderDictionary());
        } else if (msg instanceof StatusCommandDictionary) {
            commandDictionary.put(agentName, ((StatusCommandDictionary) msg).getDictionary());
        } else if (msg instanceof StatusConfigurationInfo) {
            ConfigurationInfo ci = ((StatusConfigurationInfo) msg).getConfigurationInfo();
            configurationInfo.put(agentName, ci);
            // A new map is built for each message, so an agent's earlier configuration values are
            // replaced rather than merged; a repeated path name keeps its last value.
            Map<String, String> configData = new HashMap<>();
            for (ConfigurationParameterInfo parInfo : ci.getAllParameterInfo()) {
                configData.put(parInfo.getPathName(), parInfo.getConfiguredValue());
            }
            configurationData.put(agentName, configData);
        } else if (msg instanceof StatusRaisedAlertSummary) {
            alertSummary.put(agentName, ((StatusRaisedAlertSummary) msg).getRaisedAlertSummary());
        }
    }

    /**
     * Reports the serialized sizes of the stored data, in total and per agent
     */
    @Command(type = Command.CommandType.QUERY)
    public String printDataSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append("Current sizes of stored data in Kb\n");
        // The cast is needed because the field type Map is not Serializable, though
        // ConcurrentHashMap is. A map's total is not the sum of its entries, because each sizeOf
        // call adds its own stream header and the map's own structure.
        sb.append("Data Dictionary: ").append(sizeOf((Serializable) dataDictionary)).append("\n");
        dataDictionary.entrySet().forEach((e) -> sb.append("\t").append(e.getKey()).append(": ").append(sizeOf(e.getValue())).append("\n"));
        sb.append("Command Dictionary: ").append(sizeOf((Serializable) commandDictionary)).append("\n");
        commandDictionary.entrySet().forEach((e) -> sb.append("\t").append(e.getKey()).append(": ").append(sizeOf((Serializable) e.getValue())).append("\n"));
        sb.append("StateBundle: ").append(sizeOf((Serializable) stateBundle)).append("\n");
        stateBundle.entrySet().forEach((e) -> sb.append("\t").append(e.getKey()).append(": ").append(sizeOf(e.getValue())).append("\n"));
        sb.append("ConfigurationInfo: ").append(sizeOf((Serializable) configurationInfo)).append("\n");
        configurationInfo.entrySet().forEach((e) -> sb.append("\t").append(e.getKey()).append(": ").append(sizeOf(e.getValue())).append("\n"));
        sb.append("Configuration Data: ").append(sizeOf((Serializable) configurationData)).append("\n");
        configurationData.entrySet().forEach((e) -> sb.append("\t").append(e.getKey()).append(": ").append(sizeOf((Serializable) e.getValue())).append("\n"));
        sb.append("Alert Summary: ").append(sizeOf((Serializable) alertSummary)).append("\n");
        alertSummary.entrySet().forEach((e) -> sb.append("\t").append(e.getKey()).append(": ").append(sizeOf(e.getValue())).append("\n"));
        return sb.toString();
    }
    
    /**
     * Serializes the object into an in-memory buffer and returns the byte count in kilobytes. Any
     * IOException, such as one thrown for a non-serializable nested object, yields 0, so a 0 in
     * the report can mean failure rather than empty data.
     */
    public static double sizeOf(Serializable object) {
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        // The stream is flushed and closed before the buffer is read, so every buffered byte is
        // counted.
        try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteOutputStream)) {
            objectOutputStream.writeObject(object);
            objectOutputStream.flush();
        } catch (IOException ex) {
            return 0;
        }
        // Dividing by 1024.0 keeps the fraction: 1536 bytes gives 1.5.
        return byteOutputStream.toByteArray().length / 1024.0;
    }
}
