/*
 * Kinds of sensor position on the focal plane, from science to corner.
 */
package org.galvirio.ccs.subsystem.focalplane.ui.fpmap;

public enum CCDType {
    SCIENCE,
    GUIDE,
    WAVEFRONT,
    CORNER
}
