package org.galvirio.ccs.drivers.canopen;

/**
 * Classe qui décrit l'implémentation d'une réponse SDO
 *
 */
public class SDOResponse {

}
