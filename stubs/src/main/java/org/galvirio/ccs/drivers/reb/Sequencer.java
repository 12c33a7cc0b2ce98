// Stand-in for the REB driver: the sequencer registers of a board.
package org.galvirio.ccs.drivers.reb;

/** The sequencer of a REB board. */
public class Sequencer {

    /** The first subroutine pointer register. */
    static final int SUBROUTINE_POINTERS = 0x370000;
    private final BaseSet bss;

    public Sequencer(BaseSet bss) {
        this.bss = bss;
    }

    /** The subroutine address held by a subroutine pointer register. */
    public int readJumpSubr(int pointer) throws REBException {
        return bss.read(SUBROUTINE_POINTERS + pointer);
    }
}
