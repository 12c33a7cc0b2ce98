/*
 * Sends a fixed sequence of lock and unlock motion commands to the rotator and the mount from a
 * standalone main. The two SAL managers are created with the instance, and lockUnlock passes each
 * command with its manager to execute, which issues it, waits for acknowledgement and then
 * completion, and logs the outcome. Commands run one after another with a five-second pause after
 * each.
 */
package org.galvirio.ccs.subsystem.ocsbridge;

import java.time.Duration;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.sal.SAL;
import org.galvirio.sal.SALCommand;
import org.galvirio.sal.SALCommandResponse;
import org.galvirio.sal.SALEvent;
import org.galvirio.sal.SALException;
import org.galvirio.sal.SALTelemetry;

public class LockUnlockUtils {
    
    private static final Logger LOG = Logger.getLogger(LockUnlockUtils.class.getName());
    
    private final SAL<SALCommand, SALEvent, SALTelemetry> mtrotator = org.galvirio.sal.mtrotator.SALMain.create();
    private final SAL<SALCommand, SALEvent, SALTelemetry> mtmount = org.galvirio.sal.mtmount.SALMain.create();

    LockUnlockUtils() {
    }



    public void execute(SAL<SALCommand, SALEvent, SALTelemetry> mgr, SALCommand cmd) {
        try {
            LOG.log(Level.INFO, "Sending {0}", cmd);
            SALCommandResponse response = mgr.issueCommand(cmd);
            // Waits up to 10 s for the acknowledgement, whose returned duration is the component's
            // estimate of how long the command will take.
            Duration estimatedTime = response.waitForAck(Duration.ofSeconds(10));
            if (estimatedTime != Duration.ZERO) {
                LOG.log(Level.INFO, "Expected command duration {0}", estimatedTime);
            }
            // Allows the estimate plus 10 s of slack, so an estimate of 30 s gives a 40 s
            // completion wait.
            int rc = response.waitForCompletion(estimatedTime.plus(Duration.ofSeconds(10)));
            LOG.log(Level.INFO, "Command complete ack={0}", rc);
        } catch (SALCommandResponse.CommandFailedException ex) {
            LOG.log(Level.SEVERE, "Command failed: errorCode={1}, ack={2}, message={0}", new Object[]{ex.getMessage(), ex.getErrorCode(), ex.getAck()});
        } catch (TimeoutException ex) {
            LOG.log(Level.WARNING, "Timeout while waiting for ack from: {0}", cmd);
        } catch (SALException ex) {
            LOG.log(Level.SEVERE, "Exception executing SAL command: {0}", ex.getMessage());
        }
    }
    
    public static void main(String [] args) throws InterruptedException {
        LockUnlockUtils luu = new LockUnlockUtils();
        luu.lockUnlock();
    }

    private void lockUnlock() throws InterruptedException {
        LOG.log(Level.INFO, "Sending lock to mtrotator");
        // Each command is followed by a fixed 5 s sleep, whatever its outcome.
        execute(mtrotator, new org.galvirio.sal.mtrotator.command.LockMotionCommand());
        Thread.sleep(5000);
        
        LOG.log(Level.INFO, "Sending unlock to mtrotator");
        execute(mtrotator, new org.galvirio.sal.mtrotator.command.UnlockMotionCommand());
        Thread.sleep(5000);
        
        LOG.log(Level.INFO, "Sending lock to mtmount");
        execute(mtmount, new org.galvirio.sal.mtmount.command.LockMotionCommand());
        Thread.sleep(5000);
        
        LOG.log(Level.INFO, "Sending unlock to mtmount");
        execute(mtmount, new org.galvirio.sal.mtmount.command.UnlockMotionCommand());
        Thread.sleep(5000);
    }

}
