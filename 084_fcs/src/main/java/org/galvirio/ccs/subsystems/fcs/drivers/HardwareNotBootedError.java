package org.galvirio.ccs.subsystems.fcs.drivers;

class HardwareNotBootedError extends Exception {

    public HardwareNotBootedError() {
    }

   
    
}
