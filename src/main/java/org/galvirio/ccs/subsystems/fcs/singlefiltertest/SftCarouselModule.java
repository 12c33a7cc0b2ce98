package org.galvirio.ccs.subsystems.fcs.singlefiltertest;

/**
 * The carousel of the mid generation's single-filter test: the {@link SftCarousel}.
 */
public class SftCarouselModule extends SftCarousel {
}
