package org.galvirio.ccs.subsystems.fcs.drivers;

/**
 * This class is deprecated. It defines the configuration attributes of a
 * motor driven by a Variator; the engine itself has only variables to set
 * (Motor Type and so on...).
 *
 */
@Deprecated
public class Motor {

    //MOTOR CONFIGURATION PARAMETERS
    /**
     * The name of the object.
     */
    private String name;

    /**
     * The type of the motor.
     */
    private int motorType;
    /**
     * The type of the position sensor.
     */
    private int positionSensorType;

    //MOTOR PARAMETERS
    int maxProfileVelocity;
    /**
     * maxProfileVelocity and maxAcceleration are package-private and have no accessors, so only
     * classes in this package can read or set them.
     */
    int maxAcceleration;
    /**
     * No setter range-checks its value, so any int, including negative or zero, is stored as
     * given.
     */
    private int continuousCurrentLimit;
    private int maxSpeedInCurrentMode;
    private int thermalTimeConstantWinding;

    private int outputCurrentLimit;
    /**
     * This is the number of pole pairs, not poles.
     */
    private int polePairNumber;

    /**
     * The value needed to refresh the target current to the required value.
     */
    private int currentValue = 0;

    /**
     * The value needed to refresh the target current to the required value
     * while the motor maintains its status.
     */
    private int currentValueToMaintain;

    /**
     * Velocity value of the motor.
     */
    protected int velocityValue = 0;

    //Getter and Setter
    /**
     * Returns the name of this motor.
     *
     * @return name of this motor
     */
    public String getName() {
        // Returns null until setName has been called.
        return name;
    }

    /**
     * Sets the name of this motor to given value
     *
     * @param name of this motor
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the motor type of this motor.
     *
     * @return motor type of this motor
     */
    public int getMotorType() {
        return motorType;
    }

    /**
     * Sets the motor type of this motor to given value
     *
     * @param motorType of this motor
     */
    public void setMotorType(int motorType) {
        this.motorType = motorType;
    }

    /**
     * Returns the position Sensor Type of this motor.
     *
     * @return position Sensor Type of this motor
     */
    public int getPositionSensorType() {
        return positionSensorType;
    }

    /**
     * Sets the position Sensor Type of this motor to given value
     *
     * @param positionSensorType of this motor
     */
    public void setPositionSensorType(int positionSensorType) {
        this.positionSensorType = positionSensorType;
    }

    /**
     * Returns the continuous current limit of this motor.
     *
     * @return continuous current limit of this motor
     */
    public int getContinuousCurrentLimit() {
        return continuousCurrentLimit;
    }

    /**
     * Sets the Continuous current limit of this motor to given value
     *
     * @param continuousCurrentLimit of this motor
     */
    public void setContinuousCurrentLimit(int continuousCurrentLimit) {
        this.continuousCurrentLimit = continuousCurrentLimit;
    }

    /**
     * Returns the Maximum speed in current mode of this motor.
     *
     * @return Maximum speed in current mode of this motor
     */
    public int getMaxSpeedInCurrentMode() {
        return maxSpeedInCurrentMode;
    }

    /**
     * Sets the Maximum Speed in current mode of this motor to given value
     *
     * @param maxSpeedInCurrentMode of this motor
     */
    public void setMaxSpeedInCurrentMode(int maxSpeedInCurrentMode) {
        this.maxSpeedInCurrentMode = maxSpeedInCurrentMode;
    }

    /**
     * Returns the Thermal time constant of motor winding of this motor.
     *
     * @return Thermal time constant of motor winding of this motor
     */
    public int getThermalTimeConstantWinding() {
        return thermalTimeConstantWinding;
    }

    /**
     * Sets the Thermal time constant of motor winding of this motor to given
     * value
     *
     * @param thermalTimeConstantWinding of this motor
     */
    public void setThermalTimeConstantWinding(int thermalTimeConstantWinding) {
        this.thermalTimeConstantWinding = thermalTimeConstantWinding;
    }

    /**
     * Returns the output current limit of this motor.
     *
     * @return output current limit of this motor
     */
    public int getOutputCurrentLimit() {
        return outputCurrentLimit;
    }

    /**
     * Sets the output current limit of this motor to given value
     *
     * @param outputCurrentLimit of this motor
     */
    public void setOutputCurrentLimit(int outputCurrentLimit) {
        this.outputCurrentLimit = outputCurrentLimit;
    }

    /**
     * Returns the number of pair poles of this motor.
     *
     * @return number of pair poles of this motor
     */
    public int getPolePairNumber() {
        return polePairNumber;
    }

    /**
     * Sets the number of pair poles of this motor to given value
     *
     * @param polePairNumber of this motor
     */
    public void setPolePairNumber(int polePairNumber) {
        this.polePairNumber = polePairNumber;
    }

    /**
     * Returns the current value of this motor.
     *
     * @return current value of this motor
     */
    public int getCurrentValue() {
        // Starts at 0 until setCurrentValue is called.
        return currentValue;
    }

    /**
     * Sets the current value of this motor to given value
     *
     * @param currentValue of this motor
     */
    public void setCurrentValue(int currentValue) {
        this.currentValue = currentValue;
    }

    /**
     * Returns the current value to maintain of this motor.
     *
     * @return current value to maintain of this motor
     */
    public int getCurrentValueToMaintain() {
        // Also defaults to 0, as an unset int field, although no initializer is written for it.
        return currentValueToMaintain;
    }

    /**
     * Sets the current value to maintain of this motor to given value
     *
     * @param currentValueToMaintain of this motor
     */
    public void setCurrentValueToMaintain(int currentValueToMaintain) {
        this.currentValueToMaintain = currentValueToMaintain;
    }

    void setTargetPosition(int aValue) {
        // Always throws UnsupportedOperationException, so no caller can rely on it to set a
        // position.
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
