package org.galvirio.ccs.subsystems.fcs.drivers;

import org.galvirio.ccs.subsystems.fcs.drivers.g1.CanOpenProxy;

/**
 * Proxy to communicate with the filter carousel.
 */
public class CarouselCanOpenProxy extends CanOpenProxy {
    private String myClientName = "SFTCarousel";
    private int nodeNB = 3; // number of nodes of the carousel
        
    
    private int readTemperature() {
        return 0;
    }
    
    
}
