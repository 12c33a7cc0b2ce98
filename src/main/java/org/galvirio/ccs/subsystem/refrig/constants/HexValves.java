/*
 * Gives each of the 18 hex valves, 2 heat exchangers and 6 compressors a small integer index, with
 * maps both ways between names and indices. It also records which compressors belong to each
 * exchanger and which valves belong to each compressor. All tables are filled once, in the static
 * initializer, when the class loads. Each reverse map is built by inverting its forward name map,
 * so the forward entries must be put first. The maps and sets keep insertion order, and entries
 * are inserted in index order, so iterating them walks the indices upward.
 */
package org.galvirio.ccs.subsystem.refrig.constants;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Names, aliases, and constants for the hex valves.
 */
public class HexValves {
    // Naming valves and listing names and numbers
    public static final int VALVE_00L = 0;
    /**
     * Each compressor owns three consecutive valve indices, ordered L, V, R, so a valve's index is
     * 3 times the compressor index plus its position; for example VALVE_14V is 3*4+1 = 13.
     */
    public static final int VALVE_00V = 1;
    public static final int VALVE_00R = 2;
    public static final int VALVE_01L = 3;
    public static final int VALVE_01V = 4;
    public static final int VALVE_01R = 5;
    public static final int VALVE_02L = 6;
    public static final int VALVE_02V = 7;
    public static final int VALVE_02R = 8;
    public static final int VALVE_13L = 9;
    public static final int VALVE_13V = 10;
    public static final int VALVE_13R = 11;
    public static final int VALVE_14L = 12;
    public static final int VALVE_14V = 13;
    public static final int VALVE_14R = 14;
    public static final int VALVE_15L = 15;
    public static final int VALVE_15V = 16;
    public static final int VALVE_15R = 17;
    /**
     * NUM_VALVES is one past the highest valve index, so it can size arrays indexed by the VALVE_
     * constants.
     */
    public static final int NUM_VALVES = 18;
    
    /**
     * The keys are the PVC names and the values are the valve indices; valveNumberMap is derived
     * from these entries.
     */
    public static final Map<String, Integer> valveNameMap = new LinkedHashMap<>();
    /**
     * This map is assigned in the static initializer, only after valveNameMap is complete.
     */
    public static final Map<Integer, String> valveNumberMap;
    
    // Make aliases for hexs
    public static final int HEX_0 = 0;
    public static final int HEX_1 = 1;
    public static final int NUM_HEXS = 2;
    
    // Name hex compressors
    public static final int CMPR_0 = 0;
    public static final int CMPR_1 = 1;
    public static final int CMPR_2 = 2;
    public static final int CMPR_3 = 3;
    public static final int CMPR_4 = 4;
    public static final int CMPR_5 = 5;
    public static final int NUM_CMPRS = 6;
    
    /**
     * These are name-to-index maps and their inverses for the exchangers and compressors, built
     * the same way as the valve maps.
     */
    public static final Map<String, Integer> hxNameMap;
    public static final Map<Integer, String> hxNumberMap;
    public static final Map<String, Integer> cmprNameMap;
    public static final Map<Integer, String> cmprNumberMap;
    
    // Define cryo subsets per hex and valve subsets per cryo
    public static final Set<Integer> hxCmprSets[];
    public static final Set<Integer> cmprValveSets[];

