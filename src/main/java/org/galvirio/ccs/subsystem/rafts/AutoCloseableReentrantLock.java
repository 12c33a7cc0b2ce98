package org.galvirio.ccs.subsystem.rafts;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A reentrant lock that is taken at once or refused, never waited for, and that a
 * try-with-resources block releases: {@code try (AutoCloseableReentrantLock l = lock.doLock())}.
 */
public class AutoCloseableReentrantLock extends ReentrantLock implements AutoCloseable {

    private static final long serialVersionUID = 1L;

    /** Why the lock was refused or could not be released. */
    public static class AutoCloseableReentrantLockException extends Exception {

        private static final long serialVersionUID = 1L;

        public AutoCloseableReentrantLockException(String message) {
            super(message);
        }
    }

    /** Takes the lock, once more if this thread holds it; refused when another thread does. */
    public AutoCloseableReentrantLock doLock() throws AutoCloseableReentrantLockException {
        if (!tryLock()) {
            throw new AutoCloseableReentrantLockException("The lock is already locked");
        }
        return this;
    }

    /** Releases one hold of this thread. */
    public void doUnlock() throws AutoCloseableReentrantLockException {
        if (!isLocked()) {
            throw new AutoCloseableReentrantLockException("The lock is already unlocked");
        }
        if (!isHeldByCurrentThread()) {
            throw new AutoCloseableReentrantLockException("In order to release the lock, this thread must hold it first");
        }
        unlock();
    }

    @Override
    public void close() throws AutoCloseableReentrantLockException {
        doUnlock();
    }
}
