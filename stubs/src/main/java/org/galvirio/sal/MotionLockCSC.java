package org.galvirio.sal;

import java.time.Duration;
import java.util.logging.Logger;

/** Stand-in for the mount and rotator CSCs: they keep whether their motion is locked. */
public class MotionLockCSC implements SALHub.CSC {

    private static final Logger LOG = Logger.getLogger(MotionLockCSC.class.getName());
    private final String name;
    private volatile boolean locked;

    public MotionLockCSC(String name) {
        this.name = name;
    }

    /** A command that locks (or unlocks) the motion of a CSC. */
    public abstract static class MotionLockCommand extends SALCommand {

        private final boolean lock;

        protected MotionLockCommand(boolean lock) {
            this.lock = lock;
        }
    }

    @Override
    public void command(SALCommand command, SALCommandResponse response) throws SALException {
        if (!(command instanceof MotionLockCommand)) {
            throw new SALException(name + " does not take " + command);
        }
        response.acknowledge(Duration.ofSeconds(1));
        locked = ((MotionLockCommand) command).lock;
        LOG.info(name + " motion " + (locked ? "locked" : "unlocked"));
        response.complete();
    }

    public boolean isLocked() {
        return locked;
    }
}
