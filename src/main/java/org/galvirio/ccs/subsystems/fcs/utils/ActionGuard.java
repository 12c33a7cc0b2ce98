package org.galvirio.ccs.subsystems.fcs.utils;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A state kept for the time of a block: its pre-action runs when the guard is made, its
 * post-action when it closes. A guard may require to be made inside a guard of another class.
 */
public abstract class ActionGuard implements AutoCloseable {

    private static final ThreadLocal<Deque<ActionGuard>> ACTIVE = ThreadLocal.withInitial(ArrayDeque::new);

    protected ActionGuard() {
        Class<? extends ActionGuard> enclosure = requiredEnclosure();
        if (enclosure != null && ACTIVE.get().stream().noneMatch(enclosure::isInstance)) {
            throw new IllegalStateException(getClass().getSimpleName() + " must be used inside " + enclosure.getSimpleName());
        }
        Runnable pre = getPreAction();
        if (pre != null) {
            pre.run();
        }
        ACTIVE.get().push(this);
    }

    /** What runs when the guard is made; null for nothing. */
    public Runnable getPreAction() {
        return null;
    }

    /** What runs when the guard closes; null for nothing. */
    public Runnable getPostAction() {
        return null;
    }

    /** The class of the guard this one must be made in; null for none. */
    public Class<? extends ActionGuard> requiredEnclosure() {
        return null;
    }

    @Override
    public void close() {
        ACTIVE.get().remove(this);
        Runnable post = getPostAction();
        if (post != null) {
            post.run();
        }
    }
}
