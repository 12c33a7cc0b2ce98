package org.galvirio.ccs.subsystems.fcs.simulation;

import org.galvirio.ccs.bus.BadCommandException;
import org.galvirio.ccs.bus.ErrorInCommandExecutionException;
import org.galvirio.ccs.subsystems.fcs.g1.CarouselSocket;

/**
 * Clamp contact changes go to the clamps' simulated sensors, so both clamps must be
 * SimuFilterClampModule or the casts throw ClassCastException.
 */
public class SimuCarouselSocket extends CarouselSocket {

    @Override
    public String unlockClamps() throws BadCommandException, ErrorInCommandExecutionException {
        // Xminus unlocks before Xplus; if the first throws, the second stays untouched.
        getClampXminus().unlock();
        getClampXplus().unlock();
                
        return "Simulated Clamps are unlocked at standby position";
    }
    
    @Override
    public void releaseClampsContact() {
        // as there is no physical sensor here, we need to notify back the clamp
        // for it to change the state of its simulated sensor
        ((SimuFilterClampModule)getClampXminus()).setAtStandby(false);
        ((SimuFilterClampModule)getClampXplus()).setAtStandby(false);
    }

    @Override
    public void engageClampsContact() {
        // as there is no physical sensor here, we need to notify back the clamp
        // for it to change the state of its simulated sensor
        ((SimuFilterClampModule)getClampXminus()).setAtStandby(true);
        ((SimuFilterClampModule)getClampXplus()).setAtStandby(true);
    }
}
