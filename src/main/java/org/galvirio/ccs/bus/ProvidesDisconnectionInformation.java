/*
 * Lets a membership listener be set for several buses and reports the names connected on a given
 * bus.
 */
package org.galvirio.ccs.bus;

import java.util.List;

import org.galvirio.ccs.bus.definition.Bus;

public interface ProvidesDisconnectionInformation {
    public void setMembershipListener( BusMembershipListener d, Bus... b );
    public List<String> getConnectedNames(Bus structSide);
    public BusMembershipListener getBusMembershipListener(Bus bus);
    
}
