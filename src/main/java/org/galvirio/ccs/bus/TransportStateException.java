/*
 * Unchecked exception for a transport state problem, built from a description.
 */
package org.galvirio.ccs.bus;

public class TransportStateException extends RuntimeException {

  public TransportStateException(String description) {
    super(description);
  }
}
