/*
 * Declares the carousel operations: reading its position and whether it can move, rotating by an
 * angle, engaging and releasing the brake, and giving the socket at standby. It also covers
 * releasing or unlocking clamps and switching clamp contact. The clamp commands declare command,
 * execution and hardware failures, and rotate also declares IllegalArgumentException.
 */
package org.galvirio.ccs.subsystems.fcs.common;

import org.galvirio.ccs.messaging.BadCommandException;
import org.galvirio.ccs.messaging.ErrorInCommandExecutionException;
import org.galvirio.ccs.subsystems.fcs.CarouselSocket;
import org.galvirio.ccs.subsystems.fcs.Filter;
import org.galvirio.ccs.subsystems.fcs.errors.FcsHardwareException;

public interface Carousel {

    public double getPosition();

    public boolean isAbleToMove();
    
    public String rotate(double angle) throws IllegalArgumentException, BadCommandException ;
    
    public String engageBrake();

    public String releaseBrake();

    public CarouselSocket getSocketAtStandby();
    
    public String releaseClamps() throws BadCommandException, ErrorInCommandExecutionException, FcsHardwareException ;
    
    public String unlockClamps(Filter aFilter) throws BadCommandException, ErrorInCommandExecutionException, FcsHardwareException ;
    
    public void releaseClampsContact();
    
    public void engageClampsContact();
}
