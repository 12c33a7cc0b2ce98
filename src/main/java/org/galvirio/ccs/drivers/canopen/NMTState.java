/*
 * Lists the four network management states a node can hold.
 */
package org.galvirio.ccs.drivers.canopen;

public enum NMTState {

    INITIALIZATION, PREOPERATIONAL, OPERATIONAL, STOPPED;
}
