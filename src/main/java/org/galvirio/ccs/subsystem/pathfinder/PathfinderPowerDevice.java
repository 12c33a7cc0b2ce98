package org.galvirio.ccs.subsystem.pathfinder;

import org.galvirio.ccs.subsystem.pathfinder.data.VacuumException;

/**
 * A device powering the PathFinder's trim heaters, each as a fraction (0 to 1) of its full power.
 */
public interface PathfinderPowerDevice {

    void setHeaterPower(int heater, double fraction) throws VacuumException;

    double getHeaterPower(int heater) throws VacuumException;
}
