package org.galvirio.sal.mtmount.command;

import org.galvirio.sal.MotionLockCSC;

/** Stand-in for SAL: the MTMount command LockMotion. */
public class LockMotionCommand extends MotionLockCSC.MotionLockCommand {

    public LockMotionCommand() {
        super(true);
    }
}
