/*
 * Holds one snapshot of the heat exchanger valve system as four fixed-size arrays, filled one
 * index at a time through setters and read back by index. Sizes come from HexValves, and each slot
 * stays null until it is set. The object is Serializable, so it can be published whole, and
 * toString prints every array.
 */
package org.galvirio.ccs.subsystem.pathfinder.data;

import java.io.Serializable;
import java.util.Arrays;

import org.galvirio.ccs.subsystem.pathfinder.constants.CmprSetState;
import org.galvirio.ccs.subsystem.refrig.constants.HexCmprState;
import org.galvirio.ccs.subsystem.refrig.constants.HexValves;
import org.galvirio.ccs.subsystem.refrig.constants.ValvePosnState;
import org.galvirio.ccs.subsystem.refrig.constants.ValveSetState;

/**
 * The state of the heat exchanger valves: each valve's set and position states, each
 * compressor's set state and each heat exchanger's state, by their numbers in HexValves.
 */
public class HexValveState implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Publication period in ms that goes with this snapshot; it is 0 until setTickMillis is
     * called.
     */
    private int tickMillis;
    /**
     * The valve arrays share the index range 0 to NUM_VALVES - 1; an index outside it throws
     * ArrayIndexOutOfBoundsException in both getters and setters.
     */
    private final ValveSetState[] setState = new ValveSetState[HexValves.NUM_VALVES];
    private final ValvePosnState[] posnState = new ValvePosnState[HexValves.NUM_VALVES];
    private final CmprSetState[] cmprState = new CmprSetState[HexValves.NUM_CMPRS];
    private final HexCmprState[] hexState = new HexCmprState[HexValves.NUM_HEXS];

    public int getTickMillis() {
        return tickMillis;
    }

    public void setTickMillis(int tickMillis) {
        this.tickMillis = tickMillis;
    }

    public ValveSetState getSetState(int valve) {
        return setState[valve];
    }

    public void setSetState(int valve, ValveSetState state) {
        setState[valve] = state;
    }

    public ValvePosnState getPosnState(int valve) {
        return posnState[valve];
    }

    public void setPosnState(int valve, ValvePosnState state) {
        posnState[valve] = state;
    }

    /**
     * Compressor and heat exchanger states have setters but no getters, so outside this class they
     * show up only in toString.
     */
    public void setCmprState(int cmpr, CmprSetState state) {
        cmprState[cmpr] = state;
    }

    public void setHexState(int hex, HexCmprState state) {
        hexState[hex] = state;
    }

    @Override
    public String toString() {
        // Arrays.toString prints a slot that was never set as "null", so a partly filled snapshot
        // stays readable.
        return "setStates=" + Arrays.toString(setState) + ", posnStates=" + Arrays.toString(posnState)
                + ", cmprStates=" + Arrays.toString(cmprState) + ", hexStates=" + Arrays.toString(hexState);
    }
}
