package org.galvirio.ccs.drivers.canopen;

/**
 * Defines The following types SDO
 *
 */
public enum SDOType {
    /* Expedited transfert to transfert of only 4 bytes of data*/
    EXPEDITED,
    /* Segmented transfert to transfert segments of data*/
    SEGMENTED,
    /*Block transfert to transfert block of data*/
    BLOCKTRANSFERT;
}