    // This contains the mapping from compressor number to its valve numbers.
    // Coded knowledge!
    static
    {
        valveNameMap.put("PVC1L", VALVE_00L);
        valveNameMap.put("PVC1V", VALVE_00V);
        valveNameMap.put("PVC1R", VALVE_00R);
        valveNameMap.put("PVC2L", VALVE_01L);
        valveNameMap.put("PVC2V", VALVE_01V);
        valveNameMap.put("PVC2R", VALVE_01R);
        valveNameMap.put("PVC3L", VALVE_02L);
        valveNameMap.put("PVC3V", VALVE_02V);
        valveNameMap.put("PVC3R", VALVE_02R);
        valveNameMap.put("PVC4L", VALVE_13L);
        valveNameMap.put("PVC4V", VALVE_13V);
        valveNameMap.put("PVC4R", VALVE_13R);
        valveNameMap.put("PVC5L", VALVE_14L);
        valveNameMap.put("PVC5V", VALVE_14V);
        valveNameMap.put("PVC5R", VALVE_14R);
        valveNameMap.put("PVC6L", VALVE_15L);
        valveNameMap.put("PVC6V", VALVE_15V);
        valveNameMap.put("PVC6R", VALVE_15R);
        
        valveNumberMap = new LinkedHashMap<>();
        // The raw Map.Entry needs casts on both sides. If two names shared one index, the later
        // name would overwrite the earlier one in the reverse map.
        for ( Map.Entry e : valveNameMap.entrySet() ) {
            valveNumberMap.put((int)e.getValue(), (String)e.getKey());
        }
        
        hxNameMap = new LinkedHashMap<>();
        hxNameMap.put("UpperHX", HEX_0);
        hxNameMap.put("LowerHX", HEX_1);
        
        hxNumberMap = new LinkedHashMap<>();
        for ( Map.Entry e : hxNameMap.entrySet() ) {
            hxNumberMap.put((int)e.getValue(), (String)e.getKey());
        }
        
        cmprNameMap = new LinkedHashMap<>();
        cmprNameMap.put("Cryo1", CMPR_0);
        cmprNameMap.put("Cryo2", CMPR_1);
        cmprNameMap.put("Cryo3", CMPR_2);
        cmprNameMap.put("Cryo4", CMPR_3);
        cmprNameMap.put("Cryo5", CMPR_4);
        cmprNameMap.put("Cryo6", CMPR_5);
        
        cmprNumberMap = new LinkedHashMap<>();
        for ( Map.Entry e : cmprNameMap.entrySet() ) {
            cmprNumberMap.put((int)e.getValue(), (String)e.getKey());
        }
        
        // Java cannot create generic arrays, so a raw Set array is built and assigned unchecked.
        // Adding an exchanger requires another set here, or indexing it throws
        // ArrayIndexOutOfBoundsException during class initialization.
        hxCmprSets = new Set[] {new LinkedHashSet<>(), new LinkedHashSet<>()};
        hxCmprSets[HEX_0].add(CMPR_0);
        hxCmprSets[HEX_0].add(CMPR_1);
        hxCmprSets[HEX_0].add(CMPR_2);
        hxCmprSets[HEX_1].add(CMPR_3);
        hxCmprSets[HEX_1].add(CMPR_4);
        hxCmprSets[HEX_1].add(CMPR_5);

        // There is one set per compressor, in CMPR_ order; the element count must match NUM_CMPRS
        // for the adds below to stay in bounds.
        cmprValveSets = new Set[] {
            new LinkedHashSet<>(),
            new LinkedHashSet<>(),
            new LinkedHashSet<>(),
            new LinkedHashSet<>(),
            new LinkedHashSet<>(),
            new LinkedHashSet<>()
        };
        
        // Compressor c receives valves 3c through 3c+2, matching the valve numbering above; for
        // example CMPR_5 gets 15, 16 and 17.
        cmprValveSets[CMPR_0].add(VALVE_00L);
        cmprValveSets[CMPR_0].add(VALVE_00V);
        cmprValveSets[CMPR_0].add(VALVE_00R);
        
        cmprValveSets[CMPR_1].add(VALVE_01L);
        cmprValveSets[CMPR_1].add(VALVE_01V);
        cmprValveSets[CMPR_1].add(VALVE_01R);
        
        cmprValveSets[CMPR_2].add(VALVE_02L);
        cmprValveSets[CMPR_2].add(VALVE_02V);
        cmprValveSets[CMPR_2].add(VALVE_02R);
        
        cmprValveSets[CMPR_3].add(VALVE_13L);
        cmprValveSets[CMPR_3].add(VALVE_13V);
        cmprValveSets[CMPR_3].add(VALVE_13R);
        
        cmprValveSets[CMPR_4].add(VALVE_14L);
        cmprValveSets[CMPR_4].add(VALVE_14V);
        cmprValveSets[CMPR_4].add(VALVE_14R);
        
        cmprValveSets[CMPR_5].add(VALVE_15L);
        cmprValveSets[CMPR_5].add(VALVE_15V);
        cmprValveSets[CMPR_5].add(VALVE_15R);
    }
}
