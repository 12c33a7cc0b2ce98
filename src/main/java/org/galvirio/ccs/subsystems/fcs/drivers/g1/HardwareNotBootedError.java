/*
 * Checked exception that carries no message or cause and is visible only inside its package.
 */
package org.galvirio.ccs.subsystems.fcs.drivers.g1;

class HardwareNotBootedError extends Exception {

    public HardwareNotBootedError() {
    }

   
    
}
