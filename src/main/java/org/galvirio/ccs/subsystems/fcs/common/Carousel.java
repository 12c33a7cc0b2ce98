/*
 * Declares the carousel: its position and whether it may move, rotation to a position and
 * stopping, locking and unlocking its position, and the socket at the standby location. It also
 * covers the clamp commands and clamp contacts. rotate can raise IllegalArgumentException as well
 * as BadCommandException. unlockClamps takes the filter to free and can also raise
 * HardwareErrorDetectedException.
 */
package org.galvirio.ccs.subsystems.fcs.common;

import org.galvirio.ccs.bus.BadCommandException;
import org.galvirio.ccs.bus.ErrorInCommandExecutionException;
import org.galvirio.ccs.subsystems.fcs.HardwareErrorDetectedException;
import org.galvirio.ccs.subsystems.fcs.Filter;
import org.galvirio.ccs.subsystems.fcs.g1.CarouselSocket;

public interface Carousel {

    double getPosition();

    boolean isAbleToMove();

    String rotate(double position) throws IllegalArgumentException, org.galvirio.ccs.bus.BadCommandException;

    String stopMotion();

    /**
     * Lock the carousel position
     */
    String lock();

    /**
     * Unlock the carousel position
     */
    String unlock();

    /**
     * Gets the socket engaged at the standby location
     */
    CarouselSocket getSocketAtStandby();

    String releaseClamps() throws BadCommandException, ErrorInCommandExecutionException;

    String unlockClamps(Filter f) throws BadCommandException, ErrorInCommandExecutionException, HardwareErrorDetectedException;

    void releaseClampsContact();

    void engageClampsContact();

}
