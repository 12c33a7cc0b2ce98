package org.galvirio.sal;

/** Stand-in for SAL: the base of the generated command classes. */
public abstract class SALCommand {

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
