// Stand-in for the driver of devices sharing a multidrop (RS-485) line: only its connection
// types, those of the line drivers (DriverConstants.ConnType).
package org.galvirio.ccs.drivers.ascii;

public class Multidrop extends Ascii {
}
