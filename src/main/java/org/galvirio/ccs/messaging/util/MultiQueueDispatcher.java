/*
 * Hands each task to an executor chosen by direction, bus and order, so callers return once the
 * task is queued. Incoming NORM and OOB_CC tasks go to the bus's own executor, which is either
 * single-threaded or a KeyQueueExecutor given the agents as keys. Outgoing NORM tasks go to one
 * single-thread executor per bus, outgoing OOB_CC tasks to a shared two-thread pool, and OOB tasks
 * in either direction to an unbounded pool. Task wraps each runnable and reports its wait and run
 * times against the id and time taken at submission.
 */
package org.galvirio.ccs.messaging.util;

import java.util.EnumMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.galvirio.ccs.bus.definition.Bus;
import org.galvirio.ccs.messaging.TransportStateException;

/**
 * Incoming messages are dispatched to a queue per bus; buses configured with
 * several threads are keyed by the originating agents. Out-of-band messages
 * are handled on a separate pool.
 *
 * Outgoing messages are sent on separate queues based on message type, so that
 * messages are sent in order.
 *
 */
public class MultiQueueDispatcher extends AbstractDispatcher {

    private final AtomicLong taskID = new AtomicLong();
    
    /**
     * Starts true, so nothing is accepted until initialize; both shutdown paths set it first so
     * new calls are refused before the pools stop.
     */
    private volatile boolean off = true;

    /**
     * Holds either a KeyQueueExecutor or an ExecutorService per bus, so every use checks the type
     * before casting.
     */
    private final EnumMap<Bus, Object> inExecutors;
    private final EnumMap<Bus, ExecutorService> outNormExecutors;
    private final ThreadPoolExecutor outOobCcExec;
    private final ThreadPoolExecutor oobExec;

