/*
 * Holds the state of a cold compressor. On top of the superclass, it keeps one position per valve,
 * a VFD frequency and a VFD state. It also publishes static lists of the switch, latch, condition
 * and switch-condition IDs that apply to it, in display order. The lists are filled once during
 * class initialization and shared by every instance; the setters store values as given.
 */
package org.galvirio.ccs.subsystem.refrig.data;

import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.subsystem.refrig.constants.ColdCompValves;
import org.galvirio.ccs.subsystem.refrig.constants.CompSwConds;
import org.galvirio.ccs.subsystem.refrig.constants.CompSwitches;
import org.galvirio.ccs.subsystem.refrig.constants.CompTypes;
import org.galvirio.ccs.subsystem.refrig.constants.VfdState;

public class ColdCompState extends CompState {
    public final static List<Integer> SWITCHES = new ArrayList<Integer>();
    
    public final static List<Integer> LATCHES; 
    public final static List<Integer> CONDITIONS; 
    public final static List<Integer> SW_CONDITIONS;
    
    // Item IDs applicable to a cold compressor, in display order
    static {
        SWITCHES.add(CompSwitches.SW_COMPRESSOR);
        SWITCHES.add(CompSwitches.SW_ENABLE);
        SWITCHES.add(CompSwitches.SW_VFD_POWER);
        SWITCHES.add(CompSwitches.SW_HEATER);
        
        LATCHES = new ArrayList<Integer>();
        // Latch IDs are raw integers listed in display order, not numeric order; 3 is shown second
        // and 9 fifth.
        LATCHES.add(0);
        LATCHES.add(3);
        LATCHES.add(1);
        LATCHES.add(2);
        LATCHES.add(9);
        LATCHES.add(4);
        LATCHES.add(7);
        LATCHES.add(6);
        LATCHES.add(5);
                
        CONDITIONS = new ArrayList<Integer>();
        // Conditions 0 to 13 all appear, but reordered; for example, 7 is shown before 5 and 13
        // before 11.
        CONDITIONS.add(0);
        CONDITIONS.add(1);
        CONDITIONS.add(2);
        CONDITIONS.add(3);
        CONDITIONS.add(4);
        CONDITIONS.add(7);
        CONDITIONS.add(5);
        CONDITIONS.add(8);
        CONDITIONS.add(6);
        CONDITIONS.add(9);
        CONDITIONS.add(10);
        CONDITIONS.add(13);
        CONDITIONS.add(11);
        CONDITIONS.add(12);
        
        SW_CONDITIONS = new ArrayList<Integer>();
        // Starts with 3, then 0 to 2 and 5, and ends with the VFD state switch condition, which
        // the cryo list lacks.
        SW_CONDITIONS.add(3);
        SW_CONDITIONS.add(0);
        SW_CONDITIONS.add(1);
        SW_CONDITIONS.add(2);
        SW_CONDITIONS.add(5);
        SW_CONDITIONS.add(CompSwConds.SWC_VFD_STATE);
    }
    
    /**
     * Sized by NUM_VALVES, so it is indexed with the ColdCompValves constants 0 to 2; every
     * position starts at 0.0.
     */
    private final double[] valvePosition = new double[ColdCompValves.NUM_VALVES];
    private double vfdFrequency;
    /**
     * Stays null until setVfdState is called.
     */
    private VfdState vfdState;
    
    private static final long serialVersionUID = -751566596888500608L;

    public ColdCompState() {
        // Passes the cold type code, so the superclass receives TYPE_COLD for every instance.
        super(CompTypes.TYPE_COLD);
    }
    
    public void setValvePosition(int valve, double posn) {
        // The valve must be 0 to NUM_VALVES - 1; any other index throws
        // ArrayIndexOutOfBoundsException.
        valvePosition[valve] = posn;
    }
    
    public double getValvePosition(int valve) {
        return valvePosition[valve];
    }
    
    public void setVfdFrequency(double freq) {
        vfdFrequency = freq;
    }
    
    public double getVfdFrequency() {
        return vfdFrequency;
    }
    
    public void setVfdState(VfdState state) {
        vfdState = state;
    }
    
    public VfdState getVfdState() {
        return vfdState;
    }
}
