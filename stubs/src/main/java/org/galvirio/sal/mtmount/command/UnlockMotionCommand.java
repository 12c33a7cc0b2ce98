package org.galvirio.sal.mtmount.command;

import org.galvirio.sal.MotionLockCSC;

/** Stand-in for SAL: the MTMount command UnlockMotion. */
public class UnlockMotionCommand extends MotionLockCSC.MotionLockCommand {

    public UnlockMotionCommand() {
        super(false);
    }
}
