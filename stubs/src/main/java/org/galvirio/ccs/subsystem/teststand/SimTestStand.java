// Stand-in for the test-stand agent (no test-stand subsystem here): it publishes its state, from
// its picoammeter's voltage and current kept in memory, at the period of its configuration.
package org.galvirio.ccs.subsystem.teststand;

import java.time.Duration;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.ConfigurationParameterChanger;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.AgentPeriodicTask;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.teststand.data.TSConfig;
import org.galvirio.ccs.subsystem.teststand.data.TSState;

/**
 * The test-stand agent: it publishes its {@link TSState} under {@link TSState#KEY} every
 * {@code tickMillis} ms (a configuration parameter), the volts and current being those of its
 * picoammeter {@code keithley}.
 */
public class SimTestStand extends Subsystem implements HasLifecycle {

    private static final String TICK_TASK = "ts-state";
    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private SimKeithley keithley;
    @ConfigurationParameter(description = "The period at which the state is published", units = "ms")
    private volatile long tickMillis = 1000;
    private final TSConfig config = new TSConfig();

    public SimTestStand(String name) {
        super(name);
    }

    @Override
    public void build() {
        getAgentPeriodicTaskService().scheduleAgentPeriodicTask(
                new AgentPeriodicTask(TICK_TASK, this::publish).withPeriod(Duration.ofMillis(tickMillis)));
    }

    @ConfigurationParameterChanger
    public void setTickMillis(long tickMillis) {
        if (tickMillis <= 0) {
            throw new IllegalArgumentException("The tick period must be positive: " + tickMillis);
        }
        this.tickMillis = tickMillis;
        getAgentPeriodicTaskService().setPeriodicTaskPeriod(TICK_TASK, Duration.ofMillis(tickMillis));
    }

    private void publish() {
        TSState state = new TSState(0, config.getCfgstate(), tickMillis);
        state.setVolts(keithley.getVoltage());
        state.setCurr(keithley.readCurrent());
        publishSubsystemDataOnStatusBus(new KeyValueData(TSState.KEY, state));
    }
}
