/*
 * Exercises AutoCloseableReentrantLock: release by try-with-resources, reentrant counting where
 * each doLock needs a matching doUnlock, the exception messages for misuse, and the rule that
 * another thread is refused rather than blocked. Cross-thread cases run on LockingRunnable
 * workers, each taking commands from a queue and reporting completion through a monitor, so the
 * test thread steps them one command at a time. The last two tests use the sequencer lock handed
 * out by SequencerProc, which is shared between threads.
 */
package org.galvirio.ccs.subsystem.rafts;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Assert;
import org.junit.Test;

public class AutoCloseableReentrantLockTest {

    @Test
    public void testSimpleUsage() throws AutoCloseableReentrantLock.AutoCloseableReentrantLockException {
        AutoCloseableReentrantLock lock = new AutoCloseableReentrantLock();
        // Closing the object returned by doLock at the end of the block releases the hold, which
        // the check after the block confirms.
        try ( AutoCloseableReentrantLock l = lock.doLock()) {
            Assert.assertTrue(lock.isLocked());
            Assert.assertTrue(l.isLocked());
        }
        Assert.assertFalse(lock.isLocked());
    }

    @Test
    public void testMultipleLockingUnlocking() throws AutoCloseableReentrantLock.AutoCloseableReentrantLockException {
        AutoCloseableReentrantLock lock = new AutoCloseableReentrantLock();
        try {
            lock.doUnlock();
            Assert.assertTrue(false);
        } catch (AutoCloseableReentrantLock.AutoCloseableReentrantLockException e) {
            Assert.assertTrue(e.getMessage().equals("The lock is already unlocked"));
        }
        // Three doLock calls raise the hold count to three; only the third doUnlock makes isLocked
        // false, and a fourth throws again.
        lock.doLock();
        Assert.assertTrue(lock.isLocked());

        lock.doLock();
        Assert.assertTrue(lock.isLocked());

        lock.doLock();
        Assert.assertTrue(lock.isLocked());

        lock.doUnlock();
        Assert.assertTrue(lock.isLocked());

        lock.doUnlock();
        Assert.assertTrue(lock.isLocked());

        lock.doUnlock();
        Assert.assertFalse(lock.isLocked());

        try {
            lock.doUnlock();
            Assert.assertTrue(false);
        } catch (AutoCloseableReentrantLock.AutoCloseableReentrantLockException e) {
            Assert.assertTrue(e.getMessage().equals("The lock is already unlocked"));
        }

    }

    @Test
    public void testMultipleLockingUnlockingOnSeparateThreads() {
        AutoCloseableReentrantLock lock = new AutoCloseableReentrantLock();
        LockingRunnable r1 = new LockingRunnable(lock);
        LockingRunnable r2 = new LockingRunnable(lock);

        Thread t1 = new Thread(r1);
        t1.start();

        Thread t2 = new Thread(r2);
        t2.start();

        // Set of tests when the lock is UNLOCKED
        r1.executeCommand("unlock", false, "The lock is already unlocked");
        r2.executeCommand("unlock", false, "The lock is already unlocked");
        Assert.assertFalse(lock.isLocked());
        r1.executeCommand("lock", true);
        // doLock from a thread that does not hold the lock fails at once with an exception instead
        // of waiting.
        r2.executeCommand("lock", false, "The lock is already locked");
        // Set of tests while the lock is LOCKED
        Assert.assertTrue(lock.isLocked());
        r2.executeCommand("unlock", false, "In order to release the lock, this thread must hold it first");

        // Set of tests of repeated locking and unlocking on the holding thread
        r1.executeCommand("lock", true);
        r1.executeCommand("lock", true);
        Assert.assertTrue(lock.isLocked());
        r1.executeCommand("unlock", true);
        r1.executeCommand("unlock", true);
        Assert.assertTrue(lock.isLocked());
        r1.executeCommand("unlock", true);
        Assert.assertFalse(lock.isLocked());
        r1.executeCommand("lock", true);
        Assert.assertTrue(lock.isLocked());

        // Ready to exit
        r2.executeCommand("done", true);
        r1.executeCommand("done", true);
        try {
            t1.join();
            t2.join();
        } catch (InterruptedException e) {
            Assert.assertTrue(false);
        }
    }

    @Test
    public void testSequencerLock() throws InterruptedException {
        AutoCloseableReentrantLock l = null;
        try {
            // The main thread takes the sequencer lock and keeps it while the other thread tries.
            l = SequencerProc.lockSequencer();
        } catch (AutoCloseableReentrantLock.AutoCloseableReentrantLockException ex) {
            Assert.fail("unexpected exception" + ex);
        }
        Thread t1 = new Thread(() -> {
            try (AutoCloseableReentrantLock lock = SequencerProc.lockSequencer()) {
                // This should never happen
                Assert.assertTrue(false);
            } catch (AutoCloseableReentrantLock.AutoCloseableReentrantLockException e) {
                // The other thread gets an exception rather than blocking, because the main thread
                // holds the lock.
                Assert.assertTrue(e.getMessage().contains("The lock is already locked"));
            }

        }
        );
        t1.start();
        try {
            t1.join();
        } catch (InterruptedException e) {
            // Ignored
        }
        // Released here so the shared sequencer lock is free once this test ends.
        l.unlock();
        Assert.assertFalse(l.isLocked());

    }

