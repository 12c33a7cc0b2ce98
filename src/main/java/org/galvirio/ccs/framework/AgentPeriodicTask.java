package org.galvirio.ccs.framework;

import java.time.Duration;
import java.util.logging.Level;

import org.galvirio.ccs.config.ConfigurationParameterDescription;

/**
 * A task an agent runs at a period, once it is started. Its period can be changed while the
 * agent runs.
 */
public class AgentPeriodicTask {

    private final String name;
    private final Runnable task;
    private volatile Duration period = Duration.ofSeconds(10);
    private boolean fixedRate;
    private Level logLevel = Level.SEVERE;
    private ConfigurationParameterDescription periodParameterDescription;

    public AgentPeriodicTask(String name, Runnable task) {
        this.name = name;
        this.task = task;
    }

    public AgentPeriodicTask withPeriod(Duration period) {
        this.period = period;
        return this;
    }

    /** Runs at a fixed rate rather than with a fixed delay between runs. */
    public AgentPeriodicTask withIsFixedRate(boolean fixedRate) {
        this.fixedRate = fixedRate;
        return this;
    }

    /** The level at which a failure of the task is logged. */
    public AgentPeriodicTask withLogLevel(Level level) {
        this.logLevel = level;
        return this;
    }

    /** Makes the period a configuration parameter, described as given. */
    public AgentPeriodicTask withPeriodParameterDescription(ConfigurationParameterDescription description) {
        this.periodParameterDescription = description;
        return this;
    }

    public String getName() {
        return name;
    }

    public Runnable getTask() {
        return task;
    }

    public Duration getPeriod() {
        return period;
    }

    public void setPeriod(Duration period) {
        this.period = period;
    }

    public boolean isFixedRate() {
        return fixedRate;
    }

    public Level getLogLevel() {
        return logLevel;
    }

    public ConfigurationParameterDescription getPeriodParameterDescription() {
        return periodParameterDescription;
    }
}
