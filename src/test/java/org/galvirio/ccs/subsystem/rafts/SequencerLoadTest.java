/*
 * Loads compiled sequencer programs into a simulated REB3 and checks what they do. The first two
 * tests run the same program by two routes: one writes the compiled memory map straight into the
 * simulation, and the other goes through SequencerProc on a BaseSet opened with a
 * ClientFactorySimulation. Both expect identical listener statistics. The third test reads and
 * rewrites a subroutine pointer through SequencerProc and confirms the change with a separate
 * Sequencer reading the same address space.
 */
package org.galvirio.ccs.subsystem.rafts;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.drivers.reb.BaseSet;
import org.galvirio.ccs.drivers.reb.REBException;
import org.galvirio.ccs.drivers.reb.Sequencer;
import org.galvirio.ccs.drivers.reb.sim.ClientFactorySimulation;
import org.galvirio.ccs.drivers.reb.sim.REB3Simulation;
import org.galvirio.ccs.drivers.reb.sim.SequencerListener;
import org.galvirio.ccs.drivers.reb.sim.SequencerSimulation;
import org.galvirio.ccs.subsystem.rafts.data.RaftException;
import org.galvirio.ccs.subsystem.rafts.fpga.compiler.FPGA2Model;
import org.galvirio.ccs.subsystem.rafts.fpga.compiler.FPGA2ModelBuilder;

public class SequencerLoadTest {

    public SequencerLoadTest() {
    }

    @Test
    public void testLoadAndRunSequencer() throws IOException, Exception {
        REB3Simulation reb3 = new REB3Simulation(10, false);
        SequencerSimulation seq = reb3.getSequencer();
        FPGA2Model model;
        try (InputStream inputStream = SequencerLoadTest.class.getResourceAsStream("sequencer-reb3.seq")) {
            FPGA2ModelBuilder fpgA2ModelBuilder = new FPGA2ModelBuilder();
            // Compiling yields the memory image plus name-to-address tables for the subroutines
            // and mains used below.
            model = fpgA2ModelBuilder.compileFile(inputStream);
        }
        Map<Integer, String> reverseSubroutineMap = new HashMap<>();
        model.getSubroutineAddresses().entrySet().forEach(e -> reverseSubroutineMap.put(e.getValue(), e.getKey()));
        // Copies every address and value of the compiled memory image into the simulated address
        // space before anything runs.
        model.getMemoryMap().stream().forEach(data -> reb3.write(data.getAddress(), data.getValue()));
        // Writes the address of the main named Acquisition to a fixed location before starting.
        reb3.write(3407872, model.getMainAddresses().get("Acquisition"));
        SequencerListener sl = new SequencerListener();
        seq.addSubroutineListener(sl);
        seq.addFunctionListener(sl);
        seq.addWaveformListener(sl);
        Future f = seq.start();
        // get blocks until the simulated run finishes, so the listener totals are complete before
        // shutdown and the checks.
        f.get();
        seq.shutdown();
        // Compared as the map's toString, so both the counts and the map's iteration order must
        // match.
        Assert.assertEquals("{1=5060, 2=256256, 3=1, 4=1, 5=3127000, 6=1600000}", sl.getFunctionCounts().toString());
        Assert.assertEquals(6433492320L, sl.getAccumulatedNanos());
        Assert.assertEquals(2680765572L, sl.getChecksum());
    }

    @Test
    public void testLoadAndRunSequencer2() throws REBException, IOException, Exception {
        BaseSet bss = new BaseSet();
        ClientFactorySimulation factory = new ClientFactorySimulation();
        bss.setClientFactory(factory);
        bss.open(1, 10, "ifcname");
        SequencerProc sp = new SequencerProc(bss);
        try (InputStream inputStream = SequencerLoadTest.class.getResourceAsStream("sequencer-reb3.seq")) {
            sp.loadSequencer(inputStream);
        }
        sp.setStart("Acquisition");
        // Id 10 is the second argument given to open, which selects the address space
        // SequencerProc wrote the program into.
        REB3Simulation reb3 = (REB3Simulation) factory.getAddressSpaceForId(10);
        SequencerSimulation seq = reb3.getSequencer();
        SequencerListener sl = new SequencerListener();
        seq.addSubroutineListener(sl);
        seq.addFunctionListener(sl);
        seq.addWaveformListener(sl);
        // Listeners are attached before startSequencer so no event is missed; the state listener
        // is what lets waitForState see STOPPED.
        seq.addStateListener(sl);

        sp.startSequencer();
        sl.waitForState(SequencerSimulation.State.STOPPED, Duration.ofSeconds(20));
        // The expected values match the first test, so both loading routes must leave the same
        // program and start point.
        Assert.assertEquals("{1=5060, 2=256256, 3=1, 4=1, 5=3127000, 6=1600000}", sl.getFunctionCounts().toString());
        Assert.assertEquals(6433492320L, sl.getAccumulatedNanos());
        Assert.assertEquals(2680765572L, sl.getChecksum());
    }

    @Test
    public void testPointers() throws REBException, IOException, RaftException {
        BaseSet bss = new BaseSet();
        ClientFactorySimulation factory = new ClientFactorySimulation();
        bss.setClientFactory(factory);
        bss.open(1, 10, "ifcname");
        SequencerProc sp = new SequencerProc(bss);
        try (InputStream inputStream = SequencerLoadTest.class.getResourceAsStream("ts8-itl-2s-v6.seq")) {
            sp.loadSequencer(inputStream);
        }
        Map<String, FPGA2Model.PointerInfo> pointers = sp.getPointers();
        FPGA2Model.PointerInfo pointer = pointers.get("Exposure");
        Assert.assertEquals("Exposure", pointer.getName());
        Assert.assertEquals(FPGA2Model.PointerInfo.PointerKind.SUBROUTINE, pointer.getKind());
        int subroutine = sp.getSubroutineMap().get("ExposureFlush");
        Assert.assertEquals(subroutine, pointer.getValue());

        // Before any change, the parameter, the model's pointer value and the jump read from the
        // pointer's offset all name ExposureFlush.
        Assert.assertEquals(subroutine, sp.getParameter("Exposure"));
        Sequencer seq = new Sequencer(bss);
        Assert.assertEquals(subroutine, seq.readJumpSubr(pointer.getOffset()));
        int newValue = sp.getSubroutineMap().get("SerialFlush");
        // After the write, both the hardware jump and getParameter report SerialFlush.
        sp.setParameter("Exposure", newValue);
        Assert.assertEquals(newValue, seq.readJumpSubr(pointer.getOffset()));
        Assert.assertEquals(newValue, sp.getParameter("Exposure"));
        Map<String, FPGA2Model.PointerInfo> pointers2 = sp.getPointers();
        FPGA2Model.PointerInfo pointer2 = pointers2.get("Exposure");
        // getPointers still reports the value from the loaded program, not the one written by
        // setParameter.
        Assert.assertEquals(subroutine, pointer2.getValue());

    }

}
