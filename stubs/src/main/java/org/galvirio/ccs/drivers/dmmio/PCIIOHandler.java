// Stand-in for x86 port I/O (the native helper behind the data-acquisition board driver): there
// are no I/O ports or ISA boards here. It keeps the 64K port space as bytes; a byte written to a
// port is what a later read of that port returns, but for the board at its factory address 0x300:
// a write to 0x300 converts the analog input of the current channel into the 12-bit sample read
// from 0x300 (low nibble, in its upper half) and 0x301 (high byte), on the +-5 V range. The input
// of channel N is the property org.galvirio.ccs.dmmio.ain<N> (volts, 0 when unset). Writing the
// channel range (0x302: first channel in the low nibble, last in the high one) makes the first
// channel current, and each conversion moves on to the next in the range. The status register
// (0x308) is never busy, says bipolar and differential, and gives the current channel in its low
// nibble. The digital inputs (0x303) read the outputs written there, as through a loopback cable.
package org.galvirio.ccs.drivers.dmmio;

public class PCIIOHandler {

    private static final int BOARD = 0x300;

    private static final byte[] ports = new byte[0x10000];
    private static int channel;

    private PCIIOHandler() {
    }

    public static synchronized byte readByte(int port) {
        return ports[port & 0xffff];
    }

    public static synchronized void writeByte(int port, byte value) {
        port &= 0xffff;
        if (port == BOARD) {
            double volts = Double.parseDouble(System.getProperty("org.galvirio.ccs.dmmio.ain" + channel, "0"));
            int code = (int) Math.max(0, Math.min(4095, Math.round((volts / 5.0 + 1) * 2048)));
            ports[BOARD] = (byte) ((code & 0x0f) << 4 | channel);
            ports[BOARD + 1] = (byte) (code >> 4);
            int first = ports[BOARD + 2] & 0x0f, last = (ports[BOARD + 2] >> 4) & 0x0f;
            channel = channel >= last ? first : channel + 1;
        } else {
            ports[port] = value;
            if (port == BOARD + 2) {
                channel = value & 0x0f;
            }
        }
        ports[BOARD + 8] = (byte) channel;
    }
}