    public MultiQueueDispatcher(String... args) {
        super(args);

        EnumMap<Bus, Integer> defThreads = new EnumMap<>(Bus.class);
        defThreads.put(Bus.COMMAND, 1);
        defThreads.put(Bus.LOG, 1);
        defThreads.put(Bus.STATUS, 10);
        
        inExecutors = new EnumMap<>(Bus.class);
        for (Bus bus : Bus.values()) {
            // The argument name is built from the bus, e.g. in_status_threads for STATUS; when
            // absent, STATUS falls back to 10 threads and gets a KeyQueueExecutor, while COMMAND
            // and LOG fall back to 1 and get a single-thread executor.
            Integer threads = getIntegerArg("in_" + bus.name().toLowerCase() + "_threads", args);
            int n = threads == null ? defThreads.get(bus) : threads;
            if (n == 1) {
                inExecutors.put(bus, Executors.newSingleThreadExecutor(new TFactory("MESSAGING_IN_" + bus)));
            } else {
                inExecutors.put(bus, new KeyQueueExecutor("MESSAGING_IN_" + bus, n));
            }
        }

        outNormExecutors = new EnumMap<>(Bus.class);
        for (Bus bus : Bus.values()) {
            outNormExecutors.put(bus, Executors.newSingleThreadExecutor(new TFactory("MESSAGING_OUT_" + bus)));
        }
        // Two fixed threads share an unbounded queue, so outgoing OOB_CC tasks run at most two at
        // a time; the core timeout lets both threads exit after 70 seconds idle.
        outOobCcExec = new ThreadPoolExecutor(2, 2, 70L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new TFactory("MESSAGING_OUT_OOB_CC"));
        outOobCcExec.allowCoreThreadTimeOut(true);
        // A SynchronousQueue holds nothing, so each OOB task goes straight to an idle thread or a
        // new one, with no thread limit; idle threads exit after 70 seconds.
        oobExec = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 70L, TimeUnit.SECONDS, new SynchronousQueue<>(), new TFactory("MESSAGING_OOB"));
    }

    @Override
    public void initialize() {
        super.initialize(); 
        this.off = false; 
    }

    
    /**
     * Shutdown this dispatcher. This will wait for threads to die and may block.
     */
    @Override
    public void shutdown() {
        off = true;
        oobExec.shutdown();
        outOobCcExec.shutdown();
        outNormExecutors.values().forEach(exec -> exec.shutdown());
        // Incoming executors use shutdownNow, which interrupts running incoming tasks and drops
        // queued ones, while the outgoing pools above still finish what is queued.
        inExecutors.values().forEach(exec -> {
            if (exec instanceof KeyQueueExecutor) {
                ((KeyQueueExecutor) exec).shutdownNow();
            } else {
                ((ExecutorService) exec).shutdownNow();
            }
        });
        // Each pool is awaited for up to one minute in turn, so the whole wait can exceed a
        // minute; an interrupt restores the flag and skips the remaining waits, and super.shutdown
        // still runs.
        try {
            oobExec.awaitTermination(1L, TimeUnit.MINUTES);
            outOobCcExec.awaitTermination(1L, TimeUnit.MINUTES);
            for ( ExecutorService exec : outNormExecutors.values()) {
                exec.awaitTermination(1L, TimeUnit.MINUTES);
            }
            for  (Object exec : inExecutors.values()) {
                if (exec instanceof KeyQueueExecutor) {
                    ((KeyQueueExecutor) exec).awaitTermination(1L, TimeUnit.MINUTES);
                } else {
                    ((ExecutorService) exec).awaitTermination(1L, TimeUnit.MINUTES);
                }   
            }
        } catch (InterruptedException x) {
            Thread.currentThread().interrupt();
        }
        super.shutdown();
    }

    /**
     * Same sequence as shutdown, except incoming executors use shutdown instead of shutdownNow, so
     * queued incoming tasks also run before the pools terminate.
     */
    void drainAndShutdown() {
        off = true;
        oobExec.shutdown();
        outOobCcExec.shutdown();
        outNormExecutors.values().forEach(exec -> exec.shutdown());
        inExecutors.values().forEach(exec -> {
            if (exec instanceof KeyQueueExecutor) {
                ((KeyQueueExecutor) exec).shutdown();
            } else {
                ((ExecutorService) exec).shutdown();
            }
        });
        try {
            oobExec.awaitTermination(1L, TimeUnit.MINUTES);
            outOobCcExec.awaitTermination(1L, TimeUnit.MINUTES);
            for ( ExecutorService exec : outNormExecutors.values()) {
                exec.awaitTermination(1L, TimeUnit.MINUTES);
            }
            for  (Object exec : inExecutors.values()) {
                if (exec instanceof KeyQueueExecutor) {
                    ((KeyQueueExecutor) exec).awaitTermination(1L, TimeUnit.MINUTES);
                } else {
                    ((ExecutorService) exec).awaitTermination(1L, TimeUnit.MINUTES);
                }   
            }
        } catch (InterruptedException x) {
            Thread.currentThread().interrupt();
        }
        super.shutdown();
    }

    @Override
    public void in(Runnable run, Bus bus, String... agents) {
        if ( off) {
            return;
        }
        long id = taskID.getAndIncrement();
        long time = System.currentTimeMillis();
        // Null agents give OOB, an empty array OOB_CC and any other array NORM; incoming OOB_CC
        // therefore shares the bus executor with NORM.
        Order order = (agents == null) ? Order.OOB : (agents.length == 0) ? Order.OOB_CC : Order.NORM;
        report(run, id, true, bus, order, time, Stage.START);
        Task task = new Task(id, run, true, bus, order, time);

        try {
            switch (order) {
                case NORM:
                case OOB_CC:
                    Object exec = inExecutors.get(bus);
                    if ( exec instanceof KeyQueueExecutor) {
                        ((KeyQueueExecutor) exec).execute(task, agents);
                    } else {
                        ((ExecutorService) exec).execute(task);
                    }   
                    break;
                case OOB:
                    oobExec.execute(task);
                    break;
            }
        } catch (RejectedExecutionException x) {
            // A rejection, e.g. from a pool already shut down, surfaces as
            // TransportStateException, and the finally still reports SUBMIT for the failed
            // attempt.
            throw new TransportStateException(x);
        } finally {
            report(run, id, true, bus, order, System.currentTimeMillis() - time, Stage.SUBMIT);
        }
    }

    @Override
    public void out(Runnable run, Bus bus, Order order) {
        if ( off) {
            throw new TransportStateException();
        }
        long id = taskID.getAndIncrement();
        long time = System.currentTimeMillis();
        report(run, id, false, bus, order, time, Stage.START);
        Task task = new Task(id, run, false, bus, order, time);
        
        try {
            switch (order) {
                case NORM:
                    // With one thread per bus, outgoing NORM tasks on the same bus run one at a
                    // time in submission order.
                    outNormExecutors.get(bus).execute(task);
                    break;
                case OOB_CC:
                    outOobCcExec.execute(task);
                    break;
                case OOB:
                    oobExec.execute(task);
                    break;
            }

        } catch ( RejectedExecutionException x) {
            throw new TransportStateException();
        } finally {
            report(run, id, false, bus, order, System.currentTimeMillis() - time, Stage.SUBMIT);
        }
    }

    /**
     * Carries the id, direction, bus, order and submission time so the worker thread can report
     * for the caller's runnable.
     */
    private class Task implements Runnable {

        private final long id;
        private final Runnable runnable;
        private final boolean incoming;
        private final Bus bus;
        private final Order order;
        private long time = System.currentTimeMillis();

        Task(long id, Runnable runnable, boolean incoming, Bus bus, Order order, long time) {
            this.id = id;
            this.runnable = runnable;
            this.incoming = incoming;
            this.bus = bus;
            this.order = order;
            this.time = time;
        }

        @Override
        public void run() {
            try {
                long current = System.currentTimeMillis();
                // WAIT is the time spent queued; time is then reset so the RUN report covers only
                // the runnable's own execution.
                report(runnable, id, incoming, bus, order, current - time, Stage.WAIT);
                time = current;
                runnable.run();
            } catch (Exception x) {
                // Logging instead of rethrowing keeps the worker thread alive after a failing
                // task; throwables that are not Exceptions still reach the thread's uncaught
                // handler.
                getLogger().warn("Error sending message", x);
            } finally {
                // Exceptions from the RUN report are swallowed so reporting cannot end the worker
                // either.
                try {
                    report(runnable, id, incoming, bus, order, System.currentTimeMillis() - time, Stage.RUN);
                } catch (Exception x) {}
            }
        }

    }

    private class TFactory implements ThreadFactory {

        private final ThreadFactory delegate = Executors.defaultThreadFactory();
        private final String name;

        TFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = delegate.newThread(r);
            // Daemon threads do not keep the JVM running, and every thread from one factory gets
            // the same name, e.g. MESSAGING_IN_LOG.
            t.setDaemon(true);
            t.setName(name);
            t.setUncaughtExceptionHandler((Thread th, Throwable x) -> {
                getLogger().warn("Exception thrown from messaging executor " + name, x);
            });
            return t;
        }

    }

}
