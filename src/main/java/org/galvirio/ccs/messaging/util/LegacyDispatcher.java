/*
 * Runs each incoming and outgoing task on the calling thread. It reports START before the task,
 * then RUN and SUBMIT after it, under an id from one shared counter. Outgoing tasks hold a per-bus
 * lock, so two outgoing tasks on one bus never run at once, while incoming tasks run unlocked.
 */
package org.galvirio.ccs.messaging.util;

import java.util.EnumMap;
import java.util.concurrent.atomic.AtomicLong;

import org.galvirio.ccs.bus.definition.Bus;
import org.galvirio.ccs.messaging.TransportStateException;

/**
 * Processes incoming and outgoing messages synchronously, so the act of sending
 * or receiving a message gives rise to an immediate call to the message
 * handling code.
 *
 */
public class LegacyDispatcher extends AbstractDispatcher {

    private final AtomicLong taskID = new AtomicLong();
    private final EnumMap<Bus, Object> busLocks;
    /**
     * Starts true, so in drops and out rejects every call until initialize runs; volatile so the
     * flag set by shutdown is seen by all calling threads.
     */
    private volatile boolean off = true;
    
    public LegacyDispatcher(String... args) {
        super(args);
        busLocks = new EnumMap<>(Bus.class);
        for (Bus bus : Bus.values()) {
            busLocks.put(bus, new Object());
        }
    }

    @Override
    public void initialize() {
        super.initialize(); 
        this.off = false; 
    }

    @Override
    public void shutdown() {
        off = true;
        super.shutdown();
    }
    
    @Override
    public void in(Runnable task, Bus bus, String... agents) {
        if (off) {
            return;
        }
        long time = System.currentTimeMillis();
        // Null agents give OOB, an empty array OOB_CC and any other array NORM; for example in(t,
        // bus) with no agents passes an empty array and yields OOB_CC.
        Order order = (agents == null) ? Order.OOB : (agents.length == 0) ? Order.OOB_CC : Order.NORM;
        long id = taskID.getAndIncrement();
        report(task, id, true, bus, order, time, Stage.START);
        task.run();
        report(task, id, true, bus, order, System.currentTimeMillis() - time, Stage.RUN, Stage.SUBMIT);
    }

    @Override
    public void out(Runnable task, Bus bus, Order order) {
        if (off) {
            throw new TransportStateException();
        }
        long submitTime = System.currentTimeMillis();
        long id = taskID.getAndIncrement();
        report(task, id, false, bus, order, submitTime, Stage.START);
        long runTime;
        // Only the wait for this lock is reported as WAIT, and the RUN duration is measured from
        // the moment the lock is held.
        synchronized (busLocks.get(bus)) {
            runTime = System.currentTimeMillis();
            report(task, id, false, bus, order, runTime - submitTime, Stage.WAIT);
            task.run();
        }
        report(task, id, false, bus, order, System.currentTimeMillis() - runTime, Stage.RUN, Stage.SUBMIT);
    }

}
