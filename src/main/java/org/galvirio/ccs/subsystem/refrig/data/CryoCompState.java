/*
 * Describes a cryo compressor. It adds no fields to the superclass and only fixes the type code
 * and publishes its own static ID lists in display order. Compared with the cold compressor, it
 * has five extra switches, latch 8 in place of latch 2, and extra conditions and switch
 * conditions.
 */
package org.galvirio.ccs.subsystem.refrig.data;

import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.subsystem.refrig.constants.CompSwitches;
import org.galvirio.ccs.subsystem.refrig.constants.CompTypes;

public class CryoCompState extends CompState {
    public final static List<Integer> SWITCHES = new ArrayList<Integer>();
    public final static List<Integer> LATCHES; 
    public final static List<Integer> CONDITIONS; 
    public final static List<Integer> SW_CONDITIONS;
    
    // Item IDs applicable to a cryo compressor, in display order
    static {
        SWITCHES.add(CompSwitches.SW_COMPRESSOR);
        // The first four switches match the cold compressor list, and the five that follow are
        // only in this list.
        SWITCHES.add(CompSwitches.SW_ENABLE);
        SWITCHES.add(CompSwitches.SW_VFD_POWER);
        SWITCHES.add(CompSwitches.SW_HEATER);
        SWITCHES.add(CompSwitches.SW_ORIFICE_VALVE);
        SWITCHES.add(CompSwitches.SW_COOLANT_VALVE);
        SWITCHES.add(CompSwitches.SW_BYPASS_VALVE);
        SWITCHES.add(CompSwitches.SW_SURGE_HEATER);
        SWITCHES.add(CompSwitches.SW_OIL_HEATER);
        
        LATCHES = new ArrayList<Integer>();
        LATCHES.add(0);    
        LATCHES.add(3);
        LATCHES.add(1);
        // Same order as the cold list, except latch 2 is dropped and latch 8 follows 9.
        LATCHES.add(9);
        LATCHES.add(8);
        LATCHES.add(4);
        LATCHES.add(7);
        LATCHES.add(6);
        LATCHES.add(5);
        
        CONDITIONS = new ArrayList<Integer>();
        CONDITIONS.add(0);
        CONDITIONS.add(1);
        CONDITIONS.add(2);
        CONDITIONS.add(3); 
        // Conditions 16 and 17 are inserted after 3, and 15 and 14 come later; none of these four
        // are in the cold list.
        CONDITIONS.add(16);
        CONDITIONS.add(17);
        CONDITIONS.add(4);
        CONDITIONS.add(7);
        CONDITIONS.add(5);
        CONDITIONS.add(8);
        CONDITIONS.add(15);
        CONDITIONS.add(9);
        CONDITIONS.add(10);
        CONDITIONS.add(13);
        CONDITIONS.add(11);
        CONDITIONS.add(14); 
        CONDITIONS.add(12); 
        
        SW_CONDITIONS = new ArrayList<Integer>();
        SW_CONDITIONS.add(3);
        SW_CONDITIONS.add(0);
        SW_CONDITIONS.add(1);
        SW_CONDITIONS.add(2);
        SW_CONDITIONS.add(5);
        // After the five entries shared with the cold list, it continues with raw IDs 4, 6, 9, 8,
        // 10 and 11.
        SW_CONDITIONS.add(4);
        SW_CONDITIONS.add(6);
        SW_CONDITIONS.add(9);
        SW_CONDITIONS.add(8);
        SW_CONDITIONS.add(10);
        SW_CONDITIONS.add(11);
    }
    
    private static final long serialVersionUID = 5225867568451833713L;

    public CryoCompState() {
        // Passes the cryo type code, TYPE_CRYO, to the superclass.
        super(CompTypes.TYPE_CRYO);
    }
}
