package org.galvirio.ccs.utilities.dispatch;

/**
 * An observer of a {@link ParallelObservable}; it is told of each value on a thread of its own.
 */
@FunctionalInterface
public interface ASyncObserver<T> {

    void update(T value);
}
