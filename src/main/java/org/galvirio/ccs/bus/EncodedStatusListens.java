/*
 * Marker subtype of StatusListens with no methods, extended by encoded-status listeners.
 */
package org.galvirio.ccs.bus;

public interface EncodedStatusListens extends StatusListens {
}
