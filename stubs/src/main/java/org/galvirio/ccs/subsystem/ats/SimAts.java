// Stand-in for the ATS agent (no ATS subsystem here): it publishes its tick period, kept in
// memory, at that period.
package org.galvirio.ccs.subsystem.ats;

import java.time.Duration;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.framework.AgentPeriodicTask;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.ats.data.AtsState;

/**
 * The ATS agent, with the property {@code atsType}: it publishes its {@link AtsState} under
 * {@link AtsState#KEY} every {@code tickMillis} ms; {@code setTickMillis} changes the period.
 */
public class SimAts extends Subsystem implements HasLifecycle {

    private static final String TICK_TASK = "ats-tick";
    private volatile int tickMillis = 1000;

    public SimAts(String name) {
        super(name);
    }

    @Override
    public void build() {
        getAgentPeriodicTaskService().scheduleAgentPeriodicTask(
                new AgentPeriodicTask(TICK_TASK, this::publish).withPeriod(Duration.ofMillis(tickMillis)));
    }

    @Override
    public void postInit() {
        setAgentProperty("atsType", getClass().getCanonicalName());
    }

    @Command(type = Command.CommandType.ACTION, description = "Sets the period at which the state is published")
    public void setTickMillis(int tickMillis) {
        if (tickMillis <= 0) {
            throw new IllegalArgumentException("The tick period must be positive: " + tickMillis);
        }
        this.tickMillis = tickMillis;
        getAgentPeriodicTaskService().setPeriodicTaskPeriod(TICK_TASK, Duration.ofMillis(tickMillis));
    }

    @Command(type = Command.CommandType.QUERY, description = "The tick period, in ms")
    public int getTickMillis() {
        return tickMillis;
    }

    private void publish() {
        publishSubsystemDataOnStatusBus(new KeyValueData(AtsState.KEY, new AtsState(tickMillis)));
    }
}
