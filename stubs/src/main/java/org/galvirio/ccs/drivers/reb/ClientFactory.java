// Stand-in for the REB driver: what makes the link to a board.
package org.galvirio.ccs.drivers.reb;

/** Makes the link to the board of a hardware type and id, through a network interface. */
public interface ClientFactory {

    Client createClient(int hardwareType, int id, String ifcName) throws REBException;
}
