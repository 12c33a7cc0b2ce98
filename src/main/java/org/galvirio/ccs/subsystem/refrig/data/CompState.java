/*
 * Holds one compressor's state as serializable data: a type fixed at construction, a name, an
 * index, an overall state, and four arrays of per-item states indexed by item ID. Each array is
 * sized to the full ID range of its kind, so both compressor types use the same layout. The
 * getValid methods return the subclass's static list of the IDs that apply to this type, in
 * display order. Entries for IDs a caller never sets stay null.
 */
package org.galvirio.ccs.subsystem.refrig.data;

import java.io.Serializable;
import java.util.List;

import org.galvirio.ccs.subsystem.refrig.constants.CompConditions;
import org.galvirio.ccs.subsystem.refrig.constants.CompLatches;
import org.galvirio.ccs.subsystem.refrig.constants.CompSwConds;
import org.galvirio.ccs.subsystem.refrig.constants.CompSwitches;
import org.galvirio.ccs.subsystem.refrig.constants.CompTypes;
import org.galvirio.ccs.subsystem.refrig.constants.CompressorState;
import org.galvirio.ccs.subsystem.refrig.constants.ConditionState;
import org.galvirio.ccs.subsystem.refrig.constants.LatchState;
import org.galvirio.ccs.subsystem.refrig.constants.SwCondState;
import org.galvirio.ccs.subsystem.refrig.constants.SwitchState;

/**
 * The state of a compressor: its name and index among those of its type, its state, and the
 * states of its switches, PLC latches and conditions, and software conditions, by ID. The IDs
 * valid for the compressor's type are those its subclass lists.
 */
public class CompState implements Serializable {

    private static final long serialVersionUID = 3504207722419431364L;

    /**
     * Any value other than TYPE_COLD makes the getValid methods return the cryo lists.
     */
    private final int type;
    private String name;
    private int index;
    /**
     * Starts as OFFLINE until setCompressorState is called.
     */
    private CompressorState compressorState = CompressorState.OFFLINE;
    /**
     * Each array is sized by its kind's NUM_ constant, so an ID at or above that size throws
     * ArrayIndexOutOfBoundsException.
     */
    private final SwitchState[] switchState = new SwitchState[CompSwitches.NUM_SWITCHES];
    private final LatchState[] latchState = new LatchState[CompLatches.NUM_LATCHES];
    private final ConditionState[] conditionState = new ConditionState[CompConditions.NUM_CONDITIONS];
    private final SwCondState[] swConditionState = new SwCondState[CompSwConds.NUM_SW_CONDITIONS];

    public CompState(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public CompressorState getCompressorState() {
        return compressorState;
    }

    public void setCompressorState(CompressorState state) {
        compressorState = state;
    }

    /**
     * Returns the subclass's shared static ArrayList itself, not a copy. A change made through the
     * result is seen by every instance of that type.
     */
    public List<Integer> getValidSwitches() {
        return type == CompTypes.TYPE_COLD ? ColdCompState.SWITCHES : CryoCompState.SWITCHES;
    }

    public List<Integer> getValidLatches() {
        return type == CompTypes.TYPE_COLD ? ColdCompState.LATCHES : CryoCompState.LATCHES;
    }

    public List<Integer> getValidConditions() {
        return type == CompTypes.TYPE_COLD ? ColdCompState.CONDITIONS : CryoCompState.CONDITIONS;
    }

    public List<Integer> getValidSwConditions() {
        return type == CompTypes.TYPE_COLD ? ColdCompState.SW_CONDITIONS : CryoCompState.SW_CONDITIONS;
    }

    /**
     * id is the raw array index, not a position in the valid list. For example, the cold latch
     * list holds ID 3 at position 1, so its state is read with getLatchState(3).
     */
    public SwitchState getSwitchState(int id) {
        return switchState[id];
    }

    public void setSwitchState(int id, SwitchState state) {
        switchState[id] = state;
    }

    public LatchState getLatchState(int id) {
        return latchState[id];
    }

    public void setLatchState(int id, LatchState state) {
        latchState[id] = state;
    }

    public ConditionState getConditionState(int id) {
        return conditionState[id];
    }

    public void setConditionState(int id, ConditionState state) {
        conditionState[id] = state;
    }

    public SwCondState getSwConditionState(int id) {
        return swConditionState[id];
    }

    public void setSwConditionState(int id, SwCondState state) {
        swConditionState[id] = state;
    }

    @Override
    public String toString() {
        // With no name set, this gives "null: OFFLINE" for a new instance.
        return name + ": " + compressorState;
    }
}
