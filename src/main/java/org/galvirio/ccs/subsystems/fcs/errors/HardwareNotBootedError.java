/*
 * Package-private checked exception carrying no message, built through its no-argument
 * constructor.
 */
package org.galvirio.ccs.subsystems.fcs.errors;

class HardwareNotBootedError extends Exception
        
                             {
    
    public HardwareNotBootedError() {
        super();
    }
    
}
