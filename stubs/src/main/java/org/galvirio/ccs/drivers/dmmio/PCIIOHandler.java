// Stand-in for x86 port I/O (the native helper behind the data-acquisition board driver): there
// are no I/O ports or ISA boards here. It keeps the 64K port space as bytes; a byte written to a
// port is what a later read of that port returns.
package org.galvirio.ccs.drivers.dmmio;

public class PCIIOHandler {

    private static final byte[] ports = new byte[0x10000];

    private PCIIOHandler() {
    }

    public static synchronized byte readByte(int port) {
        return ports[port & 0xffff];
    }

    public static synchronized void writeByte(int port, byte value) {
        ports[port & 0xffff] = value;
    }
}
