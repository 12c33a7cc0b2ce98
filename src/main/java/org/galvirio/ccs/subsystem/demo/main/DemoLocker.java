/*
 * Worker subsystem whose commands lock the agent named by demoName, send it a command, and release
 * the lock. loop repeats lock, act and unlock n times. postStart builds the messaging helper from
 * the top-level agent, so actOnDemo can only be used after postStart has run. All commands share
 * the lock service and the target name.
 */
package org.galvirio.ccs.subsystem.demo.main;

import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.AgentLock;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.galvirio.ccs.services.AgentLockService;
import org.galvirio.ccs.services.UnauthorizedLevelException;
import org.galvirio.ccs.services.UnauthorizedLockException;
import org.galvirio.ccs.utilities.logging.Logger;

public class DemoLocker extends Subsystem implements HasLifecycle {
    private final static Logger LOG = Logger.getLogger(DemoLocker.class.getName());

    @LookupField(strategy= LookupField.Strategy.TREE)
    private AgentLockService agentLockService;

    @LookupField(strategy=LookupField.Strategy.TOP)
    private Agent agent;
    private AgentMessagingLayer aml;
    /**
     * Stays null until postStart runs.
     */
    private ConcurrentMessagingUtils cmu;
    /**
     * Target agent name used by every lock, unlock and command call.
     */
    private String demoName = "demo-subsystem";

    
    public DemoLocker(){
        super("demo-locker", AgentInfo.AgentType.WORKER);
    }

    @Override
    public void postStart(){
        aml = agent.getMessagingAccess();
        cmu = new ConcurrentMessagingUtils(aml);
    }

    @Command(type = Command.CommandType.ACTION, autoAck = false, level = 0)
    public void lockDemo() throws Exception {
        try {
            try {
                agentLockService.lockAgent(demoName);
            } catch (Exception e) {
                // Locking failed, attach to the existing lock instead
                agentLockService.attachLock(demoName);
            }
            // A failure from attachLock is not caught here; if it is an authorization exception,
            // the outer catch wraps it.
            LOG.log(Level.INFO,"Locking agent {0}",demoName);
            // Sets the level on the target to 99 once the lock is held or attached.
            agentLockService.setLevelForAgent(demoName, 99);
        } catch (UnauthorizedLevelException | UnauthorizedLockException x) {
            throw new ExecutionException("Failed to lock subsystem " + demoName, x);
        }

    }

    @Command(type = Command.CommandType.ACTION, autoAck = false, level = 0)
    public void actOnDemo() throws Exception {
        try {
            // Sends switchToNormalMode to the target agent and waits for its reply.
            cmu.sendSynchronousCommand(new CommandRequest(demoName, "switchToNormalMode"));
        } catch (Exception x) {
            // ExecutionException instances pass through unchanged; any other exception is wrapped,
            // so callers always see ExecutionException.
            throw (x instanceof ExecutionException ? (ExecutionException) x : new ExecutionException(x));
        }
    }

    @Command(type = Command.CommandType.ACTION, autoAck = false, level = 0)
    public void unlockDemo() throws Exception {
        try {
            agentLockService.unlockAgent(demoName);
            // Logged after unlockAgent returns, so only a successful unlock is logged.
            LOG.log(Level.INFO,"Unlocking agent {0}",demoName);
        } catch (UnauthorizedLockException x) {
            throw new ExecutionException("Failed to unlock subsystem " + demoName, x);
        }
    }

    @Command(type = Command.CommandType.ACTION, autoAck = false, level = 0)
    public void loop(int n) throws Exception {
        // Zero or negative n runs no iterations.
        for (int i = 0; i < n; i++) {
            try{
            System.out.println("loop " + i);

            // Obtain the lock; a failure to lock ends the loop
            try {
                lockDemo();
            } catch (Exception e) {
                System.out.println("lock error " + e);
                // Rethrown to the outer catch, which ends the loop.
                throw e;
            }
            System.out.println("lock " + i);
            AgentLock lock = agentLockService.getLockForAgent(demoName);
            // A missing lock is only reported; the iteration still acts and unlocks.
            if(lock==null){
                System.out.println("oups no lock");
            }else{
                System.out.println("lock " + lock.getToken());
            }
            System.out.println("act " + i);
            
            try {
                actOnDemo();
            } catch (Exception e) {
                // Act failures are printed and swallowed, so the unlock below still runs.
                System.out.println("act error " + e);
            }

            System.out.println("unlock " + i);
            // An unlock failure reaches the outer catch and stops the loop, as a lock failure
            // does.
            unlockDemo();
            
            }catch (Exception e){
                e.printStackTrace();
                break;
            }

        }

    }


}
