/*
 * Keeps the MPM protection state in one in-memory MpmSysState and derives each running condition
 * from the switches and latches. Every read and write of that object is synchronized on the object
 * itself. postInit sets every PLC alive, every switch off and every latch clear, copies any
 * configured limits, and then derives the conditions. Each command that changes a switch or latch
 * does so under the lock, recomputes the conditions, and then publishes outside the lock. A
 * periodic task named by STATE_TASK also publishes the state; its period starts at one second and
 * setUpdatePeriod can change it.
 */
package org.galvirio.ccs.subsystem.utility;

import java.time.Duration;
import java.util.logging.Logger;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.AgentPeriodicTask;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.services.AgentPeriodicTaskService;
import org.galvirio.ccs.services.AgentPropertiesService;
import org.galvirio.ccs.subsystem.utility.constants.ConditionState;
import org.galvirio.ccs.subsystem.utility.constants.LatchState;
import org.galvirio.ccs.subsystem.utility.constants.MpmConditions;
import org.galvirio.ccs.subsystem.utility.constants.MpmLatches;
import org.galvirio.ccs.subsystem.utility.constants.MpmPlcs;
import org.galvirio.ccs.subsystem.utility.constants.MpmSwitches;
import org.galvirio.ccs.subsystem.utility.constants.PLCState;
import org.galvirio.ccs.subsystem.utility.constants.SwitchState;
import org.galvirio.ccs.subsystem.utility.data.MpmSysState;
import org.galvirio.ccs.subsystem.utility.data.UtilityException;

/**
 * The MPM protection agent. Its PLCs are kept in memory: they are alive, their block switches
 * are set by command, a latch is set by {@code setLatch} (a test command) and cleared by
 * {@code clearLatch}, and each running condition (permit) is YES while its block switch is off
 * and no latch is set, NO otherwise. The state is published as "MPMState" every second.
 */
public class MpmMain extends Subsystem implements HasLifecycle {

    private static final Logger LOG = Logger.getLogger(MpmMain.class.getName());
    /**
     * The same task name is used to schedule, re-period and query the publishing task, so all
     * three uses must stay identical.
     */
    private static final String STATE_TASK = "mpm-state";

    @LookupField(strategy = LookupField.Strategy.TREE)
    private AgentPropertiesService propertiesService;
    @LookupField(strategy = LookupField.Strategy.TREE)
    private AgentPeriodicTaskService periodicTaskService;

    /** The PLCs' temperature limits (cold low and high, cryo low and high), if they are known. */
    @ConfigurationParameter(isFinal = true, description = "Temperature limits: cold low, cold high, cryo low, cryo high")
    private volatile double[] limits;

    /**
     * This object is the lock for all state access. getSystemState hands this same object out, so
     * callers and the status bus see the live state rather than a snapshot.
     */
    private final MpmSysState mpmState = new MpmSysState();

    public MpmMain() {
        super("mpm", AgentInfo.AgentType.WORKER);
    }

    @Override
    public void build() {
        // The task is scheduled at build time, so setUpdatePeriod and getTickPeriod can find it by
        // name once the agent is running.
        periodicTaskService.scheduleAgentPeriodicTask(new AgentPeriodicTask(STATE_TASK, this::publishState)
                .withPeriod(Duration.ofMillis(1000)));
    }

    @Override
    public void postInit() {
        propertiesService.setAgentProperty("mpmType", getClass().getCanonicalName());
        synchronized (mpmState) {
            for (int plc = 0; plc < MpmPlcs.NUM_PLCS; plc++) {
                mpmState.setPlcState(plc, PLCState.ALIVE);
            }
            for (int sw = 0; sw < MpmSwitches.NUM_SWITCHES; sw++) {
                mpmState.setSwitchState(sw, SwitchState.OFF);
            }
            for (int latch = 0; latch < MpmLatches.NUM_LATCHES; latch++) {
                mpmState.setLatch(latch, LatchState.CLEAR);
            }
            // When no limits are configured the loop is skipped. Index j follows the parameter's
            // order: cold low, cold high, cryo low, cryo high.
            for (int j = 0; limits != null && j < limits.length; j++) {
                mpmState.setLimit(j, limits[j]);
            }
            // This runs last so it sees the freshly cleared latches. A condition then starts YES
            // exactly when the switch with the same index is OFF.
            updateConditions();
        }
    }

