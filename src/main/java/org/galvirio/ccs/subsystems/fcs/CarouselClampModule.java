package org.galvirio.ccs.subsystems.fcs;

/**
 * A clamp of a carousel socket, as the mid generation's single-filter test names it: a
 * {@link CarouselClamp}.
 */
public class CarouselClampModule extends CarouselClamp {
}
