package org.galvirio.ccs.subsystems.fcs.common;

/**
 *
 * Methods that should have basic latches
 * 
 */
public interface GenericLatch {
    
    public boolean isLocked();
    
    public void lock();
    
    public void unlock();
}
