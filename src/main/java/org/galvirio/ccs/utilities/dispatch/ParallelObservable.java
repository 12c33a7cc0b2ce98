package org.galvirio.ccs.utilities.dispatch;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.galvirio.ccs.utilities.logging.Logger;

/**
 * Tells its observers of values without waiting for them: each observer's update runs on a
 * thread of a shared pool, so a slow observer holds up neither the notifier nor the others.
 */
public class ParallelObservable<T> {

    private static final Logger LOG = Logger.getLogger("org.galvirio.ccs.utilities.dispatch");
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "parallel-observable");
        t.setDaemon(true);
        return t;
    });

    private final List<ASyncObserver<T>> observers = new CopyOnWriteArrayList<>();

    public void addObserver(ASyncObserver<T> observer) {
        observers.add(observer);
    }

    public void removeObserver(ASyncObserver<T> observer) {
        observers.remove(observer);
    }

    public void notifyObservers(T value) {
        for (ASyncObserver<T> o : observers) {
            POOL.execute(() -> {
                try {
                    o.update(value);
                } catch (RuntimeException x) {
                    LOG.warn("observer " + o + " failed", x);
                }
            });
        }
    }
}
