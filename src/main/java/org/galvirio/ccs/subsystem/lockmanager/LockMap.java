/*
 * Keeps one lock per agent name and announces lock changes on the message bus. The four mutators
 * (putIfAbsent, put, remove, compute) change the map while holding this object's monitor. When an
 * acknowledged or legacy-acknowledged lock is added or dropped, each mutator queues a Task on a
 * single daemon thread, which sends a StatusLock message and persists state through the
 * LockManager. setLockManager must be called before any such change, because tasks, publishAll and
 * removeDeadConsoles all read lockMan. The map can be rebuilt from its toString form through the
 * String constructor.
 */
package org.galvirio.ccs.subsystem.lockmanager;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;

import org.galvirio.ccs.bus.data.AgentLockInfo;
import org.galvirio.ccs.bus.data.AgentLockInfo.AgentLockInfoString;
import org.galvirio.ccs.bus.messages.StatusLock;
import org.galvirio.ccs.bus.messages.StatusLockAggregate;
import org.galvirio.ccs.messaging.AgentPresenceManager;
import org.galvirio.ccs.utilities.conv.InputConversionEngine;
import org.galvirio.ccs.utilities.conv.TypeUtils;

public class LockMap {

    /**
     * Keyed by agent name. Values are kept in string-backed wrapper form, which is what toString
     * stringifies and the String constructor converts back.
     */
    private final ConcurrentHashMap<String, AgentLockInfoString> map = new ConcurrentHashMap<>();

