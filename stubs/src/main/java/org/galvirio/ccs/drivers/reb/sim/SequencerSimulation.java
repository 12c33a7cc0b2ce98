// Stand-in for the REB boards: the sequencer of a simulated board, running the program written
// into its memory (the layout is the one FPGA2Model describes), in simulated time.
package org.galvirio.ccs.drivers.reb.sim;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs the program from the address held at {@code 0x340000}: each function called plays its
 * slices (output word at {@code 0x100000 + 16 f + s}, length in clock cycles at
 * {@code 0x200000 + 16 f + s}), and listeners hear of each change of the outputs, each function
 * and subroutine called and each start and stop. Repetitions may be capped, and loops for ever
 * then run as many times as the renormalization says (0: until stopped).
 */
public class SequencerSimulation {

    public enum State {
        RUNNING, STOPPED
    }

    public interface WaveformListener {

        /** The outputs change, for the given number of clock cycles. */
        void transition(int oldState, int newState, int timeSlice, BigDecimal clockPeriod);
    }

    public interface FunctionListener {

        void functionCalled(int function, boolean infiniteLoop, int repetitions);
    }

    public interface SubroutineListener {

        void subroutineCalled(int address, boolean infiniteLoop, int repetitions);
    }

    public interface StateListener {

        void stateChanged(State state);
    }

    /** How a run ended. */
    public static class FinalState {

        private final int stateAtEnd;

        FinalState(int stateAtEnd) {
            this.stateAtEnd = stateAtEnd;
        }

        /** The output word at the end. */
        public int getStateAtEnd() {
            return stateAtEnd;
        }
    }

    private static final int OUTPUTS = 0x100000;
    private static final int TIMES = 0x200000;
    private static final int PROGRAM = 0x300000;
    private static final int START_ADDRESS = 0x340000;
    private static final int[] POINTERS = {0x350000, 0x360000, 0x370000, 0x380000};
    private final AddressSpace memory;
    private final BigDecimal clockPeriod;
    private final List<WaveformListener> waveformListeners = new CopyOnWriteArrayList<>();
    private final List<FunctionListener> functionListeners = new CopyOnWriteArrayList<>();
    private final List<SubroutineListener> subroutineListeners = new CopyOnWriteArrayList<>();
    private final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sequencer-simulation");
        t.setDaemon(true);
        return t;
    });
    private volatile BigDecimal clockOverride;
    private volatile int maxFunctionRepetitions = Integer.MAX_VALUE;
    private volatile int maxSubroutineRepetitions = Integer.MAX_VALUE;
    private volatile int renormalization;
    private volatile boolean running;
    private volatile boolean stopping;
    private int output;
    private BigDecimal clock;

    public SequencerSimulation(AddressSpace memory, BigDecimal clockPeriod) {
        this.memory = memory;
        this.clockPeriod = clockPeriod;
    }

    public void addWaveformListener(WaveformListener l) {
        waveformListeners.add(l);
    }

    public void removeWaveformListener(WaveformListener l) {
        waveformListeners.remove(l);
    }

    public void addFunctionListener(FunctionListener l) {
        functionListeners.add(l);
    }

    public void removeFunctionListener(FunctionListener l) {
        functionListeners.remove(l);
    }

    public void addSubroutineListener(SubroutineListener l) {
        subroutineListeners.add(l);
    }

    public void addStateListener(StateListener l) {
        stateListeners.add(l);
    }

    /** At most this many repetitions of a function call. */
    public void setMaxFunctionRepetitions(int max) {
        maxFunctionRepetitions = max;
    }

    /** At most this many repetitions of a subroutine call. */
    public void setMaxSubroutineRepetitions(int max) {
        maxSubroutineRepetitions = max;
    }

    /** How many times a loop for ever runs; 0 for ever, until stopped. */
    public void setRenormalization(int loops) {
        renormalization = loops;
    }

    /** Runs with this clock period (ns) instead of the board's; null for the board's. */
    public void overrideClockPeriod(BigDecimal period) {
        clockOverride = period;
    }

    /** Starts the program; the future gives how it ended. */
    public synchronized Future<FinalState> start() {
        if (running) {
            throw new IllegalStateException("The sequencer is running");
        }
        running = true;
        stopping = false;
        stateListeners.forEach(l -> l.stateChanged(State.RUNNING));
        return executor.submit(() -> {
            try {
                clock = clockOverride != null ? clockOverride : clockPeriod;
                routine(memory.read(START_ADDRESS), 0);
                return new FinalState(output);
            } finally {
                running = false;
                stateListeners.forEach(l -> l.stateChanged(State.STOPPED));
            }
        });
    }

    /** Stops a running program after the current slice. */
    public void stop() {
        stopping = true;
    }

    /** Stops the program and the sequencer's thread. */
    public void shutdown() {
        stop();
        executor.shutdownNow();
    }

    /** Runs the instructions from the address to a return; false once the program ends. */
    private boolean routine(int pc, int depth) {
        if (depth > 16) {
            throw new IllegalStateException("Subroutines nested more than 16 deep at " + pc);
        }
        for (;; pc++) {
            int w = memory.read(PROGRAM + (pc & 0x3FF));
            int op = w >>> 28;
            if (op == 0xE) {
                return true;
            } else if (op == 0xF) {
                return false;
            } else if (op < 1 || op > 8) {
                throw new IllegalStateException(String.format("No instruction %08x at %d", w, pc));
            }
            boolean call = op <= 4;
            int target = call ? w >> 24 & 0xF : w >> 16 & 0x3FF;
            if (op % 2 == 0) {
                target = memory.read(POINTERS[call ? 0 : 2] + (target & 0xF));
            }
            int repeat;
            boolean forever = false;
            if ((op - 1) % 4 >= 2) {
                repeat = memory.read(POINTERS[call ? 1 : 3] + (w & 0xF));
            } else {
                int flag = call ? 1 << 23 : 1 << 15;
                forever = (w & flag) != 0;
                repeat = w & (flag - 1);
            }
            int times = forever ? (renormalization > 0 ? renormalization : Integer.MAX_VALUE)
                    : Math.min(repeat, call ? maxFunctionRepetitions : maxSubroutineRepetitions);
            if (call) {
                for (FunctionListener l : functionListeners) {
                    l.functionCalled(target, forever, times);
                }
            } else {
                for (SubroutineListener l : subroutineListeners) {
                    l.subroutineCalled(target, forever, times);
                }
            }
            for (int i = 0; (i < times || forever && renormalization == 0) && !stopping; i++) {
                if (call) {
                    function(target);
                } else if (!routine(target, depth + 1)) {
                    return false;
                }
            }
            if (stopping) {
                return false;
            }
        }
    }

    private void function(int f) {
        for (int s = 0; s < 16; s++) {
            int cycles = memory.read(TIMES + 16 * f + s);
            if (cycles == 0) {
                return;
            }
            int next = memory.read(OUTPUTS + 16 * f + s);
            for (WaveformListener l : waveformListeners) {
                l.transition(output, next, cycles, clock);
            }
            output = next;
        }
    }
}
