/*
 * Boots the demo worker and the lock manager from their descriptions, gives user bob a level on
 * worker names matching demo*, and locks the worker. A client agent starts first and records every
 * status message into a concurrent list. The checks read that list: what the lock manager
 * publishes, and the aggregate a console started later receives. The lock manager is then
 * restarted and the lock re-attached by its token. Finally the lock is destroyed, and the same
 * token must be refused.
 */
package org.galvirio.ccs.subsystem.lockmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo.AgentType;
import org.galvirio.ccs.bus.data.AgentLockInfo;
import org.galvirio.ccs.bus.data.AgentLockInfo.Status;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.messages.StatusLock;
import org.galvirio.ccs.bus.messages.StatusLockAggregate;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.junit.Test;

/** The lock manager started from its description, locking a worker for a user. */
public class LockManagerAgentTest extends CcsTestCaseTemplate {

    /**
     * Written by the messaging listener thread while the test thread streams over it, hence a
     * copy-on-write list.
     */
    private final List<StatusMessage> heard = new CopyOnWriteArrayList<>();

    /**
     * Polls every 20 ms and fails the assertion once 10 s pass. A condition already true returns
     * at once, without any sleep.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in time", System.nanoTime() < end);
            Thread.sleep(20);
        }
    }

    /** The locks the lock manager published, as status and agent. */
    private List<String> published() {
        // Keeps only lock messages whose origin is the lock manager, each rendered as "STATUS
        // agent", e.g. "ACKNOWLEDGED demo-subsystem", in the order heard.
        return heard.stream().filter(m -> m instanceof StatusLock && m.getOriginAgentInfo().getName().equals("lockmanager"))
                .map(m -> ((AgentLockInfo) m.getObject()).getStatus() + " " + ((AgentLockInfo) m.getObject()).getAgentName()).toList();
    }

    @Test
    public void locksAWorkerKeepsTheLockAcrossARestartAndTellsLaterConsoles() throws Exception {
        Agent client = new Agent("lock-client", AgentType.SERVICE);
        client.startAgent();
        // The listener is added before the other agents start, so no publication made during their
        // boot is missed.
        client.getMessagingAccess().addStatusMessageListener(heard::add);
        ConcurrentMessagingUtils cmu = new ConcurrentMessagingUtils(client.getMessagingAccess());
        Subsystem worker = BootUtils.getSubsystemFromFile("DemoConfigurableSubsystem");
        worker.startAgent();
        Subsystem lockManager = BootUtils.getSubsystemFromFile("LockManager");
        lockManager.startAgent();
        Agent console = null;
        try {
            // The pattern reaches demo-subsystem at level 2, as the maxLevel query just below
            // confirms.
            cmu.sendSynchronousCommand(new CommandRequest("lockmanager", "setUser bob \"demo*:2\""));
            cmu.sendSynchronousCommand(new CommandRequest("lockmanager", "saveAllChanges"));
            assertEquals("2", cmu.sendSynchronousCommand(new CommandRequest("lockmanager", "maxLevel bob demo-subsystem")));
            // The returned lock must be acknowledged and carry the user's maximum level of 2.
            AgentLockInfo lock = (AgentLockInfo) cmu.sendSynchronousCommand(new CommandRequest("lockmanager", "lockAgent",
                    new AgentLockInfo("demo-subsystem bob")));
            assertEquals(Status.ACKNOWLEDGED, lock.getStatus());
            assertEquals(2, lock.getMaxLevel());

            // This console starts only after the lock exists, so the aggregate it gets must
            // already hold exactly that one lock.
            console = new Agent("later-console", AgentType.CONSOLE);
            console.startAgent();
            waitUntil(() -> heard.stream().anyMatch(m -> m instanceof StatusLockAggregate
                    && ((AgentLockInfo[]) m.getObject()).length == 1 && ((AgentLockInfo[]) m.getObject())[0].equals(lock)));
            // one publication per change: the request to the worker, then the lock
            waitUntil(() -> published().size() >= 2);
            assertEquals(List.of("REQUESTED demo-subsystem", "ACKNOWLEDGED demo-subsystem"), published());

            // Shuts down the lock manager and boots a fresh one from the same description, so the
            // attach below shows the lock survived the restart.
            lockManager.shutdownAgent();
            lockManager = BootUtils.getSubsystemFromFile("LockManager");
            lockManager.startAgent();
            // Built from the token of the original lock, with status ATTACH and level 0. The
            // returned lock must equal the original.
            AgentLockInfo attach = new AgentLockInfo("demo-subsystem", "bob", lock.getToken(), Status.ATTACH, 0);
            assertEquals(lock, cmu.sendSynchronousCommand(new CommandRequest("lockmanager", "attachLock", attach)));

            cmu.sendSynchronousCommand(new CommandRequest("lockmanager", "destroyLock demo-subsystem bob"));
            waitUntil(() -> published().contains("RELEASED demo-subsystem"));
            // Exactly one RELEASED publication is allowed for the single destroy.
            assertEquals(1, published().stream().filter(p -> p.startsWith("RELEASED")).count());
            // The AssertionError is an Error, so the Exception catch below does not swallow it
            // when the attach wrongly succeeds.
            try {
                cmu.sendSynchronousCommand(new CommandRequest("lockmanager", "attachLock", attach));
                throw new AssertionError("a destroyed lock was attached by its token");
            } catch (Exception x) {
                assertTrue(x.getMessage(), x.getMessage().contains("invalid lock token"));
            }
        } finally {
            // The console is null when a step before its creation failed.
            if (console != null) {
                console.shutdownAgent();
            }
            // Shuts down whichever lock manager instance is current, the restarted one if the test
            // got that far.
            lockManager.shutdownAgent();
            worker.shutdownAgent();
            client.shutdownAgent();
        }
    }
}
