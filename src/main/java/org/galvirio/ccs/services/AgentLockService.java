package org.galvirio.ccs.services;

import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.ServiceLifecycle;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.AgentLock;
import org.galvirio.ccs.bus.data.AgentLockInfo;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.messages.StatusLock;
import org.galvirio.ccs.messaging.BusMessageFilterFactory;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.galvirio.ccs.utilities.conv.InputConversionEngine;

/**
 * Locks on agents. A user (the one running this process) locks an agent through one of its
 * agents, which then holds the lock; another agent of the same user may attach to the lock and
 * hold it in turn. The locked agent keeps its lock: the calls that name another agent are
 * sent to it as commands, which it answers with the calls that take an owner and a holder.
 * <p>
 * Besides, the lock manager keeps the locks of the whole system, and the highest level each user
 * may take on each agent: a map of users ({@code @name} for groups) to their levels, written
 * {@code pattern:level} ({@code *} standing for any text, a level a number or one of NORMAL,
 * ENGINEERING_SIMPLE, ENGINEERING_ADVANCED, MAX) or {@code group:} to take a group's levels. A
 * worker tells the lock manager that it takes such locks (agent property {@code lockable}) and
 * acknowledges each lock requested on it.
 */
public class AgentLockService implements AgentService, ServiceLifecycle {

    private static final Map<String, Integer> LEVEL_NAMES = Map.of("NORMAL", 0, "ENGINEERING_SIMPLE", 1, "ENGINEERING_ADVANCED", 2, "MAX", 99);
    private final Agent agent;
    private AgentLock lock;

    public AgentLockService(Agent agent) {
        this.agent = agent;
        if (agent.getType() == AgentInfo.AgentType.WORKER) {
            agent.setAgentProperty("lockable", "true");
        }
    }

    /** A worker answers the lock manager's requests for a lock on it. */
    @Override
    public void afterStart() {
        if (agent.getType() != AgentInfo.AgentType.WORKER) {
            return;
        }
        agent.getMessagingAccess().addStatusMessageListener(msg -> {
            AgentLockInfo l = (AgentLockInfo) msg.getObject();
            if (l.getStatus() == AgentLockInfo.Status.REQUESTED && agent.getName().equals(l.getAgentName())) {
                agent.sendStatusMessage(new StatusLock(new AgentLockInfo(l.getAgentName(), l.getOwner(), l.getToken(),
                        AgentLockInfo.Status.ACKNOWLEDGED, l.getMaxLevel())));
            }
        }, BusMessageFilterFactory.embeddedObjectClass(AgentLockInfo.class));
    }

    /**
     * The highest level the user may take on the agent, from the lock manager's map of levels
     * (this agent's configuration parameter {@code maxLevelMap}); 0 when it has none.
     */
    @SuppressWarnings("unchecked")
    public int getMaxLevel(String user, String agentName) {
        String text = agent.getConfigurationService().getConfigurationInfo().getCurrentValuesFor("/").get("maxLevelMap");
        if (text == null) {
            return 0;
        }
        Map<String, Map<String, String>> map = (Map<String, Map<String, String>>) InputConversionEngine.convertArgToType(text,
                (ParameterizedType) new TreeMap<String, Map<String, String>>() { }.getClass().getGenericSuperclass());
        return getMaxLevelsUser(user, map).entrySet().stream().filter(e -> matches(e.getKey(), agentName))
                .mapToInt(Map.Entry::getValue).max().orElse(0);
    }

    /**
     * The levels of a user (or of a group, {@code @name}), by agent name pattern: the user's own
     * entries, and those of its groups (followed through the groups they name, each once) that
     * none of its own patterns covers; an entry covered by a pattern of a level as high is left
     * out. Empty for an unknown user, and for a group's name without its {@code @}.
     */
    public static Map<String, Integer> getMaxLevelsUser(String user, Map<String, Map<String, String>> map) {
        user = user.strip();
        if (!user.startsWith("@") && map.containsKey("@" + user)) {
            return new TreeMap<>();
        }
        Set<String> visited = new HashSet<>();
        visited.add(user.startsWith("@") ? user.substring(1) : user);
        return resolve(map.get(user), map, visited);
    }

