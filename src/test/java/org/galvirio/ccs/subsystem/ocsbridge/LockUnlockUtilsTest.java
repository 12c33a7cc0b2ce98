/*
 * Runs the lock tool's lock command, then its unlock command, against the rotator CSC from the SAL
 * hub, and checks the rotator's locked flag after each.
 */
package org.galvirio.ccs.subsystem.ocsbridge;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.sal.MotionLockCSC;
import org.galvirio.sal.SALHub;
import org.galvirio.sal.mtrotator.SALMain;
import org.galvirio.sal.mtrotator.command.LockMotionCommand;
import org.galvirio.sal.mtrotator.command.UnlockMotionCommand;

/** The lock tool's commands lock, then unlock, the rotator. */
public class LockUnlockUtilsTest {

    @Test
    public void lockThenUnlock() {
        LockUnlockUtils tool = new LockUnlockUtils();
        // The rotator is fetched once. The checks rely on this same object reflecting commands
        // sent through each new SALMain below.
        MotionLockCSC rotator = (MotionLockCSC) SALHub.get().getCSC("MTRotator");
        tool.execute(SALMain.create(), new LockMotionCommand());
        Assert.assertTrue(rotator.isLocked());
        tool.execute(SALMain.create(), new UnlockMotionCommand());
        Assert.assertFalse(rotator.isLocked());
    }
}
