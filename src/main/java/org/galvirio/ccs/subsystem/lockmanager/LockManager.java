/*
 * Grants, tracks and releases per-agent locks and manages the table of users' maximum lock levels.
 * A lock request is first reserved under the agent name. For workers that do not advertise the
 * "lockable" property it is acknowledged at once. Otherwise it is broadcast as a status message
 * and awaited for up to 500 ms, while a bus listener records the worker's acknowledgement or
 * rejection and wakes the waiting thread through a per-agent latch. Held locks are indexed by
 * agent name (persisted), by token and in a LockMap; addLock and removeLock keep the three
 * together, and postStart rebuilds the last two from the persisted map. A presence listener
 * resends lock state when agents connect and drops the lock held under a departing console's name.
 * The max-level commands edit a copy of the level map and submit it through the configuration
 * service instead of assigning the field.
 */
package org.galvirio.ccs.subsystem.lockmanager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.ConfigurationService;
import org.galvirio.ccs.PersistencyService;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.AgentInfo.AgentType;
import org.galvirio.ccs.bus.data.AgentLockInfo;
import org.galvirio.ccs.bus.data.AgentLockInfo.AgentLockInfoString;
import org.galvirio.ccs.bus.data.AgentLockInfo.Status;
import org.galvirio.ccs.bus.messages.StatusLock;
import org.galvirio.ccs.bus.messages.StatusLockAggregate;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.command.annotations.Command.CommandCategory;
import org.galvirio.ccs.command.annotations.Command.CommandType;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.Persist;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.messaging.AgentPresenceListener;
import org.galvirio.ccs.messaging.BusMessageFilterFactory;
import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.services.AgentLockService;
import org.galvirio.ccs.services.AgentStateService;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * Main class for the Lock Manager subsystem.
 *
 */
public class LockManager extends Subsystem implements HasLifecycle {

    /**
     * Creates a named Lock Manager subsystem agent.
     * @param name the agent name
     */
    public LockManager(String name) {
        // Only the agent type differs from the generic subsystem constructor; the type is fixed to
        // LOCK_MANAGER for both constructors.
        super(name, AgentType.LOCK_MANAGER);
    }

    /**
     * Creates a Lock Manager subsystem agent with the default name {@code lockmanager}.
     */
    public LockManager() {
        super("lockmanager", AgentType.LOCK_MANAGER);
    }

    /**
     * Shared by the instance methods and the static normalizeLevelsConfig, which logs entries it
     * drops.
     */
    static final Logger log = Logger.getLogger("org.galvirio.ccs.subsystem.lockmanager");
    /**
     * Resolved from this agent's children; supplies the per-user maximum level used when granting
     * and destroying locks.
     */
    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    AgentLockService agentLockService;
    @LookupField(strategy = LookupField.Strategy.TREE)
    AgentStateService agentStateService;
    /**
     * Resolved from the top of the tree; postStart takes the messaging layer from it.
     */
    @LookupField(strategy = LookupField.Strategy.TOP)
    private Agent agent;
    /**
     * Null until postStart, so the listeners and presence checks cannot run before then.
     */
    AgentMessagingLayer aml;
    /**
     * Configured in init to reload the persisted fields at startup and write them at shutdown;
     * also flushed right after each acknowledged lock.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    PersistencyService localPersistenceService;
    /**
     * Primary index and the only persisted one, keyed by the locked agent's name. Besides granted
     * locks it briefly holds the provisional REQUESTED entry that lockAgent reserves before the
     * worker answers, so a second request for the same agent is refused meanwhile.
     */
    @Persist
    volatile ConcurrentHashMap<String, AgentLockInfoString> locksByAgentName
            = new ConcurrentHashMap<>();
    /**
     * Third index kept beside the two maps; it receives this manager in postStart, and by the
     * existing comments it publishes lock grants and releases.
     */
    final LockMap locksMap = new LockMap();
    /**
     * Keys are user IDs and group names prefixed with "@"; normalizeLevelsConfig also adds a
     * plain-name copy of each group. Values map subsystem names or patterns to level strings, and
     * a group name mapped to a blank value records membership in that group.
     */
    @ConfigurationParameter(description = "Map of max levels", maxLength = 150, units = "unitless")
    private volatile Map<String, Map<String, String>> maxLevelMap = new TreeMap<>();
    /**
     * Token index used by attachLock; it is not persisted, so postStart refills it from
     * locksByAgentName.
     */
    ConcurrentHashMap<String, AgentLockInfoString> locksByToken = new ConcurrentHashMap<>();
    /**
     * One latch per agent with a request in flight, keyed by agent name; the status listener
     * ignores lock messages for agents with no entry here.
     */
    ConcurrentHashMap<String, CountDownLatch> latches = new ConcurrentHashMap<>();
    /**
     * Agents that connected without "lockable" set to "true"; lockAgent grants their locks without
     * waiting for an acknowledgement.
     */
    Set<String> lockUnawareWorkers = ConcurrentHashMap.newKeySet();
    /**
     * Set only while lockOrAttach runs on this thread; it makes lockAgent throw instead of
     * refusing when the caller already owns the lock, which is the signal to fall back to
     * attaching.
     */
    private final ThreadLocal<Boolean> executingLockOrAttach = new ThreadLocal<>();

    /**
     * Writes one wrapper into both maps and the lock into the LockMap, replacing any earlier entry
     * for the same agent name or token.
     */
    protected void addLock(AgentLockInfo lock) {
        AgentLockInfoString lis = new AgentLockInfoString(lock);
        locksByAgentName.put(lock.getAgentName(), lis);
        locksByToken.put(lock.getToken(), lis);
        locksMap.put(lock);
    }

