package org.galvirio.ccs.subsystem.common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code>PIDController</code> implements a PID controller with input smoothing,
 * output limits and a limit on the upward output step.
 * 
 */
public class PIDController {

    private static final Logger LOG = Logger.getLogger(PIDController.class.getName());

    // Configurable parameters
    private double coefP = 3.0; // Proportional gain
    private double coefI = 1.0; // Integral gain

    private double coefD = 0.0; // Derivative gain

    private double timeConst = 100.0; // Time constant for integral

    private double smoothTime = 30.0;  // Smoothing time for input and derivative

    private double maxOutput = 100.0; // Maximum (saturate high) output

    private double minOutput = 0.0; // Minimum (saturate low) output

    private double maxInput = 0.0; // Maximum input

    private double minInput = 0.0; // Minimum input

    private double setpoint = 0.0; // Setpoint

    private double baseOutput = 0.0; // Base (feed forward) output level

    //  Intermediate variables -- for debugging
    private double aveInput;

    private double input = 0.0; // Smoothed input

    private double error = 0.0; // Error term seen by PID (setpoint - input)

    private double integral = 0.0; // Integral term (sum of error * deltaTime / timeConst)

    private double lastError = 0.0; // Previous iteration error

    private double lastDerivative = 0.0; // Previous iteration of derivative of error

    private double lastDeltaIntegral = 0.0; // Previous contributions to the integral

    private double measTime; // Time of measurements

    private double lastTime = 0.0; // Last time of measurements

    private double lastOutput = 0.0; // Last iteration of output

    private String callerName = "unknown"; // path of client using the
									   // controller

    /**
     * Construct a PIDController specifying path of calling client for
     * diagnostic purposes.
     * 
     * @param callerPath Hierarchical path of calling client
     */
    public PIDController(String callerPath) {
	callerName = callerPath;
    }

    /**
     * Perform the PID calculation for an array of inputs measured at a single
     * time.
     * 
     * @param input Array of input sensor values
     * @param time Time of sensor measurements
     * @return Calculated PID output value
     */
    public double performPID(double input[], double time) {
	int i;
	aveInput = 0.0;
	for (i = 0; i < input.length; i++) {
	    // Mean of all inputs, with each term divided by the length as it is added. An empty array
	    // leaves aveInput at 0.0.
	    aveInput += input[i] / input.length;
	}
	measTime = time;
	return calculate();
    }

    /**
     * Set the integral time constant (seconds)
     * 
     * @param time
     *            Time constant in seconds
     */
    public void setTimeConst(double time) {
	timeConst = time;
    }

    /**
     * Set the input smoothing time constant (seconds)
     * 
     * @param time
     *            Smoothing time constant in seconds
     */
    public void setSmoothTime(double time) {
	smoothTime = time;
    }

    /**
     * Configure the proportional gain
     * 
     * @param value
     *            New proportional gain
     */
    public void setCoefP(double value) {
	coefP = value;
    }

    /**
     * Configure the integral gain
     * 
     * @param value
     *            New integral gain
     */
    public void setCoefI(double value) {
	coefI = value;
    }

    /**
     * Configure the derivative gain
     * 
     * @param value
     *            New derivative gain
     */
    public void setCoefD(double value) {
	coefD = value;
    }

    /**
     * Return the proportional gain
     * 
     * @return Current proportional gain
     */
    public double getCoefP() {
	return coefP;
    }

    /**
     * Return the integral gain
     * 
     * @return Current integral gain
     */
    public double getCoefI() {
	return coefI;
    }

    /**
     * Return the derivative gain
     * 
     * @return Current derivative gain
     */
    public double getCoefD() {
	return coefD;
    }

    /**
     * Return the integral time constant (seconds)
     * 
     * @return Current time constant in seconds
     */
    public double getTimeConst() {
	return timeConst;
    }

    /**
     * Configure the output base (feed forward) value
     * 
     * @param value
     *            New base output level
     */
    public void setBaseOutput(double value) {
	baseOutput = value;
    }

    /**
     * Configure the expected input range
     * 
     * @param minimumInput
     *            Minimum expected input value
     * @param maximumInput
     *            Maximum expected input value
     */
    public void setInputRange(double minimumInput, double maximumInput) {
	minInput = minimumInput;
	maxInput = maximumInput;
	// Reapplies the clipping rule, so a setpoint set earlier is brought inside the new range.
	setSetpoint(setpoint); // Adjust the setpoint (may need to clip it)
    }

    /**
     * Configure the output range
     * 
     * @param minimumOutput
     *            Minimum output value
     * @param maximumOutput
     *            Maximum output value
     */
    public void setOutputRange(double minimumOutput, double maximumOutput) {
	minOutput = minimumOutput;
	maxOutput = maximumOutput;
    }

    /**
     * Set the PIDController setpoint. This input value is silently truncated if
     * it is outside the specified input range.
     * 
     * @param setpnt
     *            New setpoint value
     */
    public void setSetpoint(double setpnt) {
	// An empty or inverted range (max <= min), including the default 0 to 0, turns clipping off.
	if (maxInput <= minInput) {
	    setpoint = setpnt;
	} else if (setpnt > maxInput) {
	    setpoint = maxInput;
	} else if (setpnt < minInput) {
	    setpoint = minInput;
	} else {
	    setpoint = setpnt;
	}
    }
    
    /**
     * Return current setpoint
     * @return Current setpoint value
     */
    public double getSetpoint(){
    	return setpoint;
    }
    
    /**
     * Return current error signal
     * @return Current error
     */
    public double getError(){
    	return error;
    }

