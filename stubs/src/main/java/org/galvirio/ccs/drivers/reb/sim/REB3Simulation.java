// Stand-in for the REB boards: a simulated REB3 board, its memory and its sequencer.
package org.galvirio.ccs.drivers.reb.sim;

import java.math.BigDecimal;
import java.nio.ByteBuffer;

import org.galvirio.ccs.drivers.reb.ImageMetadata;

/**
 * A REB3 board: a 10 ns clock, a sequencer that writing 1 at {@code 0x390001} starts (at
 * {@code 0x390000} stops), and an image read out between a rise of the start-of-image output
 * (bit 13) and one of the end-of-image output (bit 14), one pixel of each of its 16 segments
 * (4 bytes each) at each rise of the ADC trigger (bit 12).
 */
public class REB3Simulation extends AddressSpace {

    public static final int STOP = 0x390000;
    public static final int START = 0x390001;
    private static final int SEGMENTS = 16;
    private final int id;
    private final SequencerSimulation sequencer = new SequencerSimulation(this, BigDecimal.TEN);
    private volatile DataProvider dataProvider = metadata -> ByteBuffer.allocate(metadata.getLength());
    private int pixels;
    private long wallStart;
    private BigDecimal simulatedNanos = BigDecimal.ZERO;

    /** @param realTime whether the sequencer runs at the pace of its clock, else as fast as it can */
    public REB3Simulation(int id, boolean realTime) {
        this.id = id;
        sequencer.addWaveformListener((before, after, cycles, clock) -> {
            int rises = ~before & after;
            if ((rises >> 13 & 1) != 0) {
                pixels = 0;
            }
            pixels += rises >> 12 & 1;
            if ((rises >> 14 & 1) != 0) {
                dataProvider.getData(new ImageMetadata(pixels * SEGMENTS * 4));
            }
            if (realTime) {
                pace(cycles, clock);
            }
        });
        sequencer.addStateListener(state -> {
            wallStart = System.nanoTime();
            simulatedNanos = BigDecimal.ZERO;
        });
    }

    /** Sleeps while the sequencer's time is ahead of the time since it started. */
    private void pace(int cycles, BigDecimal clock) {
        simulatedNanos = simulatedNanos.add(clock.multiply(BigDecimal.valueOf(cycles)));
        long ahead = simulatedNanos.longValue() - (System.nanoTime() - wallStart);
        if (ahead > 1_000_000) {
            try {
                Thread.sleep(ahead / 1_000_000);
            } catch (InterruptedException x) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public int getId() {
        return id;
    }

    public SequencerSimulation getSequencer() {
        return sequencer;
    }

    public void setDataProvider(DataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    @Override
    public void write(int address, int value) {
        super.write(address, value);
        if (address == START && value == 1) {
            sequencer.start();
        } else if (address == STOP && value == 1) {
            sequencer.stop();
        }
    }
}
