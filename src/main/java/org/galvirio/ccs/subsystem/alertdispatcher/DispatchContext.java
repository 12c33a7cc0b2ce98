package org.galvirio.ccs.subsystem.alertdispatcher;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Carries per-dispatch state across the handlers of a single alert.
 * <p>
 * Each handler records either a reference to an in-flight publication
 * {@link Future} that it assumed responsibility for, or a resolved
 * {@link Outcome} marker. Any handler that did not post a publication
 * resolves to {@code NOT_DISPATCHED} when queried via
 * {@link #getOutcome(String)}, so "absence" in the context map is always
 * mapped to an explicit NOT_DISPATCHED signal.
 */
public class DispatchContext {

    private static final Logger LOG = Logger.getLogger(DispatchContext.class.getName());

    public enum Outcome {
        DISPATCHED,
        NOT_DISPATCHED
    }

    /**
     * One entry per handler name. A later record for the same name replaces the earlier one.
     */
    private final Map<String, Future<Outcome>> publications = new ConcurrentHashMap<>();

    public void recordPublication(String handlerName, Future<Outcome> future) {
        publications.put(handlerName, future);
    }

    public void recordOutcome(String handlerName, Outcome outcome) {
        // A completed future lets getOutcome treat immediate and in-flight results the same way.
        publications.put(handlerName, CompletableFuture.completedFuture(outcome));
    }

    public Future<Outcome> getPublication(String handlerName) {
        return publications.get(handlerName);
    }

    /**
     * Resolve the final outcome for a handler. Blocks until any in-flight
     * publication future completes. Returns {@code NOT_DISPATCHED} when the
     * handler never recorded anything, or when its publication was cancelled
     * or failed.
     */
    public Outcome getOutcome(String handlerName) {
        Future<Outcome> future = publications.get(handlerName);
        if (future == null) {
            return Outcome.NOT_DISPATCHED;
        }
        try {
            // Waits with no timeout, so a publication that never completes blocks the caller.
            Outcome outcome = future.get();
            return outcome == null ? Outcome.NOT_DISPATCHED : outcome;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
            return Outcome.NOT_DISPATCHED;
        } catch (Exception e) {
            LOG.log(Level.WARNING,
                    "Failed to resolve publication outcome for handler " + handlerName, e);
            return Outcome.NOT_DISPATCHED;
        }
    }

    public Map<String, Future<Outcome>> getPublications() {
        // Read-only view that is backed by the live map, so later records show through it.
        return Collections.unmodifiableMap(publications);
    }

    @Override
    public String toString() {
        return "DispatchContext{publications=" + publications.keySet() + "}";
    }
}