    /**
     * A lock without a token, such as the request passed by unlockAgent, is swapped for the stored
     * lock of the same agent so that its token entry can be removed too. When no stored lock
     * exists, nothing is removed.
     */
    protected void removeLock(AgentLockInfo lock) {
        if (lock != null && lock.getToken() == null) {
            AgentLockInfoString known = locksByAgentName.get(lock.getAgentName());
            lock = known == null ? null : known.getLockInfo();
        }
        if (lock != null) {
            locksByAgentName.remove(lock.getAgentName());
            if (lock.getToken() != null) {
                locksByToken.remove(lock.getToken());
            }
            locksMap.remove(lock.getAgentName());
        }
    }

    StatusMessageListener sml = new StatusMessageListener() {
        // Handles only lock messages that come from other agents and that answer a request
        // lockAgent is still waiting on. A REJECTED reply or an acknowledgement for an agent whose
        // stored entry is not REQUESTED clears the latch and the entry; an acknowledgement for a
        // REQUESTED entry replaces it with the acknowledged lock and persists it. In every handled
        // case the waiting thread is woken with countDown.
        @Override
        public void onStatusMessage(StatusMessage msg) {
            Object o = msg.getObject();
            if (!(o instanceof AgentLockInfo)) {
                return;
            }
            AgentLockInfo lock = (AgentLockInfo) o;
            String source = msg.getOriginAgentInfo().getName();
            if (getName().equals(source)) {
                // ignore messages from ourselves
                return;
            }
            log.info("LM got message from " + source + " : " + lock);
            // No latch means lockAgent has already timed out or the message is unsolicited, so the
            // message is dropped without touching any index.
            CountDownLatch latch = latches.get(lock.getAgentName());
            if (latch == null) {
                return;
            }
            // accept ack state
            if ((lock.getStatus() == Status.ACKNOWLEDGED || lock.getStatus() == Status.REJECTED)) {
                // The latch is removed before countDown, so a second reply for the same agent
                // finds no latch and is ignored.
                if (lock.getStatus() == Status.REJECTED) {
                    log.warning("Rejected lock " + lock);
                    latches.remove(lock.getAgentName());
                    removeLock(lock);
                    latch.countDown();
                    return;
                }

                // The acknowledgement must match the provisional entry lockAgent reserved; if it
                // was already removed, for example after a timeout, or is in another state, the
                // reply is treated as stale and the entry is cleared.
                if (!locksByAgentName.containsKey(lock.getAgentName()) || locksByAgentName.get(lock.getAgentName()).getLockInfo().getStatus() != Status.REQUESTED) {
                    log.error("Inconsistent state, received " + lock + " with latch " + latch + " and request " + locksByAgentName.get(lock.getAgentName()));
                    latches.remove(lock.getAgentName());
                    removeLock(lock);
                    latch.countDown();
                    return;
                }
                // save state
                log.info("received acknowledged lock " + lock);
                // The acknowledged lock carries the token, so this also fills the token index and
                // the LockMap, which the provisional entry did not.
                addLock(lock);
                // Written at once so an acknowledged lock survives a crash rather than waiting for
                // the shutdown save.
                localPersistenceService.persistNow();
                // interrupt waiting thread
                latch.countDown();
            }
        }
    };

    AgentPresenceListener apl = new AgentPresenceListener() {
        // Sends a reminder for each connecting agent that already has a lock and records which
        // agents lack the lockable property. If any connecting agent is a console, MCM or OCS
        // bridge, it then sends one aggregate message with info copies of all other stored locks,
        // skipping those just reminded by token.
        @Override
        public void connected(AgentInfo... agents) {
            Set<String> sent = new HashSet<>();
            boolean lockerHasConnected = false;
            for (AgentInfo ai : agents) {
                AgentType tp = ai.getType();
                // One such agent in the batch is enough to trigger the aggregate message; the flag
                // is set once and never cleared in the loop.
                if (!lockerHasConnected && (tp == AgentType.CONSOLE || tp == AgentType.MCM || tp == AgentType.OCS_BRIDGE)) {
                    lockerHasConnected = true;
                }
                AgentLockInfoString lis = locksByAgentName.get(ai.getName());
                AgentLockInfo lockInfo = lis == null ? null : lis.getLockInfo();
                if (lockInfo != null) {
                    // issue alert to state changes if any
                    log.info("refreshing lock, agent just connected " + lockInfo.getAgentName() + " by " + lockInfo.getOwner());
                    // The reminder is built from the stored lock, so the worker learns about a
                    // lock granted or kept while it was away.
                    AgentLockInfo refresh = AgentLockInfo.createReminder(lockInfo);
                    StatusLock msg = new StatusLock(refresh);
                    sendStatusMessage(msg);
                    sent.add(lockInfo.getToken());
                }
                // Anything but the exact string "true", including a missing property, marks the
                // agent as lock-unaware.
                String lockableInfo = ai.getAgentProperty("lockable");
                if (!"true".equals(lockableInfo)) {
                    // no ack needed from this guy
                    lockUnawareWorkers.add(ai.getName());
                }
            }
            if (lockerHasConnected) {
                // a console, mcm or ocs bridge just connected, send it the current locks
                ArrayList<AgentLockInfo> ll = new ArrayList<>();
                for (AgentLockInfoString lis : locksByAgentName.values()) {
                    AgentLockInfo lock = lis.getLockInfo();
                    // Avoids announcing a lock twice in the same call when its agent was in the
                    // connecting batch.
                    if (sent.contains(lock.getToken())) {
                        // one of the lock already refreshed
                        continue;
                    }
                    AgentLockInfo refresh = AgentLockInfo.createInfo(lock);
                    ll.add(refresh);
                }
                AgentLockInfo[] larr = ll.toArray(new AgentLockInfo[0]);
                StatusLockAggregate msg = new StatusLockAggregate(larr);
                sendStatusMessage(msg);
            }
        }

        // Forgets departed agents' lock-unaware flag so a later reconnection is classified again.
        // For a departing console it removes the lock stored under the console's own agent name,
        // if there is one.
        @Override
        public void disconnected(AgentInfo... agents) {
            for (AgentInfo ai : agents) {
                lockUnawareWorkers.remove(ai.getName());
                if (ai.getType() == AgentType.CONSOLE) {
                    // console exited, deleting its locks
                    AgentLockInfo lockInfo = getLockInfo(ai.getName());
                    if (lockInfo != null) {
                        // the lock map publishes the release
                        removeLock(lockInfo);
                    }
                }
            }
        }

    };

