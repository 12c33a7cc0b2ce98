/*
 * Listener whose single callback receives a bus message carrying status.
 */
package org.galvirio.ccs.bus;

public interface StatusListener extends StatusListens {

  void onStatus(BusMessage status);
}
