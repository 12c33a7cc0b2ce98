package org.galvirio.ccs.messaging;

/**
 * This interface labels listeners which understand encoded status messages.
 */
@Deprecated
public interface EncodedStatusListens extends StatusMessageListener {

}
