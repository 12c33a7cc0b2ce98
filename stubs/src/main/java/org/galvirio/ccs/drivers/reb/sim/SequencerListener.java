// Stand-in for the REB boards: a listener that sums up a simulated sequencer's run.
package org.galvirio.ccs.drivers.reb.sim;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeoutException;
import java.util.zip.CRC32;

/**
 * Counts the repetitions of each function called, sums the simulated time, keeps a CRC-32 of
 * the output changes (each new output word and its length) and follows the sequencer's state.
 */
public class SequencerListener implements SequencerSimulation.WaveformListener, SequencerSimulation.FunctionListener,
        SequencerSimulation.SubroutineListener, SequencerSimulation.StateListener {

    private final Map<Integer, Long> functionCounts = new TreeMap<>();
    private final CRC32 checksum = new CRC32();
    private final ByteBuffer buffer = ByteBuffer.allocate(8);
    private BigDecimal nanos = BigDecimal.ZERO;
    private SequencerSimulation.State state;

    @Override
    public synchronized void transition(int oldState, int newState, int timeSlice, BigDecimal clockPeriod) {
        nanos = nanos.add(clockPeriod.multiply(BigDecimal.valueOf(timeSlice)));
        buffer.clear();
        checksum.update(buffer.putInt(newState).putInt(timeSlice).array());
    }

    @Override
    public synchronized void functionCalled(int function, boolean infiniteLoop, int repetitions) {
        functionCounts.merge(function, (long) repetitions, Long::sum);
    }

    @Override
    public void subroutineCalled(int address, boolean infiniteLoop, int repetitions) {
    }

    @Override
    public synchronized void stateChanged(SequencerSimulation.State state) {
        this.state = state;
        notifyAll();
    }

    /** The repetitions of each function called, by function. */
    public synchronized Map<Integer, Long> getFunctionCounts() {
        return new TreeMap<>(functionCounts);
    }

    /** The simulated time, in ns. */
    public synchronized long getAccumulatedNanos() {
        return nanos.longValue();
    }

    public synchronized long getChecksum() {
        return checksum.getValue();
    }

    /** Waits until the sequencer is in the state; fails when the time runs out. */
    public synchronized void waitForState(SequencerSimulation.State wanted, Duration timeout) throws InterruptedException, TimeoutException {
        long end = System.nanoTime() + timeout.toNanos();
        while (state != wanted) {
            long left = end - System.nanoTime();
            if (left <= 0) {
                throw new TimeoutException("The sequencer is not " + wanted + " after " + timeout);
            }
            wait(left / 1_000_000 + 1);
        }
    }
}