    /** The highest level of each user on the agent, for the users that have one. */
    public static Map<String, Integer> getMaxLevelsSubsystem(String subsystem, Map<String, Map<String, String>> map) {
        Map<String, Integer> out = new TreeMap<>();
        for (String user : map.keySet()) {
            getMaxLevelsUser(user, map).entrySet().stream().filter(e -> matches(e.getKey(), subsystem))
                    .mapToInt(Map.Entry::getValue).max().ifPresent(l -> out.put(user, l));
        }
        return out;
    }

    private static Map<String, Integer> resolve(Map<String, String> entries, Map<String, Map<String, String>> map, Set<String> visited) {
        Map<String, Integer> out = new TreeMap<>();
        if (entries == null) {
            return out;
        }
        Map<String, Integer> inherited = new TreeMap<>();
        entries.forEach((k, v) -> {
            String key = k.strip();
            if (!v.isBlank()) {
                out.put(key, level(v.strip()));
            } else if (visited.add(key)) {
                resolve(map.get("@" + key), map, visited).forEach((p, l) -> inherited.merge(p, l, Math::max));
            }
        });
        Set<String> own = new HashSet<>(out.keySet());
        inherited.forEach((p, l) -> {
            if (own.stream().noneMatch(o -> matches(o, p))) {
                out.put(p, l);
            }
        });
        for (String k : new java.util.ArrayList<>(out.keySet())) {
            if (out.entrySet().stream().anyMatch(e -> !e.getKey().equals(k) && matches(e.getKey(), k) && e.getValue() >= out.get(k))) {
                out.remove(k);
            }
        }
        return out;
    }

