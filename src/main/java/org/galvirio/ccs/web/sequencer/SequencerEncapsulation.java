/*
 * Holds one compiled sequencer program, its memory image and a simulator, and runs simulations on
 * request. read() must come first: it keeps the raw source bytes, compiles them, loads the memory
 * map into a fresh AddressSpace and returns the program's metadata. run() writes an entry point
 * into that address space and simulates. set() changes repetition limits, clock period or pointer
 * values, and re-simulates only if run() has been called since the last read(). Each simulation
 * fills a WaveformHistory through a listener, and zoom() later rebins that history.
 */
package org.galvirio.ccs.web.sequencer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.ws.rs.core.MultivaluedMap;

import org.galvirio.ccs.drivers.reb.sim.AddressSpace;
import org.galvirio.ccs.drivers.reb.sim.SequencerSimulation;
import org.galvirio.ccs.subsystem.rafts.fpga.compiler.FPGA2Model;
import org.galvirio.ccs.subsystem.rafts.fpga.compiler.FPGA2ModelBuilder;

/**
 * Simple encapsulation of the sequencer model and simulation and some methods
 * to operate the simulation
 */
class SequencerEncapsulation {

    private AddressSpace addressSpace;
    private SequencerSimulation sequencer;
    /**
     * Raw source bytes, kept so runSequencer can recompile the program when the effective clock
     * period changes.
     */
    private byte[] storedSequencer;
    private FPGA2Model model;
    /**
     * Set false by read() and true by run() or a recompile; set() reruns the simulation only while
     * this is true.
     */
    private boolean sequencerReady = false;
    private int max_repetitions = 3;
    /**
     * Period given through set(); null means the model's own period applies.
     */
    private BigDecimal clockperiod = null;
    private BigDecimal modelClockPeriod = null;
    /**
     * Period the current memory image was compiled with; runSequencer compares it against the
     * effective period to decide whether to recompile.
     */
    private BigDecimal compiledClockPeriod = null;
    private WaveformHistory history;

    /**
     * Requires read() to have run first, since compiledClockPeriod is null until then and the
     * comparison below would throw.
     */
    private Map<String, Object> runSequencer() throws InterruptedException, ExecutionException, IOException {

        // If the clockperiod has been changed by the user we need to recompile
        boolean recompileNeeded = compiledClockPeriod.compareTo(clockperiod == null ? modelClockPeriod : clockperiod) != 0;

        // BigDecimal.compareTo ignores scale, so a model period of 25 and an override of 25.0 do
        // not trigger a recompile.
        if (recompileNeeded) {
            try (ByteArrayInputStream modelInput = new ByteArrayInputStream(storedSequencer)) {
                FPGA2ModelBuilder builder = new FPGA2ModelBuilder();
                // The word at 3407872 is saved before the memory map is rewritten and restored
                // afterwards, so the value that run() put there survives the reload.
                int saveStartAddress = addressSpace.read(3407872);
                compiledClockPeriod = clockperiod == null ? modelClockPeriod : clockperiod;
                model = builder.compileFile(modelInput, compiledClockPeriod);
                model.getMemoryMap().stream().forEach(data -> addressSpace.write(data.getAddress(), data.getValue()));
                addressSpace.write(3407872, saveStartAddress);
                sequencerReady = true;
            }
        }

        // A fresh listener per run means each history starts empty, with its time count at zero.
        WaveformHistoryListener listener = new WaveformHistoryListener();
        sequencer.addWaveformListener(listener);
        sequencer.addFunctionListener(listener);

        sequencer.setMaxFunctionRepetitions(max_repetitions);
        sequencer.setMaxSubroutineRepetitions(max_repetitions);
        sequencer.setRenormalization(max_repetitions);

        sequencer.overrideClockPeriod(clockperiod);

        // Start the sequencer!
        addressSpace.write(3735553, 1);
        try {
            Future<SequencerSimulation.FinalState> future = sequencer.start();
            SequencerSimulation.FinalState state = future.get();
            System.out.println("State=" + state.getStateAtEnd());
        } finally {
            sequencer.removeWaveformListener(listener);
            sequencer.removeFunctionListener(listener);
        }
        // Replaces the previous run's history, which is what zoom() reads.
        history = listener.getHistory();

        return history.possiblySparsify(model.getChannels());

    }

