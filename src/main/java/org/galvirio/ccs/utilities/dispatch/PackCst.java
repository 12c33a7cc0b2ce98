/*
 * Holds package-wide shared state: one logger and two executor services whose threads draw their
 * names from a common counter.
 */
package org.galvirio.ccs.utilities.dispatch;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

class PackCst {

    static final Logger CURLOG = Logger.getLogger(PackCst.class.getPackage().getName());

    /**
     * Shared by both factories, so thread numbers never repeat across the two pools, e.g.
     * Dispatcher-1 then SingleDispatcher-2.
     */
    static AtomicInteger threadCount = new AtomicInteger();
    static final ExecutorService EXECUTOR_SERVICE = Executors.newCachedThreadPool(
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "Dispatcher-" + threadCount.incrementAndGet());
                        // Daemon threads keep neither pool from blocking JVM exit.
                        t.setDaemon(true);
                        return t;
                    }
    });

    /**
     * Runs tasks one at a time, in submission order.
     */
    static final ExecutorService SINGLE_THREAD = Executors.newSingleThreadExecutor(
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "SingleDispatcher-" + threadCount.incrementAndGet());
                        t.setDaemon(true);
                        return t;
                    }
    });
}
