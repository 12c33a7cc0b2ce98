package org.galvirio.ccs.bus;

/**
 * Receives a status one key/value at a time. StatusAggregator uses setID as the time stamp in ms
 * for its windows.
 */
public interface KeyValueStatusListener extends EncodedStatusListens {

  /** EXPERIMENTAL
   * 
   * @param source
   * @param setID setID to keep track of the order. All the value having the same
   * setID should also be from a same atomic decomposition request at byte level.
   * The same set id may also be received again later. this will allow to discard
   * probable duplications.
   * @param key
   * @param value
   * @param i 
   */
  void onKeyValueStatusDecomposition(String source,long setID,String key,Object value,int i);

}
