package org.galvirio.ccs.subsystems.fcs.common;

/**
 * A strain gauge: its net strain value.
 */
public interface StrainGauge extends PieceOfHardware {

    short readStrain();
}
