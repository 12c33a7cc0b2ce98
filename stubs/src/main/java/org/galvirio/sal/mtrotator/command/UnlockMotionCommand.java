package org.galvirio.sal.mtrotator.command;

import org.galvirio.sal.MotionLockCSC;

/** Stand-in for SAL: the MTRotator command UnlockMotion. */
public class UnlockMotionCommand extends MotionLockCSC.MotionLockCommand {

    public UnlockMotionCommand() {
        super(false);
    }
}
