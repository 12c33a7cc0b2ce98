/*
 * Runs submitted tasks one at a time on a single daemon thread and reports its state through a
 * platform MBean. execute wraps each runnable in a Task stamped with its submit time.
 * beforeExecute turns that stamp into the queue wait and restamps it, and afterExecute turns the
 * new stamp into the run time. The volatile fields hold only the latest task's figures.
 * newInstance registers the MBean and terminated removes it, both under the same object name.
 */
package org.galvirio.ccs.messaging.util;

import java.lang.management.ManagementFactory;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.galvirio.ccs.utilities.logging.Logger;

/**
 * Single-threaded executor that measures its performance and health.
 */
@Deprecated
public class TimedExecutor extends ThreadPoolExecutor implements TimedExecutorMBean {

    private final Logger logger;
    private final String name;
    /**
     * Queue wait of the most recently started task, written by the worker thread and read over JMX
     * from other threads.
     */
    private volatile int millisWaiting;
    private volatile int millisExecuting;

    private TimedExecutor(String name, Logger logger) {
        // One core and one maximum thread with an unbounded queue, so tasks run strictly in order
        // and the zero keep-alive never applies.
        super(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        this.name = name;
        this.logger = logger;
        super.setThreadFactory(new ThreadFactory() {

            private final ThreadFactory delegate = Executors.defaultThreadFactory();

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = delegate.newThread(r);
                // Daemon, so a pool that is never shut down does not keep the JVM alive.
                thread.setDaemon(true);
                thread.setName(TimedExecutor.this.name);
                thread.setUncaughtExceptionHandler((t, x) -> {
                    logger.warn(TimedExecutor.this.name + ": uncaught exception thrown by " + TimedExecutor.this.name, x);
                });
                return thread;
            }
        });
    }

    public static TimedExecutor newInstance(String name, Logger logger) {
        TimedExecutor exec = new TimedExecutor(name, logger);
        try {
            // The executor name becomes the JMX domain; a malformed or duplicate name is only
            // logged, and the executor is still returned unregistered.
            ObjectName mbeanName = new ObjectName(name + ":type=TimedExecutor");
            ManagementFactory.getPlatformMBeanServer().registerMBean(exec, mbeanName);
        } catch (MalformedObjectNameException | InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException x) {
            logger.error("Unable to register TimedExecutorMBean", x);
        }
        return exec;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getQueueSize() {
        return getQueue().size();
    }

    @Override
    public int getMillisWaiting() {
        return millisWaiting;
    }

    @Override
    public int getMillisExecuting() {
        return millisExecuting;
    }

    @Override
    public void execute(Runnable r) {
        Task task = new Task(r);
        super.execute(task);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        // Every task reaches the pool through the overridden execute, so this cast holds.
        Task task = (Task) r;
        long currentTime = System.currentTimeMillis();
        // Example: submitted at 1000 and started at 1250, so waiting is 250 and the stamp becomes
        // 1250 for afterExecute.
        millisWaiting = (int) (currentTime - task.getTime());
        task.setTime(currentTime);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        Task task = (Task) r;
        // Measured from the start stamp set in beforeExecute; this also runs when the task threw.
        millisExecuting = (int) (System.currentTimeMillis() - task.getTime());
    }

    @Override
    protected void terminated() {
        try {
            // Same name as at registration; if registration had failed, InstanceNotFoundException
            // is logged here.
            ObjectName mbeanName = new ObjectName(name + ":type=TimedExecutor");
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(mbeanName);
        } catch (MalformedObjectNameException | MBeanRegistrationException | InstanceNotFoundException x) {
            logger.error("Unable to unregister TimedExecutorMBean", x);
        }
        super.terminated();
    }

    private static class Task implements Runnable {

        private final Runnable realRunnable;
        /**
         * Set when execute wraps the runnable.
         */
        private long time = System.currentTimeMillis();

        Task(Runnable runnable) {
            this.realRunnable = runnable;
        }

        @Override
        public void run() {
            realRunnable.run();
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }
    }
}
