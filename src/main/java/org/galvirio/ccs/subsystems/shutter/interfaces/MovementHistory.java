package org.galvirio.ccs.subsystems.shutter.interfaces;

import java.util.List;

/**
 * Interface for the results of a movement
 *
 */
public interface MovementHistory {

    /**
     * Blade set identifier index
     * @return
     */
    public int getBladeSetIndex();

    /**
     * The following values are defined:
     *
     * 0: movement being done, 1: movement finished successfully, 2: Exceeded
     * movement time, 3: Force move position not reached, 4: Unable to find
     * initial fix, 5: Movement did not arrive at the correct location 6:
     * Exceeded movement time 7: Impact currents exceeded, but true position not
     * reached 8: Hall Effect Sensors signalled a problem 9: Configuration
     * Database connection error 10: Telemetry Database connection error
     *
     * @return
     */
    public int getStatus();

    /**
     * Starting time for the HallTransitions and MovementProfile
     * @return
     */
    public long getStartTime();

    /**
     * End time for the HallTransitions and MovementProfile
     * @return
     */
    public long getEndTime();

    /**
     * Absolute starting position in mm
     * @return
     */
    public float getStartPosition();

    /**
     * Absolute ending position in mm
     * @return
     */
    public float getEndPosition();

    /**
     * Movement history in encoder units.
     * @return
     */
    public List<BladePosition> getMovementProfile();

    /**
     * Times of the marker (open and close) going through the Hall sensors in encoder ticks.
     * @return
     */
    public List<HallTransition> getHallTransitions();
}
