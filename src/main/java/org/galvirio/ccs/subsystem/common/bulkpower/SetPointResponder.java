package org.galvirio.ccs.subsystem.common.bulkpower;

/**
 * The component that owns the actual hardware set point.
 *
 * <p>{@link #applySetPoint(double)} may be long-running. Implementations must
 * be safe to invoke from a dedicated apply thread on behalf of
 * {@link CoalescingSetPointListener}. The caller guarantees that at most one
 * {@code applySetPoint} call runs at any time.
 */
public interface SetPointResponder {

    /**
     * Apply {@code hwSetPoint} to your hardware. May be long-running.
     *
     * @param hwSetPoint desired set point, in Celsius.
     * @throws Exception any failure during apply; the listener records it but
     *                   does not retry.
     */
    void applySetPoint(double hwSetPoint) throws Exception;

    /** Most recently applied set point, or null if nothing has been applied yet. */
    Double getLastApplied();
}
