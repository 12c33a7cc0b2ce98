package org.galvirio.ccs.subsystems.fcs.common;

/**
 * Extends EPOS controller with functions specific to the linear rails.
 */
public interface EPOSControllerForLinearRail extends EPOSControllerWithBrake {

     /**
     * Configure Digital Input Polarity and Deactivate High Speed Capture on all
     * digital Input for linear rail.
     */
    void configureDigitalInputOfLinearRails();

    /**
     * Configure Digital Output for linear rail.
     */
    void configureDigitalOutputOfLinearRails();

    /**
     * move the rail to the homing limit
     */
    void homing();

    /**
     * Reports whether homing has completed, unlike homing(), which performs the move.
     */
    boolean isHomingDone();

    /**
     * check state of home to see if homing is needed
     */
    void checkHomingNeeded();

}
