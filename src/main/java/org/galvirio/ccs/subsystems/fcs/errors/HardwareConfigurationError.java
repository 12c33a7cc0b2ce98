/*
 * Reports a hardware configuration fault, keeping the faulty device so toString can append its
 * description after HardwareError's message and hardware name.
 */
package org.galvirio.ccs.subsystems.fcs.errors;

import org.galvirio.ccs.subsystems.fcs.common.PieceOfHardware;

/**
 * Wrong configuration
 */
public class HardwareConfigurationError extends HardwareError
{
    // The device at fault
    PieceOfHardware pieceOfHardware;

    public HardwareConfigurationError()
    {
    }
    
    public HardwareConfigurationError(String msg)
    {
        super(msg);
    }

    public HardwareConfigurationError(String msg, String name)
    {
        super(msg);
        hardwareName = name;
    }

    public HardwareConfigurationError(String msg, PieceOfHardware pieceOfHardware)
    {
        // pieceOfHardware must be non-null here, since its name is read before the field is
        // stored.
        super(msg, pieceOfHardware.getName());
        this.pieceOfHardware = pieceOfHardware;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append(" Error in hardware configuration: ");
        // Only the device-taking constructor sets this field; otherwise the fixed label ends the
        // string.
        if (pieceOfHardware != null) {
            sb.append(pieceOfHardware.toString());
        }
        return sb.toString();
    }

}
