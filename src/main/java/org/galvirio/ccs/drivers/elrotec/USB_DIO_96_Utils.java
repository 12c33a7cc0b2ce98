package org.galvirio.ccs.drivers.elrotec;

import org.galvirio.ccs.utilities.logging.Logger;

/**
 * Shared settings of the USB_DIO_96 driver: its logger, the port directions and the card line
 * carrying each loader signal.
 */
public final class USB_DIO_96_Utils {

    public static final Logger FCSLOG = Logger.getLogger("org.galvirio.ccs.drivers.elrotec");

    /** One character per 8-line port: all twelve ports drive their lines. */
    public static final String OUTPUT_MASK = "111111111111";

    private USB_DIO_96_Utils() {
    }

    /** A loader sensor signal and its complement (b), each on one card line. */
    public enum Loader_Signal {
        AP2(0), AP2b(1), AF0(2), AF0b(3), AF1(4), AF1b(5), AF3(6), AF3b(7),
        LOCKOUT(8), LOCKOUTb(9), ENG(10), ENGb(11);

        private final int buffer_index;

        Loader_Signal(int buffer_index) {
            this.buffer_index = buffer_index;
        }

        public int getBuffer_index() {
            return buffer_index;
        }
    }
}
