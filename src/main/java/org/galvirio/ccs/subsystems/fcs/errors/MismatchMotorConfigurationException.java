/*
 * Checked exception that can carry six integer motor parameters alongside its message and prints
 * them after the standard exception text. Only the seven-argument constructor sets the parameters;
 * the other two constructors leave all six at zero, so toString then reports zeros.
 */
package org.galvirio.ccs.subsystems.fcs.errors;

public class MismatchMotorConfigurationException extends Exception
                             {
   
    /**
     * These fields are package-private and not final, so code in this package can read or
     * overwrite them after construction.
     */
    int motorType;
    int continuousCurrentLimit;
    int maxSpeedInCurrentMode;
    int thermalTimeConstantWinding;
    int outputCurrentLimit;
    int polePairNumber;
    
    public MismatchMotorConfigurationException() {
        super();
    }
    
    public MismatchMotorConfigurationException(String msg) {
        super(msg);
    }

    public MismatchMotorConfigurationException(String msg, int motorType, int continuousCurrentLimit, int maxSpeedInCurrentMode, int thermalTimeConstantWinding, int outputCurrentLimit, int polePairNumber) {
        super(msg);
        this.motorType = motorType;
        this.continuousCurrentLimit = continuousCurrentLimit;
        this.maxSpeedInCurrentMode = maxSpeedInCurrentMode;
        this.thermalTimeConstantWinding = thermalTimeConstantWinding;
        this.outputCurrentLimit = outputCurrentLimit;
        this.polePairNumber = polePairNumber;
    }

    @Override
    public String toString() {
    // Starts from Throwable's text, which is the class name plus ": message" when the message is
    // non-null, then appends each field as " label =value", for example " motor type =3".
    StringBuilder sb = new StringBuilder(super.toString());
    sb.append(" Read values for motor parameter are =");
    
    sb.append(" motor type =");
    sb.append(this.motorType);
    
    sb.append(" continuousCurrentLimit =");
    sb.append(this.continuousCurrentLimit);
    
    sb.append(" maxSpeedInCurrentMode =");
    sb.append(this.maxSpeedInCurrentMode);
            
    sb.append(" thermalTimeConstantWinding =");
    sb.append(this.thermalTimeConstantWinding);
    
    sb.append(" outputCurrentLimit =");
    sb.append(this.outputCurrentLimit);
    
    sb.append(" polePairNumber =");
    sb.append(this.polePairNumber);
    
    return sb.toString();
    }
   
}