    @Test
    public void testSequencerLockIfPossible() throws InterruptedException {
        AtomicBoolean threadAcquiredLock = new AtomicBoolean(false);
        Thread t = new Thread(() -> {
            try (AutoCloseableReentrantLock lock = SequencerProc.lockSequencer()) {
                try {
                    // Setting the flag and notifying inside the monitor pairs with the main
                    // thread's check-then-wait below, so the signal cannot be lost.
                    synchronized (threadAcquiredLock) {
                        threadAcquiredLock.set(true);
                        threadAcquiredLock.notify();
                    }
                    // Keep holding the lock while the main thread tries to take it
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            } catch (AutoCloseableReentrantLock.AutoCloseableReentrantLockException ex) {
                Assert.fail("unexpected exception " + ex);
            }
        });
        t.start();
        // Ensure that the thread above managed to take and hold the sequencer lock 
        synchronized (threadAcquiredLock) {
            // The flag check covers the case where the worker signalled before the main thread got
            // here; wait would then block with nobody left to notify.
            if (!threadAcquiredLock.get()) {
                threadAcquiredLock.wait();
            }
        }
        // Try to hold the sequencer lock if it is possible, but since it isn't we will get a null instead
        try (AutoCloseableReentrantLock lock = SequencerProc.lockSequencerIfPossible()) {
            Assert.assertNull(lock);
        } catch (AutoCloseableReentrantLock.AutoCloseableReentrantLockException e) {
            Assert.assertTrue(false);
        }
        // Joining lets the worker close its lock, so the sequencer lock is free for later tests.
        t.join();
    }

    /*
    This runnable will receive commands specified in executeCommand(command, successful, msg) via 
    a queue. The command has to be specified as "lock", "unlock" or "done". Once the command 
    has been handled, this will notify on the private commandLock. The calling thread 
    waits on this lock to ensure that the command has been executed.
     */
    private class LockingRunnable implements Runnable {

        /**
         * Commands flow from executeCommand to run through this queue; commandLock is the monitor
         * both sides use to hand off one command at a time.
         */
        private final BlockingQueue<Command> commandQueue = new LinkedBlockingQueue<>();
        final AutoCloseableReentrantLock lock;
        private final Object commandLock = new Object();

        LockingRunnable(AutoCloseableReentrantLock lock) {
            this.lock = lock;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // take blocks outside the monitor; the worker then waits for commandLock,
                    // which the caller frees only when it starts waiting.
                    Command cmd = commandQueue.take();
                    synchronized (commandLock) {
                        try {
                            if (cmd.command.equals("lock")) {
                                lock.doLock();
                            } else if (cmd.command.equals("unlock")) {
                                lock.doUnlock();
                            } else if (cmd.command.equals("done")) {
                                // done leaves the loop before the shared notifyAll below, so it
                                // wakes the caller here; it also skips the success assertion.
                                commandLock.notifyAll();
                                break;
                            }
                            // Reached when the command completed without an exception, including
                            // any unrecognized command string, so the caller must have expected
                            // success.
                            Assert.assertTrue(cmd.successful);

                        } catch (AutoCloseableReentrantLock.AutoCloseableReentrantLockException e) {
                            // A refused command must have been expected to fail, and its message
                            // must contain the text given to executeCommand.
                            Assert.assertTrue(!cmd.successful);
                            Assert.assertTrue(e.getMessage().contains(cmd.msg)); // e.g. "The lock is already unlocked"
                        } catch (Exception e) {
                            e.printStackTrace();
                            Assert.assertTrue(false);
                        }
                        // Wakes the caller blocked in executeCommand once the lock or unlock
                        // attempt has been checked.
                        commandLock.notifyAll();
                    }

                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Passes an empty message, so it works only with successful set to true:
         * executeCommand("lock", false) throws from the Command constructor in the calling thread
         * before anything is queued.
         */
        void executeCommand(String command, boolean successful) {
            executeCommand(command, successful, "");
        }

        void executeCommand(String command, boolean successful, String msg) {
            try {
                synchronized (commandLock) {
                    // Queued while holding commandLock, so the command's notifyAll cannot come
                    // before this wait
                    commandQueue.put(new Command(command, successful, msg));
                    // Wait for the command to be executed
                    commandLock.wait();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

        }

        private static class Command {

            final String command;
            final boolean successful;
            final String msg;

            /**
             * Rejects a command expected to fail unless it carries non-blank text for the message
             * check in run.
             */
            Command(String command, boolean successful, String msg) {
                this.command = command;
                this.successful = successful;
                this.msg = msg;
                if (!successful && msg.isBlank()) {
                    throw new RuntimeException("Please provide a message");
                }
            }
        }
    }

}
