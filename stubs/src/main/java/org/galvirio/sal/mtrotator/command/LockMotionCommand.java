package org.galvirio.sal.mtrotator.command;

import org.galvirio.sal.MotionLockCSC;

/** Stand-in for SAL: the MTRotator command LockMotion. */
public class LockMotionCommand extends MotionLockCSC.MotionLockCommand {

    public LockMotionCommand() {
        super(true);
    }
}
