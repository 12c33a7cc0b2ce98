package org.galvirio.ccs.subsystems.fcs.common;

/**
 * OUT is concluded when the filter is on neither device; UNKNOWN means no conclusion can be drawn.
 */
public enum FilterLocation {

    /**
     * the filter is known as being on the carousel
     */
    ONCAROUSEL,
    /**
     * the filter is known as being on the autochanger
     */
    ONAUTOCHANGER,
    /**
     * the filter isn't known as on the carousel or the autochanger, so it is
     * considered as "out of the filter changer"
     */
    OUT,
    /**
     * the filter location isn't known
     **/
    UNKNOWN
}
