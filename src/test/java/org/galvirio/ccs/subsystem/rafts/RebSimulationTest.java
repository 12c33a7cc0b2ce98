/*
 * Opens a simulated REB through the test client factory, loads a small sequencer source, and runs
 * its Read main, then checks the image the factory's data provider generated. readImage adds a
 * state listener, starts the sequencer, and waits up to 10 seconds for the board to stop before it
 * takes the data. The Pixels repetition pointer sets how many pixels are read, so changing that
 * parameter changes the image size.
 */
package org.galvirio.ccs.subsystem.rafts;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.galvirio.ccs.drivers.reb.BaseSet;
import org.galvirio.ccs.drivers.reb.sim.REB3Simulation;
import org.galvirio.ccs.drivers.reb.sim.SequencerListener;
import org.galvirio.ccs.drivers.reb.sim.SequencerSimulation;
import org.junit.Test;

/** A simulated REB of the test factory reads out images with the test data. */
public class RebSimulationTest {

    /**
     * Read calls Mark, then Pixel repeated by the Pixels pointer (3), then End. Each Pixel pulses
     * TRG high for 100 ns, then low for 100 ns.
     */
    private static final String SEQUENCER = String.join("\n", "[clocks]", "TRG: 12", "SOI: 13", "EOI: 14",
            "[pointers]", "REPEAT_FUNCTION Pixels 3",
            "[functions]", "Mark:", "clocks: SOI EOI", "100 ns = 1 0", "100 ns = 0 0",
            "End:", "clocks: EOI", "100 ns = 1", "100 ns = 0",
            "Pixel:", "clocks: TRG", "100 ns = 1", "100 ns = 0",
            "[mains]", "Read:", "CALL Mark", "CALL Pixel @Pixels", "CALL End", "END");

    private static ByteBuffer readImage(SequencerProc sequencer, SequencerSimulation board) throws Exception {
        SequencerListener listener = new SequencerListener();
        // The listener is added before startSequencer so the STOPPED state is caught even if the
        // run ends quickly.
        board.addStateListener(listener);
        sequencer.startSequencer();
        listener.waitForState(SequencerSimulation.State.STOPPED, Duration.ofSeconds(10));
        // dataProvider is static, so it is reached through the class rather than the factory
        // instance.
        return TestClientFactorySimulator.dataProvider.getGeneratedData();
    }

    @Test
    public void readsOutThePixelsTheSequencerTriggers() throws Exception {
        BaseSet bss = new BaseSet();
        TestClientFactorySimulator factory = new TestClientFactorySimulator();
        bss.setClientFactory(factory);
        bss.open(1, 3, "lo");
        SequencerProc sequencer = new SequencerProc(bss);
        sequencer.loadSequencer(new ByteArrayInputStream(SEQUENCER.getBytes(StandardCharsets.UTF_8)));
        sequencer.setStart("Read");
        SequencerSimulation board = ((REB3Simulation) factory.getAddressSpaceForId(3)).getSequencer();

        // 3 pixels of 16 segments: the test data 1 to 48
        ByteBuffer image = readImage(sequencer, board);
        // 3 pixels × 16 segments × 4 bytes per int is 192 bytes.
        assertEquals(3 * 16 * 4, image.remaining());
        for (int i = 1; i <= 48; i++) {
            assertEquals(i, image.getInt());
        }
        sequencer.setParameter("Pixels", 4);
        // With the pointer raised to 4, the image is 4 × 16 × 4, or 256 bytes.
        assertEquals(4 * 16 * 4, readImage(sequencer, board).remaining());
    }
}
