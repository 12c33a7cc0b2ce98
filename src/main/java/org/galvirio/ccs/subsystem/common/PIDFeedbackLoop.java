/*
 * Turns each input value and the target into a clamped PID correction, which is returned as the
 * module's output. Changing the target, gain or integral time records the change time and clears
 * the integral. While freezeOnUpdate is on, inputs shortly after such a change return the previous
 * correction instead of the new one. Timestamps are compared with a System.currentTimeMillis
 * change time, so they are treated as milliseconds.
 */
package org.galvirio.ccs.subsystem.common;

public class PIDFeedbackLoop extends FeedbackLoop {

    private static final long serialVersionUID = -3571632351421804795L;

    double gain = 0.01;
    double integralTime = 1.0;
    double derivativeTime = 1.0;
    double maxCorr = 50;
    double minCorr = 0;
    double lastCorr = 0;    
    long setupChangeTime= 0;
    boolean freezeOnUpdate=true;
    boolean progressiveParmUpdates=false;

    public void setFreezeOnUpdate(boolean freezeOnUpdate) {
        this.freezeOnUpdate = freezeOnUpdate;
    }

    public boolean isFreezeOnUpdate() {
        return freezeOnUpdate;
    }
    
    /**
     * Called by setTarget, setGain and setIntegralTime; setDerivativeTime does not call it, so it
     * neither resets the integral nor starts a freeze.
     */
    public void changeSetup() {
        setupChangeTime = System.currentTimeMillis();
        resetIntegral();
    }

    @Override
    public void setTarget(double target) {
        changeSetup();
        super.setTarget(target);
    }

    public double getGain() {
        return gain;
    }

    public void setGain(double gain) {
        this.gain = gain;
        changeSetup();
    }

    public double getIntegralTime() {
        return integralTime;
    }

    public void setIntegralTime(double integralTime) {
        this.integralTime = integralTime;
        changeSetup();
    }

    public double getDerivativeTime() {
        return derivativeTime;
    }

    public void setDerivativeTime(double derivativeTime) {
        this.derivativeTime = derivativeTime;
    }

    double lastTime=0;
    double lastErrorValue;
    double integral=0;
    long minDelay= 2; 
    
    public void resetIntegral() {
        integral=0;
    }

    public void setMinCorr(double minCorr) {
        this.minCorr = minCorr;
    }

    public void setMaxCorr(double maxCorr) {
        this.maxCorr = maxCorr;
    }

    public double getMinCorr() {
        return minCorr;
    }

    public double getMaxCorr() {
        return maxCorr;
    }

    @Override
    public Object processInput(String input, String output, Object val, long timeStamp) {
        // Inputs closer than minDelay ms to the last accepted one are ignored, which keeps the
        // derivative's divisor at least minDelay.
        if (timeStamp-lastTime < minDelay) return null;
        double error = (double) val - target;
        // The integral is a plain sum of errors over accepted inputs, not weighted by elapsed
        // time.
        integral+=error;
        double der = (error - lastErrorValue) / (timeStamp-lastTime);
        // The sign is negative, so a value above target gives a negative correction, which the
        // default minCorr of 0 clamps to 0.
        double corr = -gain* (error + integral / integralTime + der * derivativeTime);
        if (corr > maxCorr) corr = maxCorr;
        if (corr < minCorr) corr = minCorr;
        lastTime = timeStamp;
        lastErrorValue = error;
        
        // if the update is within a quarter of the integral or derivative timescale of a parameter change
        // return the same value as last time
        if( freezeOnUpdate && (timeStamp-setupChangeTime < ((integralTime*1000)/4) ||
                               timeStamp-setupChangeTime < ((derivativeTime*1000)/4))) {
            // E.g. integralTime 1.0 gives a 250 ms freeze window after a change; because the two
            // tests are ORed, the longer window applies.
            corr=lastCorr;
        } else {
            // Only a correction returned outside the freeze window is remembered for later
            // freezes.
            lastCorr =corr;
        }
        return corr;
    }

}
