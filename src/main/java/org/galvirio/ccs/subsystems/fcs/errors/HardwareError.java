package org.galvirio.ccs.subsystems.fcs.errors;

/**
 * Errors related to the hardware
 */
public class HardwareError extends Exception
{
    // Error is coming from this piece of hardware
    String  hardwareName;

    public HardwareError()
    {
    }
    
    public HardwareError(String msg)
    {
        super(msg);
    }

    /**
     * toString appends the name only when it is not null.
     */
    public HardwareError(String msg, String name)
    {
        super(msg);
        hardwareName = name;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(super.toString());
        // Without a name, the output is just Throwable's class name and message.
        if (hardwareName != null) {
            sb.append(" /Hardware in error: ").append(hardwareName);
        }
        return sb.toString();
    }

}
