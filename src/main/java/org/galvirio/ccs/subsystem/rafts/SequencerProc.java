package org.galvirio.ccs.subsystem.rafts;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.galvirio.ccs.drivers.reb.BaseSet;
import org.galvirio.ccs.drivers.reb.REBException;
import org.galvirio.ccs.subsystem.rafts.data.RaftException;
import org.galvirio.ccs.subsystem.rafts.fpga.compiler.FPGA2Model;
import org.galvirio.ccs.subsystem.rafts.fpga.compiler.FPGA2ModelBuilder;

/**
 * The sequencer of a REB: loads a compiled sequencer into the board, chooses the main a start
 * runs, starts it, and reads and sets its pointers. One thread at a time works the sequencers:
 * {@link #lockSequencer()}.
 */
public class SequencerProc {

    /** Writing 1 here starts the sequencer at the start address. */
    static final int START = 0x390001;
    private static final AutoCloseableReentrantLock SEQUENCER_LOCK = new AutoCloseableReentrantLock();
    private final BaseSet bss;
    private FPGA2Model model;

    public SequencerProc(BaseSet bss) {
        this.bss = bss;
    }

    /** Takes the sequencers for this thread; refused while another thread has them. */
    public static AutoCloseableReentrantLock lockSequencer() throws AutoCloseableReentrantLock.AutoCloseableReentrantLockException {
        return SEQUENCER_LOCK.doLock();
    }

    /** Takes the sequencers for this thread, or gives null while another thread has them. */
    public static AutoCloseableReentrantLock lockSequencerIfPossible() {
        return SEQUENCER_LOCK.tryLock() ? SEQUENCER_LOCK : null;
    }

    /** Compiles the sequencer source and writes it into the board. */
    public void loadSequencer(InputStream source) throws IOException, REBException, RaftException {
        FPGA2Model compiled;
        try {
            compiled = new FPGA2ModelBuilder().compileFile(source);
        } catch (IllegalArgumentException x) {
            throw new RaftException("Cannot compile the sequencer: " + x.getMessage(), x);
        }
        for (FPGA2Model.AddressAndValue av : compiled.getMemoryMap()) {
            bss.write(av.getAddress(), av.getValue());
        }
        model = compiled;
    }

    /** Makes the named main the one a start runs. */
    public void setStart(String main) throws REBException, RaftException {
        Integer address = model().getMainAddresses().get(main);
        if (address == null) {
            throw new RaftException("No main " + main + " in the sequencer");
        }
        bss.write(FPGA2Model.START_ADDRESS, address);
    }

    /** Starts the sequencer; it runs on while this returns. */
    public void startSequencer() throws REBException {
        bss.write(START, 1);
    }

    /** The pointers of the loaded sequencer, with their compiled values. */
    public Map<String, FPGA2Model.PointerInfo> getPointers() throws RaftException {
        return model().getPointerMap();
    }

    /** The subroutines of the loaded sequencer, by name: their addresses. */
    public Map<String, Integer> getSubroutineMap() throws RaftException {
        return model().getSubroutineAddresses();
    }

    /** The value of a pointer in the board now. */
    public int getParameter(String pointer) throws REBException, RaftException {
        return bss.read(pointer(pointer).getAddress());
    }

    /** Sets a pointer in the board: a function number, a subroutine address or a count. */
    public void setParameter(String pointer, int value) throws REBException, RaftException {
        bss.write(pointer(pointer).getAddress(), value);
    }

    private FPGA2Model.PointerInfo pointer(String name) throws RaftException {
        FPGA2Model.PointerInfo p = model().getPointerMap().get(name);
        if (p == null) {
            throw new RaftException("No pointer " + name + " in the sequencer");
        }
        return p;
    }

    private FPGA2Model model() throws RaftException {
        if (model == null) {
            throw new RaftException("No sequencer loaded");
        }
        return model;
    }
}
