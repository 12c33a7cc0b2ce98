/*
 * Stands in as a latch that always reports itself locked; lock and unlock change nothing, so
 * callers never wait on it.
 */
package org.galvirio.ccs.subsystems.fcs;

import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.subsystems.fcs.common.GenericLatch;

public class CarouselLatch extends Module implements GenericLatch{
    public CarouselLatch(String moduleName){
        super(moduleName);
    }

    @Override
    public boolean isLocked() {
        return true;
    }

    @Override
    public void lock() {
        // No-op
    }

    @Override
    public void unlock() {
        // No-op
    }
    
}