    @Override
    public void postStart() {
        LOG.info("MPM subsystem started");
    }

    @Command(type = Command.CommandType.QUERY, description = "Get the MPM system state")
    public MpmSysState getSystemState() {
        synchronized (mpmState) {
            // The tick is read from the task at query time, so a period set by setUpdatePeriod
            // shows up in the next reply or publication.
            mpmState.setTickMillis(getTickPeriod());
            return mpmState;
        }
    }

    @Command(type = Command.CommandType.ACTION, description = "Turn on/off a named switch")
    public void setNamedSwitchOn(@Argument(description = "The switch name") String name,
                                 @Argument(description = "Whether to turn on") boolean on) throws UtilityException {
        // The name is resolved before taking the lock, so a failing lookup leaves the state
        // unchanged and publishes nothing.
        int sw = MpmSwitches.getId(name);
        synchronized (mpmState) {
            mpmState.setSwitchState(sw, on ? SwitchState.ON : SwitchState.OFF);
            updateConditions();
        }
        // Publishing at once makes the change visible without waiting for the next tick.
        // publishState re-enters getSystemState, which takes the same lock again; this is
        // reentrant.
        publishState();
    }

    @Command(type = Command.CommandType.ACTION, description = "Set a latch (test)")
    public void setLatch(@Argument(description = "The latch name") String name) throws UtilityException {
        setLatchState(name, LatchState.ACTIVE);
    }

    @Command(type = Command.CommandType.ACTION, description = "Clear a latch")
    public void clearLatch(@Argument(description = "The latch name") String name) throws UtilityException {
        setLatchState(name, LatchState.CLEAR);
    }

    @Command(type = Command.CommandType.ACTION, description = "Set the update period")
    public void setUpdatePeriod(@Argument(name = "period", description = "The tick period (msecs)") int period) {
        // The new period applies to the running task. The publication that follows carries the new
        // tick millis.
        periodicTaskService.setPeriodicTaskPeriod(STATE_TASK, Duration.ofMillis(period));
        publishState();
    }

    private void setLatchState(String name, LatchState state) throws UtilityException {
        // As with switches, the lookup happens before locking, so an unknown latch name changes
        // nothing.
        int latch = MpmLatches.getId(name);
        synchronized (mpmState) {
            mpmState.setLatch(latch, state);
            updateConditions();
        }
        publishState();
    }

    /** A permit is given while its block switch is off and no latch is set. */
    private void updateConditions() {
        boolean latched = false;
        for (int latch = 0; latch < MpmLatches.NUM_LATCHES; latch++) {
            // A single non-CLEAR latch blocks every condition, not only its own. For example, with
            // latch 1 ACTIVE and all switches OFF, every condition becomes NO.
            latched |= mpmState.getLatch(latch) != LatchState.CLEAR;
        }
        for (int cond = 0; cond < MpmConditions.NUM_CONDITIONS; cond++) {
            // Condition cond is paired with the switch of the same index, so the condition and
            // switch numbering must stay aligned.
            boolean permit = !latched && mpmState.getSwitchState(cond) == SwitchState.OFF;
            mpmState.setCondition(cond, permit ? ConditionState.YES : ConditionState.NO);
        }
    }

    private int getTickPeriod() {
        // The Duration is converted to milliseconds and narrowed from long to int.
        return (int) periodicTaskService.getPeriodicTaskPeriod(STATE_TASK).toMillis();
    }

    private void publishState() {
        // This is called both from the periodic task thread and from command threads. The lock
        // inside getSystemState orders them.
        publishSubsystemDataOnStatusBus(new KeyValueData("MPMState", getSystemState()));
    }
}
