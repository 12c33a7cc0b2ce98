package org.galvirio.ccs.subsystem.mcm;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.bus.messages.StatusRaisedAlert;
import org.galvirio.ccs.bus.messages.StatusStateChangeNotification;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.bus.states.StateBundle;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.galvirio.ccs.services.AgentStateService;
import org.galvirio.ccs.subsystem.mcm.data.InvalidStateException;
import org.galvirio.ccs.subsystem.mcm.data.OperationTimeoutException;

/**
 * A master control module: an agent that drives other agents, its minions, sends them commands
 * and waits for their states. A minion is an agent, or a component of one that takes its commands
 * ({@link #minions}). It follows the states of each minion from its state-change
 * notifications, turns them into events by the rules of {@link #minionRules}, and publishes each event as
 * the data {@code MCMEvent}. Its own state (of the class {@link #getStateClass()}) decides which
 * of its commands it takes ({@link #allowedTransition}).
 *
 * @param <M> the minions
 * @param <G> the groups of minions
 * @param <E> the events
 * @param <S> the states
 * @param <C> the commands
 */
public abstract class GenericMCM<M extends Enum<M>, G extends Enum<G>, E extends Enum<E>, S extends Enum<S>, C extends Enum<C>>
        extends Subsystem implements HasLifecycle {

    @ConfigurationParameter(description = "The agent of each minion, as agent[/component] where its commands go, by minion name (default: the name in lower case)")
    protected volatile Map<String, String> minions = new HashMap<>();

    /** The commands taken in each state. */
    protected final Map<S, Set<C>> allowedTransition = new HashMap<>();
    /** The rules from the minions' state changes to events. */
    protected final MinionRules<M, E> minionRules = new MinionRules<>();

    /** The last states of each agent heard, by name; the lock of the waits. */
    private final Map<String, StateBundle> agentStates = new HashMap<>();
    private Set<String> abortingAgents = Set.of();
    private Alert alarm;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "mcm-task");
        t.setDaemon(true);
        return t;
    });

    public GenericMCM(String name) {
        super(name, AgentInfo.AgentType.MCM);
    }

    public GenericMCM() {
        this("mcm");
    }

    /** Sets the first state and the event rules. */
    protected abstract void initMCM();

    /** Fills {@link #allowedTransition}. */
    protected abstract void initAllowedTransitions();

    protected abstract Class<S> getStateClass();

    @Override
    public void init() {
        initAllowedTransitions();
        initMCM();
        getMessagingAccess().addStatusMessageListener(this::onStatusMessage);
    }

    private void onStatusMessage(StatusMessage<?, ?> msg) {
        if (msg.getOriginAgentInfo() == null) {
            return;
        }
        String agent = msg.getOriginAgentInfo().getName();
        if (msg instanceof StatusRaisedAlert && ((StatusRaisedAlert) msg).getRaisedAlertState() == AlertState.ALARM) {
            synchronized (agentStates) {
                if (abortingAgents.contains(agent)) {
                    alarm = ((StatusRaisedAlert) msg).getRaisedAlert();
                    agentStates.notifyAll();
                }
            }
        } else if (msg instanceof StatusStateChangeNotification) {
            StateBundle now = ((StatusStateChangeNotification) msg).getNewState();
            StateBundle before;
            synchronized (agentStates) {
                before = agentStates.put(agent, now);
                agentStates.notifyAll();
            }
            for (E event : minionRules.events(m -> agentNameOf(m).equals(agent), before == null ? new StateBundle() : before, now)) {
                log.info(getName() + " event " + event);
                publishSubsystemDataOnStatusBus(new KeyValueData("MCMEvent", event));
            }
        }
    }

    /** Where the commands of the minion go. */
    private String agentOf(M minion) {
        return minions.getOrDefault(minion.name(), minion.name().toLowerCase());
    }

    /** The agent the minion is, or is a component of. */
    private String agentNameOf(M minion) {
        return agentOf(minion).split("/")[0];
    }

    private StateBundle statesOf(M minion) {
        synchronized (agentStates) {
            StateBundle s = agentStates.get(agentNameOf(minion));
            return s == null ? new StateBundle() : s;
        }
    }

    protected void setState(S state) {
        updateAgentState(state);
    }

    /** Throws when the command is not taken in the present state. */
    protected void checkCommandValidity(C command) {
        S state = getAgentService(AgentStateService.class).getState(getStateClass());
        Set<C> allowed = allowedTransition.get(state);
        if (allowed == null || !allowed.contains(command)) {
            throw new InvalidStateException(String.valueOf(state), command.name());
        }
    }

    /** From now on, until the next call, an alarm raised by these minions aborts the waits. */
    @SafeVarargs
    protected final void setAbortingOnAlarmMinions(G group, M... aborting) {
        synchronized (agentStates) {
            abortingAgents = Arrays.stream(aborting).map(this::agentNameOf).collect(Collectors.toCollection(HashSet::new));
            alarm = null;
        }
    }

    /** Sends a command to the minion and waits for its result, as long as its ack allows. */
    protected Object send(G group, M minion, String command, Object... args) {
        return call(() -> new ConcurrentMessagingUtils(getMessagingAccess()).sendSynchronousCommand(new CommandRequest(agentOf(minion), command, args)));
    }

    /** Sends a command to the minion and waits for its result at most the given time. */
    protected Object sendLongCommand(G group, M minion, long timeoutMillis, String command, Object... args) {
        return call(() -> new ConcurrentMessagingUtils(getMessagingAccess())
                .sendSynchronousCommand(new CommandRequest(agentOf(minion), command, args), Duration.ofMillis(timeoutMillis)));
    }

    private static Object call(java.util.concurrent.Callable<Object> sending) {
        try {
            return sending.call();
        } catch (TimeoutException x) {
            throw new OperationTimeoutException(x.getMessage());
        } catch (RuntimeException x) {
            throw x;
        } catch (Exception x) {
            throw new IllegalStateException(x.getMessage(), x);
        }
    }

    /** Sends a command to the minion without waiting; the future gives its result. */
    protected Future<Object> sendAsync(G group, M minion, String command, Object... args) {
        return new ConcurrentMessagingUtils(getMessagingAccess()).sendAsynchronousCommand(new CommandRequest(agentOf(minion), command, args));
    }

    /**
     * Waits until the minion is in the state.
     *
     * @throws OperationTimeoutException when the time runs out first
     * @throws AlertException when an aborting minion raises an alarm first
     */
    protected void waitForState(G group, M minion, Enum<?> state, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (agentStates) {
            while (true) {
                if (alarm != null) {
                    throw new AlertException("alarm " + alarm.getAlertId() + " while waiting for " + minion + " " + state, alarm);
                }
                if (statesOf(minion).isInState(state)) {
                    return;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new OperationTimeoutException(minion + " not " + state + " within " + timeoutMillis + " ms");
                }
                try {
                    agentStates.wait(left);
                } catch (InterruptedException x) {
                    Thread.currentThread().interrupt();
                    throw new OperationTimeoutException("Interrupted while waiting for " + minion + " " + state);
                }
            }
        }
    }

    protected boolean isInState(G group, M minion, Enum<?> state) {
        return statesOf(minion).isInState(state);
    }

    /** Throws when the minion is not in the state. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void checkState(G group, M minion, Enum<?> state) {
        StateBundle states = statesOf(minion);
        if (!states.isInState(state)) {
            CommandRequest r = getCommandForThisThread();
            throw new InvalidStateException(minion + ":" + states.getState((Class) state.getDeclaringClass()), r == null ? "" : r.getCommand());
        }
    }

    protected Future<?> execute(Runnable task) {
        return executor.submit(task);
    }

    protected ScheduledFuture<?> schedule(Runnable task, Duration delay) {
        return getScheduler().schedule(task, delay.toMillis(), TimeUnit.MILLISECONDS);
    }

    protected void waitMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException x) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted", x);
        }
    }
}
