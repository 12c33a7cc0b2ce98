// Stand-in for the REB driver: the registers of one board, as its link reaches them.
package org.galvirio.ccs.drivers.reb;

/** The registers of one REB board. */
public interface Client {

    int read(int address) throws REBException;

    void write(int address, int value) throws REBException;
}