    /**
     * With one worker thread, queued Tasks run one at a time in the order the mutators submitted
     * them, so bus messages follow the order of map changes.
     */
    private final transient ExecutorService exec = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.setName("ChangeProcessor");
        return t;
    });

    /**
     * Volatile so the executor thread sees the manager set by setLockManager.
     */
    private transient volatile LockManager lockMan;

    public LockMap() {
    }

    void setLockManager(LockManager man) {
        lockMan = man;
    }

    /**
     * Removes all map entries for CCS shell and GUI clients if the client's
     * agent name does not appear in the list of live messaging clients.
     */
    void removeDeadConsoles() {
        AgentPresenceManager apMan = lockMan.getMessagingAccess().getAgentPresenceManager();
        // The set of connected names is built before taking the monitor, so the presence query
        // does not run while mutators are blocked.
        Set<String> liveAgents = new HashSet<>();
        liveAgents.addAll(apMan.listConnectedAgents()
                .stream()
                .map(a -> a.getName())
                .toList());
        synchronized (this) {
            // Entries are dropped through remove, so a release message is queued for acknowledged
            // locks, as in remove.
            for (Iterator<String> it = map.keySet().iterator(); it.hasNext();) {
                String agent = it.next();
                // Only shell and graphical console clients are pruned; entries for other agents
                // stay even when those agents are disconnected.
                if (agent.startsWith("ccs-shell_") || agent.startsWith("CCS-Graphical-Console_")) {
                    if (!liveAgents.contains(agent)) {
                        // Removing during iteration is allowed because the ConcurrentHashMap
                        // key-set iterator is weakly consistent, and remove re-enters this
                        // object's monitor.
                        remove(agent);
                    }
                }
            }
        }
    }

    /**
     * Returns null when the lock was stored, or the lock already held for that agent when it was
     * not; in that case nothing is announced.
     */
    public AgentLockInfo putIfAbsent(AgentLockInfo lock) {
        String agent = lock.getAgentName();
        AgentLockInfoString value = new AgentLockInfoString(lock);
        synchronized (this) {
            AgentLockInfoString out = map.putIfAbsent(agent, value);
            if (out == null) {
                if (
                        lock.getStatus() == AgentLockInfo.Status.ACKNOWLEDGED ||
                        lock.getStatus() == AgentLockInfo.Status.ACK_LEGACY
                ) {
                    exec.execute(new Task(lock));
                }
                return null;
            } else {
                return out.getLockInfo();
            }
        }
    }

    /**
     * Returns the dropped lock, or null if the agent had none. For an acknowledged lock, a release
     * built from its agent and owner is queued.
     */
    public synchronized AgentLockInfo remove(String agent) {
        AgentLockInfoString out = map.remove(agent);
        if (out != null) {
            AgentLockInfo lock = out.getLockInfo();
            if (lock.getStatus() == AgentLockInfo.Status.ACKNOWLEDGED ||
                lock.getStatus() == AgentLockInfo.Status.ACK_LEGACY) {
                exec.execute(new Task(
                        AgentLockInfo.createRelease(lock.getAgentName(), lock.getOwner())
                    )
                );
            }
            return lock;
        } else {
            return null;
        }
    }

    /**
     * Replaces any existing entry. Only the new lock is announced; unlike compute, no release is
     * queued for the replaced lock.
     */
    public synchronized AgentLockInfo put(AgentLockInfo lock) {
        AgentLockInfoString out = map.put(
                lock.getAgentName(),
                new AgentLockInfoString(lock));
        if (lock.getStatus() == AgentLockInfo.Status.ACKNOWLEDGED || 
            lock.getStatus() == AgentLockInfo.Status.ACK_LEGACY) {
            exec.execute(new Task(lock));
        }
        return out == null ? null : out.getLockInfo();
    }

    /**
     * Reads without taking the monitor, so it may run concurrently with a mutator.
     */
    public AgentLockInfo get(String agent) {
        AgentLockInfoString out = map.get(agent);
        return out == null ? null : out.getLockInfo();
    }

    /**
     * The wrapper records the previous lock, and the released and new locks are announced only if
     * they differ by equals. For example, if the function turns an ACKNOWLEDGED lock into null,
     * one release is queued. If it swaps it for another ACKNOWLEDGED lock, a release and then the
     * new lock are queued, in that order.
     */
    public AgentLockInfo compute(String agent, BiFunction<String, AgentLockInfo, AgentLockInfo> remappingFunction) {
        RemappingFunction f = new RemappingFunction(remappingFunction);
        AgentLockInfo after;
        synchronized (this) {
            AgentLockInfoString s = map.compute(agent, f);
            after = s == null ? null : s.getLockInfo();
            if (!Objects.equals(f.before, after)) {
                if (f.before != null &&
                        (
                            f.before.getStatus() == AgentLockInfo.Status.ACKNOWLEDGED ||
                            f.before.getStatus() == AgentLockInfo.Status.ACK_LEGACY
                        )
                ) {
                    exec.execute(
                            new Task(
                                AgentLockInfo.createRelease(f.before.getAgentName(), f.before.getOwner())
                            )
                    );
                }
                if (after != null &&
                        (
                            after.getStatus() == AgentLockInfo.Status.ACKNOWLEDGED ||
                            after.getStatus() == AgentLockInfo.Status.ACK_LEGACY
                        )
                ) {
                    exec.execute(new Task(after));
                }
            }
        }
        return after;
    }

    public void publishAll() {
        try {
            // The snapshot is taken on the executor thread, so it reflects every Task queued
            // before it.
            exec.execute(() -> {
                // Each stored lock is converted with createInfo before it goes into the aggregate
                // message.
                AgentLockInfo[] locks = map.values().stream().map(s -> AgentLockInfo.createInfo(s.getLockInfo())).toArray(s -> new AgentLockInfo[s]);
                StatusLockAggregate msg = new StatusLockAggregate(locks);
                lockMan.sendStatusMessage(msg);
            });
        } catch (RuntimeException e) {
        }
    }

    @Override
    public String toString() {
        return TypeUtils.stringify(map);
    }

    /**
     * Restores the map contents from their string form.
     */
    public LockMap(String s) {
        this();
        try {
            // The field's generic type is passed to the converter so it rebuilds the map as keys
            // and AgentLockInfoString values.
            Field f = LockMap.class.getDeclaredField("map");
            Type type = f.getGenericType();
            map.putAll((Map) InputConversionEngine.convertArgToType(s, type));
        } catch (NoSuchFieldException e) {
        }
    }

    private class Task implements Runnable {

        private final AgentLockInfo lock;

        Task(AgentLockInfo lock) {
            this.lock = lock;
        }

        @Override
        public void run() {
            // Logs the status, agent, owner and max level, then sends the lock with the current
            // agent state and persists immediately.
            LockManager.log.info(lock.getStatus() + " [" + lock.getAgentName() + " by " + lock.getOwner() + " at " + lock.getMaxLevel() + "]");
            StatusLock msg = new StatusLock(lock);
            msg.setState(lockMan.agentStateService.getState());
            lockMan.aml.sendStatusMessage(msg);
            lockMan.localPersistenceService.persistNow();
        }

    }

    /**
     * Records the lock present before the remapping so compute can compare old and new values
     * while it still holds the monitor.
     */
    private static class RemappingFunction implements BiFunction<String, AgentLockInfoString, AgentLockInfoString> {

        AgentLockInfo before;
        final BiFunction<String, AgentLockInfo, AgentLockInfo> f;

        RemappingFunction(BiFunction<String, AgentLockInfo, AgentLockInfo> f) {
            this.f = f;
        }

        @Override
        public AgentLockInfoString apply(String k, AgentLockInfoString v) {
            before = v == null ? null : v.getLockInfo();
            AgentLockInfo after = f.apply(k, before);
            return after == null ? null : new AgentLockInfoString(after);
        }
    }

}