    /**
     * Must run before the persisted locksByAgentName is needed, since the automatic setting makes
     * the service load it at startup and save it at shutdown.
     */
    @Override
    public void init() {
        // load persisted locks at startup and persist them at shutdown
        boolean loadAtStartup = true;
        boolean persistAtShutdown = true;
        localPersistenceService.setAutomatic(loadAtStartup, persistAtShutdown);
    }

    /**
     * Runs after configuration has been applied, so the stored level map is replaced by its
     * parsed, cleaned form with group copies added.
     */
    @Override
    public void postInit() {
        maxLevelMap = normalizeLevelsConfig(maxLevelMap);
    }

    /**
     * Registers the listeners only after the messaging layer exists, then rebuilds the token index
     * and the LockMap from the persisted name index. Entries without a token and entries for shell
     * or graphical console agents that are no longer present are dropped instead.
     */
    @Override
    public void postStart() {
        aml = agent.getMessagingAccess();
        locksMap.setLockManager(this);
        aml.addStatusMessageListener(sml, BusMessageFilterFactory.embeddedObjectClass(AgentLockInfo.class));
        aml.getAgentPresenceManager().addAgentPresenceListener(apl);
        // Removing from a ConcurrentHashMap while iterating its values is allowed; the iterator is
        // weakly consistent and does not throw.
        for (AgentLockInfoString lis : locksByAgentName.values()) {
            AgentLockInfo lock = lis.getLockInfo();
            String agentName = lock.getAgentName();
            // Console agents are recognised only by these two name prefixes; a console lock is
            // kept only if that agent is currently present.
            boolean deadConsole = agentName.startsWith("ccs-shell_")
                    || agentName.startsWith("CCS-Graphical-Console_");
            if (deadConsole) {
                deadConsole = !aml.getAgentPresenceManager().agentExists(agentName);
            }
            String token = lock.getToken();
            // A persisted entry without a token is a request that was never acknowledged, so it is
            // discarded rather than indexed.
            if (token != null && !deadConsole) {
                // re-index
                locksByToken.put(token, lis);
                locksMap.put(lock);
            } else {
                // remove spurious lock entry
                locksByAgentName.remove(agentName);
            }
        }
    }

    /**
     * Removes any user's lock on an agent, provided the caller has a maximum level of at least 1
     * on that agent. Because autoAck is off, exactly one of sendAck or sendNack is sent on each
     * path.
     */
    @Command(type = CommandType.QUERY,
            category = CommandCategory.SYSTEM,
            description = "destroys a lock",
            level = 0, autoAck = false)
    public void destroyLock(@Argument(name = "agentName", description = "agent name") String agentName, String userId) {

        log.debug("got destroy command for " + agentName + " from " + userId);

        AgentLockInfo lockInfo = getLockInfo(agentName);
        if (lockInfo == null) {
            sendNack("The subsystem is not locked.");
            return;
        }
        // The level check uses the caller's ID, not the lock's owner, so an authorised user can
        // destroy someone else's lock.
        if (agentLockService.getMaxLevel(userId, lockInfo.getAgentName()) < 1) {
            sendNack("User " + userId + " is not authorized to destroy locks.");
            return;
        }

        // Acknowledged before removal, so the caller is answered even though the release is
        // published afterwards.
        sendAck(null);

        // the lock map publishes the release
        removeLock(lockInfo);
    }

