package org.galvirio.ccs.bus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The old bus as an agent sees it: it sends commands, statuses and log events, replies to the
 * commands it receives, and has listeners told of what arrives.
 * <p>
 * The transport is chosen by the system property {@code org.galvirio.ccs.messaging.factory},
 * the name of a subclass ({@link BusMessagingFactory}, the in-process bus, by default).
 * {@link #getInstance()} gives the factory of this program, of the class named when it is
 * called; {@link #forSubsystem(String)} the one an agent of that name uses (the first agent
 * named takes the program's own factory).
 */
public abstract class MessagingFactory {

    public static final String FACTORY_PROPERTY = "org.galvirio.ccs.messaging.factory";

    private static MessagingFactory instance;
    private static final Map<String, MessagingFactory> bySubsystem = new ConcurrentHashMap<>();

    private volatile String subsystemName;

    /** The factory of this program, of the class the system property names (now). */
    public static synchronized MessagingFactory getInstance() {
        String cls = factoryClass();
        if (instance == null || !instance.getClass().getName().equals(cls)) {
            instance = create(cls);
        }
        return instance;
    }

    private static String factoryClass() {
        return System.getProperty(FACTORY_PROPERTY, BusMessagingFactory.class.getName());
    }

    private static MessagingFactory create(String cls) {
        try {
            return (MessagingFactory) Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException x) {
            throw new IllegalStateException("Cannot create the messaging factory " + cls, x);
        }
    }

    /** The factory the agent of that name uses on the bus, of this factory's class. */
    public MessagingFactory forSubsystem(String name) {
        synchronized (MessagingFactory.class) {
            String key = getClass().getName() + "/" + name;
            MessagingFactory f = bySubsystem.get(key);
            if (f == null) {
                f = subsystemName == null ? this : create(getClass().getName());
                f.subsystemName = name;
                bySubsystem.put(key, f);
            }
            return f;
        }
    }

    /** The name of the agent this factory sends for, or null if none was given. */
    public String getSubsystemName() {
        return subsystemName;
    }

    /** The presence of the other agents, as this factory sees them. */
    public AgentPresenceManager getAgentPresenceManager() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " keeps no agent presence");
    }

    /** Leaves the bus: the factory's listeners are told nothing more. */
    public void shutdownBusAccess() {
        String name = subsystemName;
        if (name != null) {
            bySubsystem.remove(getClass().getName() + "/" + name, this);
        }
    }

    public abstract void addCommandListener(CommandListener l);

    public abstract void addCommandListener(CommandListener l, String selector);

    public abstract void removeCommandListener(CommandListener l);

    public abstract void addStatusListener(StatusListens l);

    public abstract void addStatusListener(StatusListens l, String selector);

    public abstract void removeStatusListener(StatusListens l);

    public abstract void addLogListener(LogListener l);

    public abstract void addLogListener(LogListener l, String selector);

    public abstract void removeLogListener(LogListener l);

    public abstract void sendCommand(Command cmd);

    public abstract void sendStatus(Status status);

    public abstract void sendLogEvent(LogEvent event);

    /** Answers the command this thread is running. */
    public abstract void reply(CommandAckOrReply reply);

    public abstract void addMembershipListener(BusMembershipListener l);

    public abstract void removeMembershipListener(BusMembershipListener l);
}
