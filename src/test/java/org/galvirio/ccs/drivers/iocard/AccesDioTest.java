/*
 * Checks AccesDio's card lookup from stub PCI data and its port I/O, and Helios's empty-FIFO scan
 * and volts-to-code conversion.
 */
package org.galvirio.ccs.drivers.iocard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class AccesDioTest {

    @Test
    public void findsThePciCardAndDrivesItsPorts() {
        // The constructor gets -1, -1; the base and IRQ checked below come from this data.
        System.setProperty("org.galvirio.ccs.pci.devices", "stubs/data/pci");
        AccesDio dio = new AccesDio(-1, -1);
        assertEquals(0xe000, dio.getBase());
        assertEquals(10, dio.getIrq());
        dio.dioConfig(AccesDio.INPUT_A);
        dio.dioOut(1, 0x5a);
        dio.dioSetBit(1, 0);
        // 0x5a with bit 0 set is 0x5b.
        assertEquals(0x5b, dio.dioInp(1));
    }

    @Test
    public void scanStopsWhenTheFifoIsEmpty() {
        Helios helios = new Helios(0x280, 5);
        helios.writeB(Helios.FIFO_STS_REG, Helios.FIFO_EMPTY);
        assertEquals(0, helios.adScan(new short[16]));
    }

    @Test
    public void daCodeHalvesTheRangeForGainOne() {
        Helios helios = new Helios(0x280, 5);
        helios.daConfig(1, true, false, false);
        assertEquals(2048, helios.daVoltsToCode(0, 1.25f));
    }
}
