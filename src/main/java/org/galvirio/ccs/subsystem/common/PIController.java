package org.galvirio.ccs.subsystem.common;

/**
 * A PI controller: it smooths its input (the mean of the values given at each call) over
 * {@code smoothTime}, and gives {@code baseOutput + gain * error + integral}, where the integral
 * grows by {@code gain * error * dt / timeConst} and is kept in output units. The output is
 * clipped to the output range; the part clipped off is taken back from the integral, scaled by
 * the anti-windup gain. An error smaller than the tolerance counts as none. The setpoint is
 * clipped to the input range, when one is set; until one is set, it is the first smoothed input,
 * so that the controller holds where it starts.
 */
public class PIController {

    private double gain;
    private double timeConst;
    private double awGain = 1.0;
    private double tolerance = 0.0;
    private double smoothTime = 0.0;
    private double minInput = 0.0, maxInput = 0.0;
    private double minOutput = 0.0, maxOutput = Double.POSITIVE_INFINITY;
    private double setpoint = Double.NaN;
    private double baseOutput;

    private double integral;
    private double smooth;
    private double lastTime = Double.NaN;
    private double lastOutput;

    /**
     * @param gain proportional gain (output per unit of error)
     * @param timeConst integral time constant, in the units of the times given; 0 for none
     */
    public PIController(double gain, double timeConst) {
        this.gain = gain;
        this.timeConst = timeConst;
    }

    public void setPID(double gain, double timeConst) {
        this.gain = gain;
        this.timeConst = timeConst;
    }

    public void setAwGain(double awGain) {
        this.awGain = awGain;
    }

    public void setTolerance(double tolerance) {
        this.tolerance = tolerance;
    }

    public void setSmoothTime(double smoothTime) {
        this.smoothTime = smoothTime;
    }

    /** Limits the setpoint to this range; an empty range (max not above min) sets no limit. */
    public void setInputRange(double minimum, double maximum) {
        minInput = minimum;
        maxInput = maximum;
        setSetpoint(setpoint);
    }

    public void setOutputRange(double minimum, double maximum) {
        minOutput = minimum;
        maxOutput = maximum;
    }

    public void setSetpoint(double value) {
        setpoint = maxInput <= minInput ? value : Math.max(minInput, Math.min(maxInput, value));
    }

    public double getSetpoint() {
        return setpoint;
    }

    public void setBaseOutput(double value) {
        baseOutput = value;
    }

    /** Sets the integral, in output units (so the output starts from base + integral). */
    public void setIntegral(double value) {
        integral = value;
    }

    public double getIntegral() {
        return integral;
    }

    /** The smoothed input. */
    public double getSmooth() {
        return smooth;
    }

    /** Forgets the past: the integral is zeroed and the next input starts the smoothing. */
    public void reset() {
        integral = 0.0;
        lastTime = Double.NaN;
    }

    /**
     * Computes the output for inputs measured at the given time; a time not after the previous
     * one gives the previous output.
     */
    public double performPI(double[] inputs, double time) {
        double mean = 0.0;
        for (double v : inputs) {
            mean += v / inputs.length;
        }
        double dt;
        if (Double.isNaN(lastTime)) {
            smooth = mean;
            dt = 0.0;
        } else if (time <= lastTime) {
            return lastOutput;
        } else {
            dt = time - lastTime;
            double st = Math.max(smoothTime, dt);
            smooth += (mean - smooth) * dt / st;
        }
        lastTime = time;
        if (Double.isNaN(setpoint)) {
            setpoint = smooth;
        }
        double error = setpoint - smooth;
        if (Math.abs(error) < tolerance) {
            error = 0.0;
        }
        if (timeConst > 0.0) {
            integral += gain * error * dt / timeConst;
        }
        double raw = baseOutput + gain * error + integral;
        double out = Math.max(minOutput, Math.min(maxOutput, raw));
        integral += awGain * (out - raw);
        lastOutput = out;
        return out;
    }
}
