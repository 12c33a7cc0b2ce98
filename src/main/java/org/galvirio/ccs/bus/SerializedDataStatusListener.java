/*
 * Listener receiving raw bytes for a source and key, tagged with a set id.
 */
package org.galvirio.ccs.bus;

public interface SerializedDataStatusListener extends EncodedStatusListens {

  void onSerializedDataArrival(String source,long setID,String key,byte[] data);
}
