/*
 * Declares the autochanger commands: move its trucks to a position or stop them, report where the
 * trucks are and which filter they carry, and move a filter between online and standby. At standby
 * it can also grab, let go of, latch and unlatch a filter. Commands return a String message. A
 * refused command raises BadCommandException and a failed execution raises
 * ErrorInCommandExecutionException.
 */
package org.galvirio.ccs.subsystems.fcs.common;

import org.galvirio.ccs.bus.BadCommandException;
import org.galvirio.ccs.bus.ErrorInCommandExecutionException;
import org.galvirio.ccs.subsystems.fcs.Filter;

public interface AutoChanger {

    String goToPosition(double position)  throws BadCommandException;

    String stopMotion();

    double getTrucksPosition();

    Filter getFilterOnTrucks();

    String moveFilterToOnline(Filter f) throws BadCommandException, ErrorInCommandExecutionException;

    String moveFilterToStandby(Filter f) throws BadCommandException, ErrorInCommandExecutionException;

    String grabbeFilterAtStandby(Filter f) throws BadCommandException, ErrorInCommandExecutionException;

    String unGrabbeFilterAtStandby() throws BadCommandException, ErrorInCommandExecutionException;

    String lockLatchesAtStandby(Filter f) throws BadCommandException, ErrorInCommandExecutionException;

    String unlockLatchesAtStandby() throws BadCommandException, ErrorInCommandExecutionException;

    void locateTrucks();

    void initPublishedData();

}
