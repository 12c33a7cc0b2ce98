package org.galvirio.ccs.bus;

/** Basic Interface to describe anything able to do something on Status message.
 *  No method in itself. To be specialized        */
public interface StatusListens {

}
