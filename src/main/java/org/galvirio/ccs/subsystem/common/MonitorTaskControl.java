package org.galvirio.ccs.subsystem.common;

import java.time.Duration;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.description.ComponentNode;
import org.galvirio.ccs.framework.AgentPeriodicTask;
import org.galvirio.ccs.services.AgentPeriodicTaskService;

/**
 * Commands to set the periods of the monitor's tasks ({@code monitor-update} reads the
 * channels, {@code monitor-publish} publishes them). The agent that owns it asks whether the
 * publish period changed since it last asked, to republish its state with the new period, or has
 * it schedule the task publishing its state, whose period then follows the publish period.
 */
public class MonitorTaskControl {

    static final String UPDATE_TASK = "monitor-update", PUBLISH_TASK = "monitor-publish";

    private final Agent agent;
    private volatile boolean periodChanged;
    private volatile String stateTask;

    MonitorTaskControl(Agent agent) {
        this.agent = agent;
    }

    /** Makes a control and adds it to the agent's tree, below the top, under the given name. */
    public static MonitorTaskControl createNode(Agent agent, String name) {
        MonitorTaskControl control = new MonitorTaskControl(agent);
        ComponentLookup lookup = agent.getComponentLookup();
        lookup.addComponentNodeToLookup(lookup.getTopComponentNode(), new ComponentNode(name, control));
        return control;
    }

    private AgentPeriodicTaskService tasks() {
        return agent.getAgentPeriodicTaskService();
    }

    @Command(type = Command.CommandType.ACTION, description = "Sets the monitor publication period (ms)")
    public void setPublishPeriod(int period) {
        tasks().setPeriodicTaskPeriod(PUBLISH_TASK, Duration.ofMillis(period));
        periodChanged = true;
    }

    @Command(type = Command.CommandType.QUERY, description = "The monitor publication period (ms)")
    public int getPublishPeriod() {
        return (int) tasks().getPeriodicTaskPeriod(PUBLISH_TASK).toMillis();
    }

    @Command(type = Command.CommandType.ACTION, description = "Sets the monitor reading period (ms)")
    public void setUpdatePeriod(int period) {
        tasks().setPeriodicTaskPeriod(UPDATE_TASK, Duration.ofMillis(period));
    }

    @Command(type = Command.CommandType.QUERY, description = "The monitor reading period (ms)")
    public int getUpdatePeriod() {
        return (int) tasks().getPeriodicTaskPeriod(UPDATE_TASK).toMillis();
    }

    /**
     * Schedules the agent's task publishing its state, every second until
     * {@link #followPublishPeriod} gives it the publication period.
     */
    public void scheduleStateTask(String name, Runnable publish) {
        stateTask = name;
        tasks().scheduleAgentPeriodicTask(new AgentPeriodicTask(name, publish).withPeriod(Duration.ofMillis(1000)));
    }

    /** Called at each publication of the state: gives the state task the publication period if that changed. */
    public void followPublishPeriod() {
        if (hasPeriodChanged()) {
            tasks().setPeriodicTaskPeriod(stateTask, Duration.ofMillis(getPublishPeriod()));
        }
    }

    /** Whether the publication period changed since the last call. */
    public boolean hasPeriodChanged() {
        boolean changed = periodChanged;
        periodChanged = false;
        return changed;
    }
}
