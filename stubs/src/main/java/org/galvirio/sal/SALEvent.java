package org.galvirio.sal;

/** Stand-in for SAL: the base of the generated event classes. */
public abstract class SALEvent {

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