    /**
     * Return current integral held value
     * @return Current integral value
     */
    public double getIntegral(){
    	return integral;
    }
    
    /**
     * Set current integral held value
     * @param value New integral held value
     */
    public void setIntegral(double value){
    	// Held in error units before coefI is applied, since calculate multiplies it by coefI.
    	integral = value;
    }
    

    /**
     * Return current (smoothed) input
     * @return Current smoothed input value
     */
    public double getInput(){
    	return input;
    }
    
    /**
     * Reset the controller (clear held integral value and zero time and 
     * derivative values). Typically called between set-ups.
     *
     */
    public void reset() {
	integral = 0.0;
	// NaN marks the next calculate as the first sample. The field starts at 0.0, so before any
	// reset the first interval is measured from time zero.
	lastTime = Double.NaN;
	// NaN suppresses the derivative term on the first sample, when no previous error exists.
	lastError = Double.NaN;
	lastDerivative = 0.0;
	// The upward step limit then counts from 0 on the first outputs.
	lastOutput = 0.0;
    }

    // ///////////////////////////////
    // PRIVATE CALCULATION METHODS //
    // ///////////////////////////////

    private double calculate() {

	double deltaIntegral = 0.0;
	double derivative = 0.0;
	double smoothTimeEff = smoothTime;
	// Default upward step limit is a quarter of the output range, e.g. 25 for 0 to 100.
	double maxStep = (maxOutput - minOutput) / 4.0;

	// Pretends one second has passed and seeds the smoothed input with the current average, so the
	// first smoothing step does not blend with an old value.
	if (Double.isNaN(lastTime)) {
	    // Set actual time interval to something rather than NaN
	    lastTime = measTime - 1.0;
	    // Assume input is stationary up to now
	    input = aveInput;
	}

	// A repeated or earlier timestamp leaves all state unchanged.
	if (measTime <= lastTime) {
	    // Old data (time has not changed), just return the current output
	    return lastOutput + baseOutput;
	}

	// Always positive here. Smoothing weights the new average by deltaTime / smoothTimeEff, so 10
	// s into a 30 s smoothing time takes one third of the new value. When deltaTime reaches
	// smoothTime, the average replaces the old input.
	double deltaTime = measTime - lastTime; // Time since last set of
					       // measurements

	if (smoothTimeEff < deltaTime) {
	    // Time intervals larger than the smoothTime would cause
	    // weighting errors in the average
	    // Set effective smoothTime (and derivative time) to deltaTime in
	    // this case
	    smoothTimeEff = deltaTime;
	}
	// With a long integral time the step limit is range * smoothTimeEff / timeConst, e.g. 100 * 30
	// / 100 = 30 per call.
	if (timeConst > smoothTimeEff) { // Apply limiter on step change (large
	    // time-constant case)
	    maxStep = (maxOutput - minOutput) * smoothTimeEff / timeConst;
	}

	// Calculate input values (smoothing)
	input = (deltaTime * aveInput + (smoothTimeEff - deltaTime) * input)
		/ smoothTimeEff;

	// Current error
	error = setpoint - input;

	// Increment to integral score
	if (timeConst > 0.0) {
		// Only reached with timeConst > 0, so a zero or negative value disables integration
		// instead of dividing by zero.
		deltaIntegral = error * deltaTime / timeConst;
	}
	// if timeConst <= 0 there is no integration

	if(!Double.isNaN(lastError)){
	    // Scaled by smoothTimeEff, so coefD acts on the error change per smoothing time, not per
	    // second.
	    derivative = smoothTimeEff * (error - lastError) / deltaTime;
	}

	// Calculate output value, adjusting integral score if not saturating
	double output = coefP * error + coefI * (integral + deltaIntegral)
		+ coefD * derivative;

	// The integral absorbs deltaIntegral only when the output is inside the limits, so it does not
	// grow while saturated. The current output still includes deltaIntegral.
	if (output > maxOutput) {
	    output = maxOutput;
	} else if (output < minOutput) {
	    output = minOutput;
	} else {
	    integral += deltaIntegral;
	}
	// Only rises are limited, and the output may fall any amount in one call. This is applied
	// after clamping, so lastOutput holds the limited value.
	output = output > lastOutput + maxStep ? (lastOutput + maxStep)
		: output;

	// Save current values for next iteration
	lastError = error;
	// These saved values drive the next call's time check, derivative and step limit.
	lastTime = measTime;
	lastOutput = output;
	lastDerivative = derivative;
	lastDeltaIntegral = deltaIntegral;

	//Log all internal values (only if logger at Level.FINE or above)
	LOG.log(Level.FINE, () -> String.format("%s: raw input      = %.2f", callerName, aveInput));
	LOG.log(Level.FINE, () -> String.format("%s: smoothed input = %.2f", callerName, input));
	LOG.log(Level.FINE, () -> String.format("%s: error          = %.4f", callerName, error));
	LOG.log(Level.FINE, () -> String.format("%s: deltaTime      = %.4f", callerName, deltaTime));
	LOG.log(Level.FINE, () -> String.format("%s: deltaIntegral  = %.4f", callerName, lastDeltaIntegral));
	LOG.log(Level.FINE, () -> String.format("%s: integral       = %.4f", callerName, integral));
	LOG.log(Level.FINE, () -> String.format("%s: derivative     = %.4f", callerName, lastDerivative));
	LOG.log(Level.FINE, () -> String.format("%s: output         = %.4f", callerName, lastOutput + baseOutput));

	// baseOutput is added after clamping and the step limit. The result therefore lies between
	// minOutput + baseOutput and maxOutput + baseOutput.
	return output + baseOutput;
    }
}