    /** Whether the name fits the pattern, where {@code *} stands for any text. */
    public static boolean matches(String pattern, String name) {
        return name.matches(Arrays.stream(pattern.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*")));
    }

    /** The level a number or a level name stands for. */
    static int level(String text) {
        Integer named = LEVEL_NAMES.get(text);
        try {
            return named != null ? named : Integer.parseInt(text);
        } catch (NumberFormatException x) {
            throw new IllegalArgumentException("No level " + text);
        }
    }

    /** The text form of a user's (or group's) entry in the map of levels. */
    public static final class User {

        private User() {
        }

        /** The entries as {@code group:, pattern:level, ...}, groups first, each part sorted, in brackets if asked. */
        public static String levelsToString(Map<String, String> levels, boolean bracketed) {
            String s = ordered(levels).entrySet().stream().map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining(", "));
            return bracketed ? "[" + s + "]" : s;
        }

        /** The entries read from their text form, in or out of brackets; a wrong level is refused. */
        public static Map<String, String> levelsFromString(String text) {
            String s = text.strip();
            if (s.startsWith("[") && s.endsWith("]")) {
                s = s.substring(1, s.length() - 1);
            }
            Map<String, String> out = new LinkedHashMap<>();
            for (String item : s.split(",")) {
                int colon = item.indexOf(':');
                if (item.isBlank()) {
                    continue;
                } else if (colon <= 0 || item.substring(0, colon).isBlank()) {
                    throw new IllegalArgumentException("A level is written <subsystem>:<level>, a group <group>:, not " + item.strip());
                }
                String value = item.substring(colon + 1).strip();
                if (!value.isEmpty()) {
                    level(value);
                }
                out.put(item.substring(0, colon).strip(), value);
            }
            return ordered(out);
        }

        private static Map<String, String> ordered(Map<String, String> levels) {
            Map<String, String> groups = new TreeMap<>();
            Map<String, String> patterns = new TreeMap<>();
            levels.forEach((k, v) -> (v.isBlank() ? groups : patterns).put(k.strip(), v.strip()));
            Map<String, String> out = new LinkedHashMap<>(groups);
            out.putAll(patterns);
            return out;
        }
    }

    private static String user() {
        return System.getProperty("user.name");
    }

    /** Sends a lock command to the agent; its refusals come back as they were thrown. */
    private Object send(String agentName, String command, Object... args) throws UnauthorizedLockException, UnauthorizedLevelException {
        try {
            return new ConcurrentMessagingUtils(agent.getMessagingAccess()).sendSynchronousCommand(new CommandRequest(agentName, command, args));
        } catch (UnauthorizedLockException | UnauthorizedLevelException x) {
            throw x;
        } catch (Exception x) {
            throw new IllegalStateException(x.getMessage(), x);
        }
    }

    /** Sends a lock command that sets no level. */
    private Object sendLock(String agentName, String command, Object... args) throws UnauthorizedLockException {
        try {
            return send(agentName, command, args);
        } catch (UnauthorizedLevelException x) {
            throw new IllegalStateException(x.getMessage(), x);
        }
    }

    /** Locks the agent for this user, held by this agent. */
    public AgentLock lockAgent(String agentName) throws UnauthorizedLockException {
        return (AgentLock) sendLock(agentName, "lock", user(), agent.getName());
    }

    /** Makes this agent the holder of this user's lock on the agent. */
    public AgentLock attachLock(String agentName) throws UnauthorizedLockException {
        return (AgentLock) sendLock(agentName, "attachLock", user(), agent.getName());
    }

    public void unlockAgent(String agentName) throws UnauthorizedLockException {
        sendLock(agentName, "unlock", user());
    }

    /** Sets the level of this user's lock on the agent. */
    public void setLevelForAgent(String agentName, int level) throws UnauthorizedLockException, UnauthorizedLevelException {
        send(agentName, "setLockLevel", user(), level);
    }

    /** The lock on the agent, or null when it is not locked. */
    public AgentLock getLockForAgent(String agentName) {
        try {
            return (AgentLock) sendLock(agentName, "getLock");
        } catch (UnauthorizedLockException x) {
            throw new IllegalStateException(x.getMessage(), x);
        }
    }

    /** Locks this agent for the owner; refused when it is locked already. */
    public synchronized AgentLock lock(String owner, String holder) throws UnauthorizedLockException {
        if (lock != null) {
            throw new UnauthorizedLockException(agent.getName() + " is already locked by " + lock.getOwner());
        }
        lock = new AgentLock(agent.getName(), owner, holder, UUID.randomUUID().toString(), 0);
        return lock;
    }

    /** Makes another agent of the owner the holder of its lock on this agent. */
    public synchronized AgentLock attachLock(String owner, String holder) throws UnauthorizedLockException {
        check(owner);
        lock = new AgentLock(lock.getAgentName(), owner, holder, lock.getToken(), lock.getLevel());
        return lock;
    }

    public synchronized void unlock(String owner) throws UnauthorizedLockException {
        check(owner);
        lock = null;
    }

    public synchronized void setLevel(String owner, int level) throws UnauthorizedLockException, UnauthorizedLevelException {
        check(owner);
        if (level < 0) {
            throw new UnauthorizedLevelException("No level " + level);
        }
        lock = new AgentLock(lock.getAgentName(), owner, lock.getHolder(), lock.getToken(), level);
    }

    /** The lock on this agent, or null. */
    public synchronized AgentLock getLock() {
        return lock;
    }

    private void check(String owner) throws UnauthorizedLockException {
        if (lock == null) {
            throw new UnauthorizedLockException(agent.getName() + " is not locked");
        }
        if (!lock.getOwner().equals(owner)) {
            throw new UnauthorizedLockException(agent.getName() + " is locked by " + lock.getOwner() + ", not " + owner);
        }
    }
}
