package org.galvirio.ccs.subsystems.fcs.simulation;

import org.galvirio.ccs.subsystems.fcs.Carousel;

/**
 * The carousel of the simulation: the carousel itself, on the simulated controller and IO
 * module, which follow its commands.
 */
public class SimuCarousel extends Carousel {
}
