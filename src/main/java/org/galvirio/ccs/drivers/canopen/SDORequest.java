package org.galvirio.ccs.drivers.canopen;

/**
 * The object dictionary of a node may be accessed by expedited transfer for data 
 * objects son smaller than 4 bytes
 * or
 * Segmented transfert=for data objects of an arbitrary size
 * or 
 * Block transfert
 * Classe qui décrit l'implémentation d'une requète SDO
 *
 */
public class SDORequest {
    
}
