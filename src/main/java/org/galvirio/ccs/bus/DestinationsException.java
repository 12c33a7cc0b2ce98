/*
 * Checked I/O failure listing the destinations a send failed for, with optional details that
 * toString prints alongside them.
 */
package org.galvirio.ccs.bus;

import java.io.IOException;
import java.util.Arrays;

public class DestinationsException extends IOException {

  public final Object[] failedDestinations;
  public final String details;

  public DestinationsException( Object ... failedDestinations) {
    // With no arguments the varargs array is empty, and details is an empty string.
    this.failedDestinations = failedDestinations;
    this.details = "";
  }
  public DestinationsException( String details, Object ... failedDestinations) {
    this.failedDestinations = failedDestinations;
    this.details = details;
  }

  @Override
  public String toString() {
      return super.toString() + " " + details + " for destinations " + Arrays.toString( failedDestinations);
  }
}
