package org.galvirio.sal;

/** Stand-in for SAL: the base of the generated telemetry classes. */
public abstract class SALTelemetry {

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
