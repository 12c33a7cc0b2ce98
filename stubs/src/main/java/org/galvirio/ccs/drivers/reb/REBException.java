// Stand-in for the REB driver (the readout boards of the camera's rafts, reached over their
// network link, which can't be had here): only simulated boards (drivers.reb.sim) are reached.
package org.galvirio.ccs.drivers.reb;

/** A failure to reach or work a REB board. */
public class REBException extends Exception {

    private static final long serialVersionUID = 1L;

    public REBException(String message) {
        super(message);
    }
}
