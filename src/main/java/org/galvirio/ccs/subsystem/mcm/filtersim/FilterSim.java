/*
 * Exposes the filter simulator as subsystem commands and lifecycle hooks. Each command asks the
 * current FilterInternalState for the next state and passes it to setState, which runs exit and
 * enter and publishes the public state and readiness. Timed transitions and rotation ticks run on
 * a four-thread scheduler, while a periodic agent task only logs progress.
 */
package org.galvirio.ccs.subsystem.mcm.filtersim;

import java.time.Duration;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.AgentPeriodicTask;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.framework.Signal;
import org.galvirio.ccs.framework.SignalHandler;
import org.galvirio.ccs.framework.TreeWalkerDiag;
import org.galvirio.ccs.utilities.logging.Logger;

public class FilterSim implements HasLifecycle, SignalHandler {

    enum Filter {
        U, G, R, I, Z, Y, NONE
    };

    /**
     * Initial state; init publishes it without calling its enter.
     */
    protected FilterInternalState state = FilterInternalState.ONLINE_NONE;
    private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(4);
    /**
     * Set by triggerAlarm and cleared by clearAlarm.
     */
    protected volatile boolean alarmed = false;

    protected static final Logger log = Logger.getLogger("org.galvirio.ccs.subsystem.mcm");

    @LookupField(strategy = LookupField.Strategy.TOP)
    Subsystem subsystem;

    @Override
    public void init() {
        subsystem.updateAgentState(state.getPublicState(), state.getPublicReadinessState());
    }

    @Override
    public void build() {
        // The periodic Tick only logs; rotation is driven by scheduleTick, not by this task.
        subsystem.getAgentPeriodicTaskService().scheduleAgentPeriodicTask(new AgentPeriodicTask("tick", new Tick()));
    }

    @Override
    public void shutdown() {
        scheduler.shutdownNow();
    }

    @Command
    public void setFilter(String filter) {
        log.info("FilterSim command: setFilter " + filter);
        // Upper-casing lets lower-case names reach Filter.valueOf, which would otherwise throw.
        setState(state.setFilter(this, filter.toUpperCase()));
    }

    @Command(level = 1)
    public void rotateToSlot(int slot) {
        log.info("FilterSim command: rotateToSlot " + slot);
        setState(state.rotateToSlot(this, slot));
    }

    @Command(level = 1)
    public void truckToOnline() {
        log.info("FilterSim command: truckToOnline ");
        setState(state.truckToOnline(this));
    }

    @Command(level = 1)
    public void truckToStandby() {
        log.info("FilterSim command: truckToStandby ");
        setState(state.truckToStandby(this));
    }

    @Command
    public void triggerAlarm() {
        log.info("FilterSim: triggering alarm");
        alarmed = true;
        // The current state is stopped before the alert is raised; a state without motion returns
        // itself, so nothing changes.
        setState(state.stop(this));
        subsystem.getAlertService().raiseAlert(new Alert("FCS001", "FCS alarm"), AlertState.ALARM, "FCS alarm");
    }

    @Command
    public void clearAlarm() {
        log.info("FilterSim: clearing alarm");
        alarmed = false;
        subsystem.getAlertService().clearAlerts("FCS001");
    }

    @Override
    public TreeWalkerDiag signal(Signal signal) {
        // HALT and STOP both stop the current motion; other levels are ignored, and the tree walk
        // always continues.
        switch (signal.getLevel()) {
            case HALT:
                log.warn("HALT required");
                setState(state.stop(this));
                break;
            case STOP:
                log.warn("STOP required");
                setState(state.stop(this));
                break;
            default:
                break;
        }
        return TreeWalkerDiag.GO;
    }

    Subsystem getSubsystem() {
        return subsystem;
    }

    /**
     * The state field is assigned before enter runs, so a scheduleTransition called from enter
     * captures the new state as its from state. Returning early for the same state skips exit and
     * enter, so repeating a command does not restart timers.
     */
    public void setState(FilterInternalState s) {
        if (state == s) {
            return;
        }
        state.exit(this);
        state = s;
        state.enter(this);
        subsystem.updateAgentState(state.getPublicState(), state.getPublicReadinessState());
        log.info("FilterSim state: " + state.getPublicState() + " " + state.getPublicReadinessState());
    }

    public ScheduledFuture<FilterInternalState> scheduleTransition(Duration delay, FilterInternalState to) {
        log.debug(" scheduling to " + to + " delay " + delay);
        // Captured now, not when the task runs, so scheduled can tell whether the state has moved
        // on.
        FilterInternalState from = state;
        return scheduler.schedule(() -> {
            return FilterInternalState.scheduled(this, from, to);
        }, delay.toMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * The tick goes to whatever state is current when it fires, so a tick scheduled during
     * ROTATING does nothing after a transition.
     */
    public void scheduleTick(Duration delay) {
        scheduler.schedule(() -> {
            state.tick(this, delay);
        }, delay.toMillis(), TimeUnit.MILLISECONDS);
    }

    Logger getLogger() {
        return log;
    }

    public class Tick implements Runnable {

        @Override
        public void run() {
            String extra = "";
            // Adds carrousel motion details or the load target for the two states in which they
            // change.
            if (state == FilterInternalState.ROTATING) {
                extra = " vel " + FilterInternalState.getCarrouselVelocity() + " pos " + FilterInternalState.getCarrouselAngle() + " target " + FilterInternalState.getCarrouselTarget();
            }
            if (state == FilterInternalState.MOVING_TRUCKS_TO_ONLINE) {
                extra = " for filter " + FilterInternalState.getFilterTarget();
            }
            log.debug(state + " " + extra);
        }

    }
}
