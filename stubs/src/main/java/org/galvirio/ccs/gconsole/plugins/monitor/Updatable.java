// Stand-in for the graphical console host (not available here): what a display channel updates.
package org.galvirio.ccs.gconsole.plugins.monitor;

/** Told, on the Swing thread, that a display channel it shows has a new value. */
public interface Updatable {

    void update(DisplayChannel channel);
}
