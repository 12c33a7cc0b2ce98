/*
 * Adapts each old-bus call onto an in-process bus access, either the bound agent's or one this
 * factory opens itself, with layer() choosing between them on every use. Each old listener is
 * wrapped in a new-bus listener and kept in a map keyed by the old one, so removal can find the
 * wrapper it registered. A command arriving for this factory runs on a daemon pool thread that
 * holds its request in a thread-local, so reply() only works from the thread running the command
 * listeners. Answers to sent commands come back through a per-command originator that turns them
 * into old acknowledgements and replies.
 */
package org.galvirio.ccs.bus;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.messages.CommandNack;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.messages.CommandResult;
import org.galvirio.ccs.bus.messages.LogMessage;
import org.galvirio.ccs.bus.messages.StatusHeartBeat;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.bus.messages.StatusStateChangeNotification;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.messaging.CommandOriginator;
import org.galvirio.ccs.messaging.LogMessageListener;
import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * The old bus over the in-process bus of the agents ({@link AgentMessagingLayer}), so that old
 * and new agents share one bus:
 * <ul>
 * <li>a status travels as subsystem data named after its class; the agents' heartbeats reach
 * the old listeners as {@link HeartBeatStatus}, their state changes as {@link StateChangeNotification},
 * and an agent closing as {@link StatusForEnd};
 * the other data an agent publishes reach a {@link KeyValueStatusListener} under their key (the
 * value given being the agent's key-value datum, with its time);</li>
 * <li>a command travels as a command request for its destination (so it runs a command method
 * of the component there), its acknowledgement and result come back as {@link CommandAck} and
 * {@link CommandReply} to the command listeners of the sender (a refusal as a
 * {@link CommandRejectedException});</li>
 * <li>a log event travels as a log message.</li>
 * </ul>
 * A factory uses the bus access of the agent of its name when that agent is started in this
 * program ({@link #bind}); else it joins the bus under that name when first used, and then also
 * takes the commands sent to it, for its command listeners. The in-process bus has no message
 * selectors: a selector given with a listener is not applied.
 */
public class BusMessagingFactory extends MessagingFactory {

    private static final Logger log = Logger.getLogger("org.galvirio.ccs.bus.factory");

    /**
     * Volatile because bind may run on another thread than the senders, and sendStatus and
     * shutdownBusAccess read it without the lock.
     */
    private volatile org.galvirio.ccs.Agent agent;
    /**
     * Guarded by this; made only when no bound agent has bus access, and set back to null by
     * shutdownBusAccess so a later use opens a new one.
     */
    private AgentMessagingLayer own;
    private final MessagingApplicationLayer app = new MessagingApplicationLayer();
    private final List<CommandListener> commandListeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by the old listener so removeStatusListener can find the wrapper that was registered
     * on the layer.
     */
    private final Map<StatusListens, StatusMessageListener> statusListeners = new ConcurrentHashMap<>();
    private final Map<LogListener, LogMessageListener> logListeners = new ConcurrentHashMap<>();
    private final Map<BusMembershipListener, org.galvirio.ccs.messaging.AgentPresenceListener> membershipListeners = new ConcurrentHashMap<>();
    /**
     * The request the current pool thread is handling; reply() reads it to know what it answers.
     */
    private final ThreadLocal<CommandRequest> current = new ThreadLocal<>();
    private DefaultAgentPresenceManager presence;
    /**
     * Daemon threads, so pending command work never keeps the program alive; the cached pool makes
     * threads as needed and reuses idle ones.
     */
    private final ExecutorService commandThreads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "old-bus-command");
        t.setDaemon(true);
        return t;
    });

    /** Makes the factory use the bus access of the (started) agent of its name. */
    public void bind(org.galvirio.ccs.Agent agent) {
        this.agent = agent;
    }

    /**
     * Checks the bound agent on every call, so a bind made later takes over from then on; the
     * synchronized lazy creation ensures only one own access is opened.
     */
    private synchronized AgentMessagingLayer layer() {
        org.galvirio.ccs.Agent a = agent;
        if (a != null && a.getMessagingAccess() != null) {
            return a.getMessagingAccess();
        }
        if (own == null) {
            // With no subsystem name and process id 4242, the agent joins as "old-bus-4242".
            String name = getSubsystemName() != null ? getSubsystemName() : "old-bus-" + ProcessHandle.current().pid();
            own = AgentMessagingLayer.createInstance(new AgentInfo(name, AgentInfo.AgentType.WORKER));
            // Only this own access routes incoming command requests to commandReceived.
            own.setCommandExecutor(this::commandReceived);
        }
        return own;
    }

    private String name() {
        return layer().getAgentName();
    }

    // ---- commands

    private void commandReceived(CommandRequest request) {
        // A textual request is its first argument split on whitespace, and the trim keeps a
        // leading space from giving an empty first token: "  move 1 2 " gives ["move", "1", "2"].
        Object[] args = request.isTextual() && request.getArguments().length > 0
                ? ((String) request.getArguments()[0]).trim().split("\\s+") : request.getArguments();
        // A single Command argument is a whole command as sendCommand packs it; anything else is
        // wrapped so the destination's component method is invoked.
        Command cmd = args.length == 1 && args[0] instanceof Command ? (Command) args[0]
                : new ModuleInvokerCommand(request.getDestination(), request.getCommand(), args);
        cmd.setOrigin(request.getOriginAgentInfo().getName());
        cmd.setCorrelId(request.getCorrelationId().toString());
        // Runs off the delivering thread; the request is set before the listeners run so they can
        // reply, and removed in the finally block so a reused pool thread holds no stale request.
        commandThreads.execute(() -> {
            current.set(request);
            app.receivingCommand(cmd);
            try {
                for (CommandListener l : commandListeners) {
                    l.onCommand(cmd);
                }
            } finally {
                current.remove();
            }
        });
    }

    @Override
    public void sendCommand(Command cmd) {
        // The origin is set to this agent's name so the answers' getDestination points back here.
        app.commandForSending(cmd);
        cmd.setOrigin(name());
        // A command of its own type goes whole, for the command listeners of its destination.
        CommandRequest request = new CommandRequest(cmd.getDestination(), cmd.getCommand(),
                cmd instanceof ModuleInvokerCommand ? cmd.getArguments() : new Object[]{cmd});
        // The originator turns each answer to this command into an old acknowledgement or reply,
        // tagged with the command's correlation id, and hands it to every command listener of this
        // factory.
        layer().sendCommandRequest(request, new CommandOriginator() {
            @Override
            public void processAck(org.galvirio.ccs.bus.messages.CommandAck ack) {
                CommandAck a = new CommandAck();
                answer(a, cmd, ack.getOriginAgentInfo());
                commandListeners.forEach(l -> l.onAck(a));
            }

            @Override
            public void processNack(CommandNack nack) {
                // A refusal becomes an ERROR reply whose value is a CommandRejectedException
                // carrying the nack's reason.
                deliver(new CommandReply(new CommandRejectedException(nack.getReason()), CommandReply.CommandStatus.ERROR), nack.getOriginAgentInfo());
            }

            @Override
            public void processResult(CommandResult result) {
                // The one-argument constructor marks the reply ERROR when the result is a
                // Throwable, and OK otherwise.
                deliver(new CommandReply(result.getResult()), result.getOriginAgentInfo());
            }

            private void deliver(CommandReply r, AgentInfo from) {
                answer(r, cmd, from);
                commandListeners.forEach(l -> l.onReply(r));
            }
        });
    }

    /**
     * The origin is the answering agent's name, or null when the message names no agent.
     */
    private static void answer(CommandAckOrReply a, Command cmd, AgentInfo from) {
        a.setCorrelId(cmd.getCorrelId());
        a.setOriginalCommand(cmd);
        a.setOrigin(from == null ? null : from.getName());
    }

    @Override
    public void reply(CommandAckOrReply reply) {
        // Outside a pool thread that is running command listeners there is no request, so the
        // reply is logged and dropped.
        CommandRequest request = current.get();
        if (request == null) {
            log.warn("No command to reply to on this thread: " + reply);
            return;
        }
        app.replyForSending(reply);
        reply.setOrigin(name());
        if (reply instanceof CommandReply) {
            Object r = ((CommandReply) reply).getReply();
            // A result that isn't Serializable travels as its String.valueOf text; null travels as
            // null.
            layer().sendCommandReply(new CommandResult(request, r == null || r instanceof Serializable ? (Serializable) r : String.valueOf(r)));
        } else {
            // Any answer other than a CommandReply goes out as a bus acknowledgement of the
            // request.
            layer().sendCommandReply(new org.galvirio.ccs.bus.messages.CommandAck(request));
        }
    }

    @Override
    public void addCommandListener(CommandListener l) {
        // Called for its side effect: with no bound agent it joins the bus, so commands sent to
        // this name start to arrive.
        layer();
        commandListeners.add(l);
    }

    @Override
    public void addCommandListener(CommandListener l, String selector) {
        addCommandListener(l);
    }

    @Override
    public void removeCommandListener(CommandListener l) {
        commandListeners.remove(l);
    }

    // ---- statuses

    @Override
    public void sendStatus(Status status) {
        // Only an unset origin is filled in, so a status relayed from another agent keeps its
        // source.
        if (status.getOrigin() == null) {
            status.setOrigin(name());
        }
        // The key is the status's simple class name, so an AlarmStatus is published under
        // "AlarmStatus".
        StatusSubsystemData msg = new StatusSubsystemData(new KeyValueData(status.getClass().getSimpleName(), app.statusForSending(status)));
        org.galvirio.ccs.Agent a = agent;
        // A bound agent publishes through its own send method; otherwise the status goes out on
        // this factory's access.
        if (a != null && a.getMessagingAccess() != null) {
            a.sendStatusMessage(msg);
        } else {
            layer().sendStatusMessage(msg);
        }
    }

    /** The old status a message of the bus stands for, or null. */
    static Status toStatus(StatusMessage<?, ?> m) {
        // Tried in order: subsystem data holding a Status, a heartbeat, a state change; any other
        // message gives null.
        Status s = null;
        if (m instanceof StatusSubsystemData && ((StatusSubsystemData) m).getObject().getValue() instanceof Status) {
            s = (Status) ((StatusSubsystemData) m).getObject().getValue();
        } else if (m instanceof StatusHeartBeat) {
            // The period arrives in milliseconds and is turned into whole seconds, at least 1:
            // 2500 gives 2, 500 gives 1.
            int seconds = Math.max(1, ((StatusHeartBeat) m).getStatusBroadcastPeriod() / 1000);
            s = new HeartBeatStatus(seconds, new LinkedHashMap<>(m.getOriginAgentInfo().getAgentProperties()));
        } else if (m instanceof StatusStateChangeNotification) {
            StatusStateChangeNotification n = (StatusStateChangeNotification) m;
            // A change into CLOSING means the agent is ending; any other new state is passed on as
            // its text.
            s = n.getNewState().isInState(PhaseState.CLOSING) ? new StatusForEnd() : new StateChangeNotification(String.valueOf(n.getNewState()));
        }
        if (s != null && s.getOrigin() == null) {
            s.setOrigin(m.getOriginAgentInfo().getName());
        }
        return s;
    }

    @Override
    public void addStatusListener(StatusListens l) {
        // Other kinds of status listener are refused at once, since the wrapper below could
        // deliver nothing to them.
        if (!(l instanceof StatusListener) && !(l instanceof KeyValueStatusListener)) {
            throw new IllegalArgumentException("The in-process bus delivers statuses only to a StatusListener or a KeyValueStatusListener: " + l);
        }
        // A StatusListener gets every converted status; a KeyValueStatusListener gets only
        // subsystem data that holds no Status, stamped with the datum's UTC time in milliseconds
        // or with the current time when it has none.
        StatusMessageListener w = m -> {
            Status s = toStatus(m);
            if (s != null && l instanceof StatusListener) {
                ((StatusListener) l).onStatus(app.receivingStatus(s));
            } else if (s == null && l instanceof KeyValueStatusListener && m instanceof StatusSubsystemData) {
                KeyValueData d = ((StatusSubsystemData) m).getObject();
                long time = d.getCCSTimeStamp() == null ? System.currentTimeMillis() : d.getCCSTimeStamp().getUTCInstant().toEpochMilli();
                ((KeyValueStatusListener) l).onKeyValueStatusDecomposition(m.getOriginAgentInfo().getName(), time, d.getKey(), d, 0);
            }
        };
        statusListeners.put(l, w);
        layer().addStatusMessageListener(w);
    }

    @Override
    public void addStatusListener(StatusListens l, String selector) {
        addStatusListener(l);
    }

    @Override
    public void removeStatusListener(StatusListens l) {
        StatusMessageListener w = statusListeners.remove(l);
        if (w != null) {
            layer().removeStatusMessageListener(w);
        }
    }

    @Override
    public synchronized AgentPresenceManager getAgentPresenceManager() {
        // Made once, on first call; it learns of agents by listening to the statuses like any
        // other StatusListener.
        if (presence == null) {
            presence = new DefaultAgentPresenceManager(getSubsystemName());
            addStatusListener(presence);
        }
        return presence;
    }

    // ---- logs

    private static final Level[] LEVELS = {Level.SEVERE, Level.WARNING, Level.INFO, Level.FINE};

    @Override
    public void sendLogEvent(LogEvent event) {
        // The priority's ordinal indexes LEVELS, so the first four priorities map in order onto
        // SEVERE, WARNING, INFO and FINE.
        LogMessage m = new LogMessage(event.getLoggerName(), LEVELS[event.getPriorityLevel().ordinal()], event.getMessage(), event.getTimeStamp());
        app.logForSending(event);
        layer().sendLogMessage(m);
    }

    @Override
    public void addLogListener(LogListener l) {
        LogMessageListener w = m -> {
            // The reverse of the sending mapping by level name: "WARNING" gives the priority at
            // ordinal 1, and a name not in LEVELS gives DEBUG.
            PriorityLevel p = PriorityLevel.DEBUG;
            for (int i = 0; i < LEVELS.length; i++) {
                if (LEVELS[i].getName().equals(m.getLevel())) {
                    p = PriorityLevel.values()[i];
                }
            }
            LogEvent e = new LogEvent(m.getLoggerName(), p, m.getMessage());
            e.setOrigin(m.getOriginAgentInfo().getName());
            e.setTimeStamp(m.getTimeStamp());
            l.onLog(app.receivingLog(e));
        };
        logListeners.put(l, w);
        layer().addLogMessageListener(w);
    }

    @Override
    public void addLogListener(LogListener l, String selector) {
        addLogListener(l);
    }

    @Override
    public void removeLogListener(LogListener l) {
        LogMessageListener w = logListeners.remove(l);
        if (w != null) {
            layer().removeLogMessageListener(w);
        }
    }

    // ---- membership

    @Override
    public void addMembershipListener(BusMembershipListener l) {
        // The in-process bus has no addresses, so every agent in each batch is reported separately
        // with an empty address.
        org.galvirio.ccs.messaging.AgentPresenceListener w = new org.galvirio.ccs.messaging.AgentPresenceListener() {
            @Override
            public void connected(AgentInfo... agents) {
                for (AgentInfo a : agents) {
                    l.connecting(a.getName(), "");
                }
            }

            @Override
            public void disconnected(AgentInfo... agents) {
                for (AgentInfo a : agents) {
                    l.disconnecting(a.getName(), "");
                }
            }
        };
        membershipListeners.put(l, w);
        layer().getAgentPresenceManager().addAgentPresenceListener(w);
    }

    @Override
    public void removeMembershipListener(BusMembershipListener l) {
        org.galvirio.ccs.messaging.AgentPresenceListener w = membershipListeners.remove(l);
        if (w != null) {
            layer().getAgentPresenceManager().removeAgentPresenceListener(w);
        }
    }

    @Override
    public void shutdownBusAccess() {
        // The own access is detached under the lock and closed after it, so a later layer() call
        // opens a fresh one.
        AgentMessagingLayer l;
        synchronized (this) {
            l = own;
            own = null;
        }
        org.galvirio.ccs.Agent a = agent;
        AgentMessagingLayer bus = a != null ? a.getMessagingAccess() : null;
        // Wrappers are removed from a bound agent's access explicitly; those on the own access go
        // when that access is shut down.
        if (bus != null) {
            statusListeners.values().forEach(bus::removeStatusMessageListener);
            logListeners.values().forEach(bus::removeLogMessageListener);
        }
        statusListeners.clear();
        logListeners.clear();
        commandListeners.clear();
        if (l != null) {
            l.shutdownBusAccess();
        }
        super.shutdownBusAccess();
    }
}
