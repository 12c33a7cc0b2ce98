/*
 * Integer codes for the cold and cryo compressor types.
 */
package org.galvirio.ccs.subsystem.refrig.constants;

public class CompTypes {
    public final static int TYPE_COLD = 0;
    public final static int TYPE_CRYO = 1;
}
