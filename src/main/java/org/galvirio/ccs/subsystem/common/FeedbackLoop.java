package org.galvirio.ccs.subsystem.common;

/**
 * FeedbackLoop generates new values for some quantity on the feedback updates. one or more algorithms might be
 * implemented depending on the prefernece of the user
 *
 */
public abstract class FeedbackLoop extends UnaryOpModule {

    private static final long serialVersionUID = 2157259823699085452L;

    /**
     * Setpoint that subclasses compare incoming values with; PIDFeedbackLoop takes the error as
     * value minus target.
     */
    double target;

    public FeedbackLoop() {
        super();
    }

    public void setTarget(double target) {
        this.target = target;
    }

    public double getTarget() {
        return target;
    }

}
