/*
 * A VacTurboDevice whose constructor always passes the fixed value 3 to its superclass.
 */
package org.galvirio.ccs.subsystem.pathfinder;

public class CryoTurboDevice extends VacTurboDevice {


    public CryoTurboDevice() {
        super(3);
    }

}