    /**
     * Validates the request, reserves the agent name and obtains the granted lock. The lock is
     * granted directly for lock-unaware workers, or otherwise after waiting for the worker's
     * reply. Returns the acknowledged lock, or null after a nack, a lost race for the name or a
     * missing acknowledgement.
     */
    @Command(type = CommandType.QUERY,
            category = CommandCategory.SYSTEM,
            description = "lock a subsystem",
            level = 0, autoAck = false)
    public AgentLockInfo lockAgent(@Argument(name = "lock", description = "Lock request") AgentLockInfo lock) {

        log.debug("got lock command for " + lock.getAgentName() + " from " + lock.getOwner());

        if (lock.getOwner() == null) {
            sendNack("Cannot lock with null user.");
            return null;
        }

        if (lock.getStatus() != Status.REQUESTED) {
            sendNack("Lock request with bad status " + lock.getStatus());
            return null;
        }

        // An existing lock refuses the request whether it belongs to another user or to the
        // caller; only under lockOrAttach does the caller's own lock produce an exception instead
        // of a nack.
        AgentLockInfo lockInfo = getLockInfo(lock.getAgentName());
        if (lockInfo != null) {
            if (!lock.getOwner().equals(lockInfo.getOwner())) {
                sendNack("Lock is owned by another user: " + lockInfo.getOwner());
                return null;
            } else if (executingLockOrAttach.get() == null) {
                sendNack("You already own the lock, please use \"attachLock " + lockInfo.getAgentName() + "\"");
                return null;
            } else {
                // Caught by lockOrAttach, which then attaches to the existing lock instead.
                throw new IllegalStateException();
            }
        }

        // The command is acknowledged before the worker has answered, so a later failure reaches
        // the caller only as a null result.
        sendAck(null);

        // it's free, lock it in anticipation
        AgentLockInfoString old = locksByAgentName.putIfAbsent(lock.getAgentName(), new AgentLockInfoString(lock));
        // putIfAbsent closes the window between the check above and the reservation; a concurrent
        // request that reserved first wins, and this one returns null without a nack after the ack
        // already sent.
        if (old != null) {
            return null;
        }

        // now must inform the worker
        AgentLockInfo updatedLock = null;

        // Workers that never send an acknowledgement get a locally made acknowledged lock at the
        // owner's maximum level, fully indexed by addLock.
        if (lockUnawareWorkers.contains(lock.getAgentName())) {
            // will not receive ack
            updatedLock = AgentLockInfo.createAcknowledgeLegacy(lock, agentLockService.getMaxLevel(lock.getOwner(), lock.getAgentName()));
            // the lock map publishes it
            addLock(updatedLock);
        } else {
            // Registered before the request is sent, so a fast reply from the worker always finds
            // its latch.
            CountDownLatch latch = new CountDownLatch(1);
            AgentLockInfo lockRequest = AgentLockInfo.createLockRequest(lock, agentLockService.getMaxLevel(lock.getOwner(), lock.getAgentName()));
            // Keyed by agent name; a second latch for the same agent would replace this one, but
            // the reservation above prevents concurrent requests for one agent.
            latches.put(lockRequest.getAgentName(), latch);

            StatusLock msg = new StatusLock(lockRequest);
            sendStatusMessage(msg);
            log.info("sent message, waiting. Level: " + lockRequest.getMaxLevel());

            // wait for ack
            try {
                // The timeout result is ignored: whether the lock was granted is read back from
                // the name index afterwards, which the listener updates before counting down.
                latch.await(500L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                e.printStackTrace();
            }
            // After an acknowledgement this is the acknowledged lock; after a rejection, an
            // inconsistency or an unanswered request, it is null or still the provisional
            // REQUESTED entry.
            updatedLock = getLockInfo(lock.getAgentName());
            if (updatedLock != null && updatedLock.getStatus() != Status.ACKNOWLEDGED) {
                // no ack received in time, drop the provisional lock
                log.info("did not receive ack for" + updatedLock + " status " + updatedLock.getStatus());
                // Only the name index held the provisional entry, so removing it here frees the
                // agent for a new request.
                locksByAgentName.remove(updatedLock.getAgentName());
                updatedLock = null;
            }

            if (updatedLock != null) {
                log.info("got lock ack " + updatedLock + " token " + updatedLock.getToken());
            }
            assert updatedLock == null || updatedLock.getStatus() == Status.ACKNOWLEDGED;
            // Dropping the latch makes any late reply for this request ignored by the status
            // listener.
            latches.remove(lock.getAgentName());
        }

        return updatedLock;
    }

    /**
     * Releases a lock only for its owner, and only when the request's status is RELEASED. The
     * request itself may lack a token, in which case removeLock resolves it by agent name.
     */
    @Command(type = CommandType.QUERY,
            category = CommandCategory.SYSTEM,
            description = "unlock a subsystem",
            level = 0, autoAck = false)
    public void unlockAgent(@Argument(name = "lock", description = "Unlock request") AgentLockInfo lock) {

        log.info("got unlock command for " + lock.getAgentName() + " from " + lock.getOwner());

        if (lock.getStatus() != Status.RELEASED) {
            sendNack("Lock request with bad status " + lock.getStatus());
            return;
        }

        AgentLockInfo lockInfo = getLockInfo(lock.getAgentName());
        if (lockInfo == null) {
            sendNack("The subsystem is not locked.");
            return;
        }
        // The stored owner is compared, so a lock with a null owner would throw here; lockAgent
        // refuses null owners, so stored locks normally have one.
        if (!lockInfo.getOwner().equals(lock.getOwner())) {
            sendNack("Lock is owned by another user: " + lockInfo.getOwner());
            return;
        }

        sendAck(null);

        // the lock map publishes the release
        removeLock(lock);
    }

    /**
     * Lets the owner of an existing lock take it up again, found by token when one is given,
     * otherwise by agent name. After the ownership check the attach request is broadcast and the
     * stored lock, with its token, is returned to the caller.
     */
    @Command(type = CommandType.QUERY,
            category = CommandCategory.SYSTEM,
            description = "attach a locked subsystem",
            level = 0, autoAck = false)
    public AgentLockInfo attachLock(@Argument(name = "lock", description = "Attach request") AgentLockInfo lock) {

        log.info("got attach command for " + lock.getAgentName() + " from " + lock.getOwner());

        if (lock.getStatus() != Status.ATTACH) {
            sendNack("Lock request with bad status " + lock.getStatus());
            return null;
        }

        AgentLockInfo knownLock = null;
        // With a token, the agent name is optional, but if given it must name the same agent as
        // the token's lock.
        if (lock.getToken() != null) {
            // attach with token, faster and safer
            AgentLockInfoString byToken = locksByToken.get(lock.getToken());
            knownLock = byToken == null ? null : byToken.getLockInfo();
            if (knownLock == null) {
                sendNack("invalid lock token " + lock.getToken());
                return null;
            }
            if (lock.getAgentName() != null
                    && !lock.getAgentName().equals(knownLock.getAgentName())) {
                sendNack("inconsistent agent name for lock: " + lock.getToken()
                        + " " + lock.getAgentName() + " " + knownLock.getAgentName());
                return null;
            }
        } else {
            // attach by name
            if (lock.getAgentName() == null) {
                sendNack("Invalid lock info, no token, no agentName");
                return null;
            }
            // By name, a provisional REQUESTED entry is also found, so attaching can succeed
            // before the worker has acknowledged.
            AgentLockInfoString ls = locksByAgentName.get(lock.getAgentName());
            if (ls != null) {
                knownLock = ls.getLockInfo();
            }
        }
        if (knownLock == null) {
            sendNack("The subsystem is not locked.");
            return null;
        }
        // The owner of the request is compared with the stored owner, so a null owner in the
        // request is refused as another user.
        if (!knownLock.getOwner().equals(lock.getOwner())) {
            sendNack("Lock is owned by another user: " + knownLock.getOwner());
            return null;
        }

        // The request, not the stored lock, is broadcast, so listeners see the ATTACH status.
        StatusLock msg = new StatusLock(lock);

        sendStatusMessage(msg);

        sendAck(null);

        // accept it and return to the user, that takes care of the rest
        return knownLock;
    }

    /**
     * Broadcasts the detach request as given, without checking owner, status or whether the lock
     * exists, and leaves the stored lock untouched. It uses the default acknowledgement because
     * autoAck is not turned off.
     */
    @Command(type = CommandType.QUERY,
            category = CommandCategory.SYSTEM,
            description = "detach a locked subsystem",
            level = 0)
    public void detachLock(@Argument(name = "lock", description = "Detach request") AgentLockInfo lock) {

        log.info("got detach command for " + lock.getAgentName() + " from " + lock.getOwner());

        StatusLock msg = new StatusLock(lock);

        sendStatusMessage(msg);
    }

    /**
     * Tries lockAgent with the thread-local flag set; when the caller already owns the lock,
     * lockAgent throws and an attach request built from the same lock is passed to attachLock. Any
     * other nack from lockAgent is returned as its null result without attaching.
     */
    @Command(type = CommandType.QUERY,
            category = CommandCategory.SYSTEM,
            description = "lock a subsystem, or attach a lock if it already exists",
            level = 0, autoAck = false)
    public AgentLockInfo lockOrAttach(@Argument(name = "lock", description = "Lock request") AgentLockInfo lock) {
        log.info("got lockOrAttach command for " + lock.getAgentName() + " from " + lock.getOwner());
        // The flag must be set before lockAgent reads it, since lockAgent only throws when it is
        // non-null.
        executingLockOrAttach.set(true);

        try {
            return lockAgent(lock);
        } catch (IllegalStateException x) {
            AgentLockInfo request = AgentLockInfo.createAttachRequest(lock, lock);
            return attachLock(request);
        } finally {
            // Cleared even on failure so a later direct lockAgent call on a reused thread gets the
            // normal nack instead of an exception.
            executingLockOrAttach.set(null);
        }
    }

    /**
     * Reads only the name index, so provisional REQUESTED entries count as locks for every caller
     * of this method.
     */
    private AgentLockInfo getLockInfo(String agentName) {
        AgentLockInfoString lockInfoString = locksByAgentName.get(agentName);
        return lockInfoString == null ? null : lockInfoString.getLockInfo();
    }

    /**
     * Delegates to the static AgentLockService lookup over the current level map, so it reflects
     * the latest configuration change.
     */
    @Command(type = CommandType.QUERY,
            category = CommandCategory.SYSTEM,
            description = "for the given user, returns a map of name or name wildcard to maximum allowed level",
            level = 0, autoAck = false)
    public Map<String, Integer> getMaxLevelUser(@Argument(name = "user", description = "User ID") String user) {
        Map<String, Integer> out = AgentLockService.getMaxLevelsUser(user, maxLevelMap);
        log.fine("Responding to getMaxLevelUser with " + out);
        return out;
    }

    /**
     * Same lookup as getMaxLevelUser but grouped by user for one subsystem.
     */
    @Command(type = CommandType.QUERY,
            category = CommandCategory.SYSTEM,
            description = "for the given agent, returns a map of users to maximum allowed levels",
            level = 0, autoAck = false)
    public Map<String, Integer> getMaxLevelSubsystem(@Argument(name = "subsystem", description = "Subsystem name") String subsystem) {
        Map<String, Integer> out = AgentLockService.getMaxLevelsSubsystem(subsystem, maxLevelMap);
        log.fine("Responding to getMaxLevelSubsystem with " + out);
        return out;
    }

    /**
     * Same as the three-argument form with an empty subsystem pattern, which keeps every entry.
     */
    @Command(type = CommandType.QUERY,
            category = CommandCategory.USER,
            description = "Prints maximum authorized lock levels for the specified user",
            level = 0, autoAck = false)
    public String printMaxLevels(
            @Argument(name = "user", description = "User ID or group name. Leave empty to print max levels for all users.", defaultValue = "") String user,
            @Argument(name = "expand", description = "If true, any groups the user belongs to are expanded, and actual max levels for subsystems are printed.", defaultValue = "false") boolean expand) {
        return printMaxLevels(user, "", expand);
    }

    /**
     * Formats the level map three ways: expanded, as computed levels per user; unexpanded for all
     * keys, as separate group and user sections; or the raw entries of one user or group. Each
     * result is filtered by the subsystem pattern through restrict.
     */
    @Command(type = CommandType.QUERY,
            category = CommandCategory.USER,
            description = "Prints maximum authorized lock levels for the specified user, for the subsystems that fit a pattern",
            level = 0, autoAck = false)
    public String printMaxLevels(
            @Argument(name = "user", description = "User ID or group name. Leave empty to print max levels for all users.") String user,
            @Argument(name = "subsystem", description = "Subsystem name or pattern. Leave empty for all subsystems.") String subsystem,
            @Argument(name = "expand", description = "If true, any groups the user belongs to are expanded, and actual max levels for subsystems are printed.") boolean expand) {
        // An empty map gives an empty string before the user argument is checked, so an unknown
        // user is not reported in that case.
        if (maxLevelMap.isEmpty()) {
            return "";
        }
        // A null user is treated like an empty one, meaning all users.
        user = user == null ? "" : user.strip();
        if (expand) {
            if (user.isEmpty()) {
                LinkedList<String> users = new LinkedList<>();
                for (String u : maxLevelMap.keySet()) {
                    // Skips the plain-name copies of groups so each group is listed once, under
                    // its "@" key.
                    if (maxLevelMap.containsKey("@" + u)) {
                        continue;
                    }
                    Map<String, Integer> userMap = restrict(getMaxLevelUser(u), subsystem);
                    StringBuilder sb = new StringBuilder();
                    sb.append(u).append(" : [");
                    sb.append(String.join(", ", userMap.entrySet().stream().map(e -> e.getKey() + " : " + e.getValue()).toList()));
                    sb.append("]");
                    users.add(sb.toString());
                }
                return String.join(System.lineSeparator(), users);
            }
            Map<String, Integer> userMap = restrict(getMaxLevelUser(user), subsystem);
            return String.join(System.lineSeparator(), userMap.entrySet().stream().map(e -> e.getKey() + " : " + e.getValue()).toList());
        }
        // Without expansion and without a user, entries are shown as stored, with groups listed
        // first under their names without the "@" prefix.
        if (user.isEmpty()) {
            Map<String, Map<String, String>> groups = new TreeMap<>();
            Map<String, Map<String, String>> users = new TreeMap<>();
            maxLevelMap.forEach((k, levels) -> {
                if (k.startsWith("@")) {
                    groups.put(k.substring(1), levels);
                } else {
                    users.put(k, levels);
                }
            });
            StringBuilder sb = new StringBuilder();
            sb.append("Groups:").append(System.lineSeparator());
            groups.forEach((k, levels) -> sb.append("  ").append(k).append(" : ").append(AgentLockService.User.levelsToString(restrict(levels, subsystem), true)).append(System.lineSeparator()));
            sb.append("Users:").append(System.lineSeparator());
            // Plain-name copies of groups would otherwise appear again among the users.
            groups.keySet().forEach(key -> users.remove(key));
            users.forEach((k, levels) -> sb.append("  ").append(k).append(" : ").append(AgentLockService.User.levelsToString(restrict(levels, subsystem), true)).append(System.lineSeparator()));
            return sb.toString();
        }
        // An explicit user must be an exact key; a group can be given with the "@" prefix or by
        // its plain-name copy.
        Map<String, String> v = maxLevelMap.get(user);
        if (v == null) {
            throw new IllegalArgumentException("No such user or group: " + user);
        }
        return AgentLockService.User.levelsToString(restrict(v, subsystem), false);
    }

    /** The levels whose pattern and the subsystem pattern fit each other, and the included groups; all for an empty pattern. */
    private static <V> Map<String, V> restrict(Map<String, V> levels, String subsystem) {
        String p = subsystem == null ? "" : subsystem.strip();
        Map<String, V> out = new LinkedHashMap<>();
        levels.forEach((k, v) -> {
            // Blank values are group memberships, so they are kept regardless of the pattern. A
            // level entry is kept when either its key or the given pattern matches the other,
            // which lets a specific subsystem select a wildcard entry and a wildcard select
            // specific entries.
            if (p.isEmpty() || v.toString().isBlank() || AgentLockService.matches(k, p) || AgentLockService.matches(p, k)) {
                out.put(k, v);
            }
        });
        return out;
    }

    /**
     * With blank maxLevels it removes the user, and throws if the user is absent. Otherwise it
     * parses the string, so a malformed one throws before the configuration changes, and stores
     * it, reporting Added or Modified by whether the key existed.
     */
    @Command(type = CommandType.QUERY,
            category = CommandCategory.USER,
            description = "Adds, removes, or modifies an authorized user.",
            level = 2, autoAck = false)
    public String setUser(
            @Argument(name = "user", description = "User ID") String user,
            @Argument(name = "maxLevels", description = "Group name, or a map of subsystem names to maximum allowed levels.") String maxLevels) {
        user = user.strip();
        // A copy is edited so the live map is never changed in place; the new map takes effect
        // only through the configuration change below.
        TreeMap<String, Map<String, String>> config = new TreeMap<>(maxLevelMap);
        String out = "";
        // A null or blank string means removal, not an empty level map.
        if (maxLevels == null || maxLevels.isBlank()) {
            Map<String, String> v = config.remove(user);
            if (v == null) {
                throw new IllegalArgumentException("No such user: " + user);
            }
            out = "Removed user " + user + ".";
        } else {
            Map<String, String> v = AgentLockService.User.levelsFromString(maxLevels);
            StringBuilder sb = new StringBuilder(config.put(user, v) == null ? "Added" : "Modified");
            out = sb.append(" user ").append(user).append(" : ").append(AgentLockService.User.levelsToString(v, true)).toString();
        }
        // Submitting the whole map replaces the parameter at once, so readers see either the old
        // or the new table.
        getAgentService(ConfigurationService.class).change("/", "maxLevelMap", config);
        return out;
    }

    /**
     * Groups are written under both the "@" key and the plain name, matching the copies
     * normalizeLevelsConfig creates. With blank maxLevels both keys are removed, and the removal
     * result for the plain name decides whether the group was found.
     */
    @Command(type = CommandType.QUERY,
            category = CommandCategory.USER,
            description = "Adds, removes, or modifies a group of authorized users.",
            level = 2, autoAck = false)
    public String setGroup(
            @Argument(name = "group", description = "Group name") String group,
            @Argument(name = "maxLevels", description = "String representation of a map of subsystem names to maximum allowed levels. Leave empty to delete the group.") String maxLevels) {
        group = group.strip();
        TreeMap<String, Map<String, String>> config = new TreeMap<>(maxLevelMap);
        String out = "";
        if (maxLevels == null || maxLevels.isBlank()) {
            // Both removals always run, so a stray "@" entry is cleared even when the plain copy
            // is missing.
            Map<String, String> v = config.remove("@" + group); // remove the duplicate entry too
            v = config.remove(group);
            if (v == null) {
                throw new IllegalArgumentException("No such group: " + group);
            }
            out = "Removed group " + group + ".";
        } else {
            Map<String, String> v = AgentLockService.User.levelsFromString(maxLevels);
            // The plain copy is written first; the "@" write's previous value decides Added or
            // Modified.
            config.put(group, v);
            StringBuilder sb = new StringBuilder(config.put("@" + group, v) == null ? "Added" : "Modified");
            out = sb.append(" group ").append(group).append(" : ").append(AgentLockService.User.levelsToString(v, true)).toString();
        }
        getAgentService(ConfigurationService.class).change("/", "maxLevelMap", config);
        return out;
    }

    /**
     * Finds the user, or else the "@" group key, removes any existing entry for the subsystem and
     * appends the new subsystem:level pair. The result is re-parsed, so an invalid level throws
     * before the configuration changes, and it is copied to a group's other key so both stay
     * identical.
     */
    @Command(type = CommandType.QUERY,
            category = CommandCategory.USER,
            description = "Modifies maximum level settings of an authorized user or group by setting explicit level for the specified subsystem.",
            level = 2, autoAck = false)
    public String setMaxLevel(
            @Argument(name = "user", description = "Existing user ID or group name") String user,
            @Argument(name = "subsystem", description = "Subsystem name or a wildcard") String subsystem,
            @Argument(name = "maxLevel", description = "Maximum allowed level.") String maxLevel) {
        user = user.strip();
        subsystem = subsystem.strip();
        maxLevel = maxLevel.strip();
        TreeMap<String, Map<String, String>> config = new TreeMap<>(maxLevelMap);
        // does user exists?
        String k = user;
        // A plain name is tried first; for a group this finds its plain-name copy, and the "@"
        // copy is then updated by the branch below.
        Map<String, String> v = config.get(k);
        if (v == null) {
            // probably group instead of a user?
            k = "@" + k;
            v = config.get(k);
        }
        if (v == null) {
            throw new IllegalArgumentException("No such user or group: " + user);
        }
        // Copied because the stored map belongs to the live configuration and must not change
        // before the configuration service applies the edit.
        v = new LinkedHashMap<>(v);
        v.remove(subsystem);
        // normalize the string
        String s = AgentLockService.User.levelsToString(v, false);
        // parse it, just to check, and
        v = AgentLockService.User.levelsFromString(s + "," + subsystem + ":" + maxLevel);
        // save the change in the config
        config.put(k, v);
        // Here k is a plain name with a group copy, e.g. "shifters" when "@shifters" also exists,
        // so both keys receive the new levels.
        if (config.containsKey("@" + k)) {
            // save also the duplicate
            config.put("@" + k, v);
        } else if (k.startsWith("@") && config.containsKey(k.substring(1))) {
            // Reached when the group was found only by its "@" key; the plain copy, if present, is
            // updated to match.
            config.put(k.substring(1), v);
        }
        // changing the config notifies all components about the change
        getAgentService(ConfigurationService.class).change("/", "maxLevelMap", config);
        return (k.startsWith("@") ? "Group" : "User") + " : " + AgentLockService.User.levelsToString(v, true);
    }

    /**
     * Adds membership as an entry mapping the group name to an empty level. An unknown user is
     * created with that single entry; an existing one keeps its other entries.
     */
    @Command(type = CommandType.QUERY,
            category = CommandCategory.USER,
            description = "Adds new or existing user to the specified group.",
            level = 2, autoAck = false)
    public String addUserToGroup(String user, String group) {
        user = user.strip();
        group = group.strip();
        // Only groups present under their "@" key are accepted, so a plain-name-only entry does
        // not count as a group.
        if (!maxLevelMap.containsKey("@" + group)) {
            return "No such group.";
        }
        // Prevents writing levels under a name that is also a group's plain-name copy.
        if (maxLevelMap.containsKey("@" + user)) {
            return "A user cannot have the same name as a group.";
        }
        TreeMap<String, Map<String, String>> config = new TreeMap<>(maxLevelMap);
        Map<String, String> v = config.get(user);
        if (v == null) {
            v = new LinkedHashMap<>();
            v.put(group, "");
        } else {
            // The appended "group:" entry has an empty level, which parsing keeps as a membership
            // rather than a numeric limit.
            String s = AgentLockService.User.levelsToString(v, false);
            v = AgentLockService.User.levelsFromString(s + "," + group + ":");
        }
        config.put(user, v);
        getAgentService(ConfigurationService.class).change("/", "maxLevelMap", config);
        return user + " : " + AgentLockService.User.levelsToString(v, true);
    }

    /**
     * Removes only a membership entry, meaning a group name mapped to an empty string. A user left
     * with no entries is deleted altogether; a group name carrying a level is reported as not a
     * membership.
     */
    @Command(type = CommandType.QUERY,
            category = CommandCategory.USER,
            description = "Removes a user from the specified group.",
            level = 2, autoAck = false)
    public String removeUserFromGroup(String user, String group) {
        user = user.strip();
        group = group.strip();
        if (!maxLevelMap.containsKey("@" + group)) {
            return "No such group.";
        }
        Map<String, String> v = maxLevelMap.get(user);
        if (v == null) {
            return "No such user.";
        }
        v = new LinkedHashMap<>(v);
        // Map.remove with a value removes only when the value is exactly "", so level entries with
        // the same key are left alone.
        if (v.remove(group, "")) {
            TreeMap<String, Map<String, String>> config = new TreeMap<>(maxLevelMap);
            String out;
            // An empty user would have no levels at all, so the key is removed instead of storing
            // an empty map.
            if (v.isEmpty()) {
                config.remove(user);
                out = "Removed user " + user + ".";
            } else {
                config.put(user, v);
                out = user + " : " + AgentLockService.User.levelsToString(v, true);
            }
            getAgentService(ConfigurationService.class).change("/", "maxLevelMap", config);
            return out;
        } else {
            return "User " + user + " is not in group " + group;
        }
    }

    /**
     * Lists only "@" keys, with the prefix stripped, so each group appears once despite its
     * plain-name copy.
     */
    @Command(type = CommandType.QUERY,
            category = CommandCategory.USER,
            description = "Lists groups of authorized users.",
            level = 0, autoAck = false)
    public String groups() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Map<String, String>> e : maxLevelMap.entrySet()) {
            String group = e.getKey();
            if (group.startsWith("@")) {
                sb.append(group.substring(1))
                        .append(" : ")
                        .append(AgentLockService.User.levelsToString(e.getValue(), true))
                        .append(System.lineSeparator());
            }
        }
        return sb.toString();
    }

    /**
     * Finds every user who belongs to the group, directly or through nested groups, and returns
     * the names sorted, comma-separated and ending with a period. An unknown group throws.
     */
    @Command(type = CommandType.QUERY,
            category = CommandCategory.USER,
            description = "Lists users in the specified group.",
            level = 0, autoAck = false)
    public String group(
            @Argument(name = "group", description = "Group name") String group) {
        group = group.strip();
        // Accepts the group name with or without the "@" prefix; key always carries it.
        String key = group.startsWith("@") ? group : "@" + group;
        if (maxLevelMap.get(key) == null) {
            throw new IllegalArgumentException("No such group: " + group);
        }
        // inefficient, but that's OK for now
        Set<String> users = new TreeSet<>();
        for (Map.Entry<String, Map<String, String>> e : maxLevelMap.entrySet()) {
            String user = e.getKey();
            // Group entries and their plain-name copies are skipped so only real users are
            // reported.
            if (user.startsWith("@")) {
                continue;
            }
            if (maxLevelMap.containsKey("@" + user)) {
                continue;
            }
            List<Map.Entry<String, String>> entries = new LinkedList<>();
            entries.addAll(e.getValue().entrySet());
            // process nested groups
            HashSet<String> groups = new HashSet<>();
            // Walks the user's entries from the end; ListIterator.add inserts before the cursor,
            // so the entries of a nested group added here are returned by the next previous calls
            // and are explored before the remaining earlier entries.
            for (ListIterator<Map.Entry<String, String>> it = entries.listIterator(entries.size()); it.hasPrevious();) {
                Map.Entry<String, String> ee = it.previous();
                String g = ee.getKey();
                // Entries with a level are limits, not memberships, and cannot lead to the group.
                if (!ee.getValue().isBlank()) {
                    continue; // level-specific subsystem parameter
                }
                // Each nested group is expanded once per user, which also stops cycles between
                // groups from looping forever.
                if (groups.contains(g)) {
                    continue;
                }
                // A match stops the walk for this user; the TreeSet keeps the result sorted and
                // free of duplicates.
                if (g.equals(key.substring(1))) {
                    users.add(user);
                    break;
                }
                Map<String, String> settingsForGroup = maxLevelMap.get("@" + g);
                if (settingsForGroup != null) {
                    // A membership in a name that has no "@" entry is simply not expanded.
                    settingsForGroup.entrySet().forEach(groupEntry -> it.add(groupEntry));
                    groups.add(g);
                }
            }
        }
        return String.join(", ", users) + ".";
    }

    /**
     * Requires both arguments to be non-blank and returns the level computed by the agent lock
     * service as a decimal string.
     */
    @Command(type = CommandType.QUERY,
            category = CommandCategory.USER,
            description = "Prints maximum level of an authorized user or group for the specified subsystem.",
            level = 0, autoAck = false)
    public String maxLevel(
            @Argument(name = "user", description = "User ID or group name") String user,
            @Argument(name = "subsystem", description = "Subsystem name. If empty, print the entire map.") String subsystem) {
        if (user == null || user.isBlank()) {
            throw new IllegalArgumentException("User not specified");
        }
        if (subsystem == null || subsystem.isBlank()) {
            throw new IllegalArgumentException("Subsystem not specified");
        }
        return Integer.toString(agentLockService.getMaxLevel(user, subsystem));
    }

    /**
     * Rebuilds the level map by printing and re-parsing each entry, so every value ends up in
     * canonical form, then adds plain-name copies of the groups. Entries that fail to parse are
     * logged and left out rather than failing startup.
     */
    static TreeMap<String, Map<String, String>> normalizeLevelsConfig(Map<String, Map<String, String>> config) {
        // clean the configuration: attempt to parse, then print
        TreeMap<String, Map<String, String>> out = new TreeMap<>();
        config.forEach((user, v) -> {
            // Keys are stripped, so two keys differing only in surrounding spaces collapse to one,
            // the later one in iteration order winning.
            user = user.strip();
            try {
                // The round trip both validates the entry and normalizes its spelling;
                // IllegalArgumentException is the failure the catch below expects from parsing.
                v = AgentLockService.User.levelsFromString(AgentLockService.User.levelsToString(v, false));
                out.put(user, v);
            } catch (IllegalArgumentException e) {
                log.warning("Ignoring invalid max levels for " + user + ": " + e.getMessage());
            }
        });
        // duplicate the groups for human readability
        return duplicateGroups(out);
    }

    /**
     * For each "@" key, also stores the same value object under the name without the prefix, so
     * both keys share one map until the next edit replaces them.
     */
    @Deprecated
    private static TreeMap<String, Map<String, String>> duplicateGroups(Map<String, Map<String, String>> config) {
        TreeMap<String, Map<String, String>> out = new TreeMap<>();
        config.forEach((key, value) -> {
            out.put(key, value);
            if (key.startsWith("@")) {
                out.put(key.substring(1), value);
            }
        });
        return out;
    }

}
