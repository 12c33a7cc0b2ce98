package org.galvirio.ccs.bus;

/** An alarm a subsystem raises or clears. */
public class AlarmStatus extends Status {

    private static final long serialVersionUID = 1L;

    private final boolean raised;

    public AlarmStatus(String message, boolean raised) {
        this.summary = message;
        this.raised = raised;
    }

    /** True for a raised alarm, false for a cleared one. */
    public boolean isRaised() {
        return raised;
    }

    @Override
    public PriorityLevel getPriorityLevel() {
        return raised ? PriorityLevel.CRITICAL : PriorityLevel.INFO;
    }
}