    /**
     * Reads the whole stream into memory so that later recompiles do not need the stream again.
     */
    Map<String, Object> read(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        in.transferTo(baos);
        baos.close();
        storedSequencer = baos.toByteArray();
        ByteArrayInputStream modelInput = new ByteArrayInputStream(storedSequencer);
        FPGA2ModelBuilder builder = new FPGA2ModelBuilder();

        //Make sure we clear all memory
        addressSpace = new AddressSpace();

        //Compile the sequencer, this also returns a metadata map about the sequencer
        model = builder.compileFile(modelInput);
        modelInput.close();

        //Save the clock period and use as default
        modelClockPeriod = model.getClockPeriod();
        compiledClockPeriod = modelClockPeriod;

        //Create the sequencer simulator
        sequencer = new SequencerSimulation(addressSpace, compiledClockPeriod);

        // The memory map goes into the same AddressSpace the simulator was built on, so the
        // simulator sees the program.
        model.getMemoryMap().stream().forEach(data -> addressSpace.write(data.getAddress(), data.getValue()));
        // A newly loaded program is not rerun by set() until run() has chosen an entry point.
        sequencerReady = false;

        Map<String, Object> response = new HashMap<>();
        response.put("constants", model.getMetadata());
        response.put("channels", model.getChannels());
        response.put("functions", model.getFunctionAddresses());
        response.put("subroutines", model.getSubroutineAddresses());
        response.put("mains", model.getMainAddresses());
        response.put("pointers", model.getPointers());
        return response;
    }

    /**
     * For "function" and "subroutine", writes a two-word program at 0x00300000 + 0x3FE and points
     * 3407872 at 1022; for "main", writes the given address there directly. An unknown key throws
     * before sequencerReady changes.
     */
    Map<String, Object> run(String key, int address) throws InterruptedException, ExecutionException, IOException {
        int function, subroutine, program;
        switch (key) {
            case "function":
                function = address;
                program = 0x00300000 + 0x000003FE;
                // Example: function 2 gives 0x10000000 | 0x02000000 | 1 = 0x12000001.
                addressSpace.write(program++, 0x10000000 | (function << 24) | 1);
                addressSpace.write(program++, 0xF0000000);
                addressSpace.write(3407872, 1024 - 2);
                break;
            case "subroutine":
                subroutine = address;
                program = 0x00300000 + 0x000003FE;
                // Example: subroutine 5 gives 0x50000000 | 0x00050000 | 1 = 0x50050001.
                addressSpace.write(program++, 0x50000000 | (subroutine << 16) | 1);
                addressSpace.write(program++, 0xF0000000);
                addressSpace.write(3407872, 1024 - 2);
                break;
            case "main":
                addressSpace.write(3407872, address);
                break;
            default:
                throw new IllegalArgumentException("Unrecognized key " + key);
        }
        sequencerReady = true;
        return runSequencer();
    }

    /**
     * The message stays "?" unless at least one recognised parameter is present; if sequencerReady
     * is true, the new run's keys are merged into the result.
     */
    Map<String, Object> set(MultivaluedMap<String, String> parameters) throws InterruptedException, ExecutionException, IOException {
        String message = "?";
        String max = parameters.getFirst("max-repetitions");
        if (max != null) {
            // A non-numeric value throws NumberFormatException, which is not caught here.
            max_repetitions = Integer.parseInt(max);
            message = "OK";
        }
        String cp = parameters.getFirst("clockperiod");
        if (cp != null) {
            try {
                System.out.println("cp=" + cp);

                // The value is divided by ten, so "250" becomes 25.0.
                clockperiod = new BigDecimal(cp).scaleByPowerOfTen(-1);

            } catch (NumberFormatException x) {

                // An unparsable period clears the override, and the next run falls back to the
                // model's period, recompiling if needed.
                clockperiod = null;
            }
            message = "OK";
        }

        // Pointer values are matched by pointer name and can only be written once a model is
        // loaded.
        if (model != null) {
            for (FPGA2Model.PointerInfo pointer : model.getPointers()) {
                String value = parameters.getFirst(pointer.getName());
                if (value != null) {
                    addressSpace.write(pointer.getAddress(), Integer.parseInt(value));
                    message = "OK";
                }
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("message", message);
        if (sequencerReady) {
            result.putAll(runSequencer());
        }

        return result;
    }

    /**
     * Returns an empty list before any run; otherwise it rebins the last run's history over entry
     * indexes min to max.
     */
    Object zoom(int min, int max, int bins) {
        return history == null ? java.util.List.of() : history.zoom(model.getChannels(), min, max, bins);
    }

    //An internal helper class for constructing a history of the waveform outputs
    private static class WaveformHistoryListener implements SequencerSimulation.WaveformListener,
            SequencerSimulation.FunctionListener {

        private int currentFunction = 0;
        /**
         * Running total of time slices, used to stamp each entry with the slice count reached
         * before its transition.
         */
        private long accumulatedTimeSlices = 0;
        private final WaveformHistory history = new WaveformHistory();

        @Override
        public void transition(int old_state, int new_state, int timeSlice, BigDecimal clockPeriod) {
            // The entry records the slices accumulated before this transition, and then the count
            // moves forward: transitions of 3 and 5 slices give entries at 0 and 3, leaving 8.
            history.add(new WaveformHistory.WaveformHistoryEntry(currentFunction, accumulatedTimeSlices, clockPeriod, new_state));
            accumulatedTimeSlices += timeSlice;
        }

        @Override
        public void functionCalled(int function, boolean infiniteLoop, int repetitions) {
            // Tags every transition after this call with the function index, until the next call.
            currentFunction = function;
        }

        /**
         * @return the history
         */
        public WaveformHistory getHistory() {
            return history;
        }
    }

}
