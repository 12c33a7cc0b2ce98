package org.galvirio.ccs.subsystem.utility.constants;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Defines switch constants for the ut test system
 * in the BOT hardware. These are used in these
 * UT agents.
 */
public class UTTestSwitches {

    /** Power switch id's: there are identical switches in 
     * both PDUs, at the main and at the elex, BFR checked  */
    public static final int SW_BFR_48V_PDU  = 0;
    public static final int SW_BFR_24V_PDU  = 1;
    public static final int SW_PDU_48V_MAIN = 2;
    public static final int SW_PDU_24V_MAIN = 3;
    public static final int SW_PDU_ELEX     = 4;
    /**
     * NUM_PWR_SWITCHES = 5 is also the id of the first non-power switch, the UT fan. Power switch
     * ids stay below it.
     */
    public static final int NUM_PWR_SWITCHES = 5;

    /** Fan switch: UT, BFR checked  */
    public static final int SW_PDU_UT_FAN  = 5;

    /** Total all switches */
    public static final int NUM_SWITCHES = 6;
    
    /** Switch names: keep in same order as ID's, checked  */
    public static final String BFR_48V_PDU  = "Bfr48VPdu";
    public static final String BFR_24V_PDU  = "Bfr24VPdu";
    public static final String PDU_48V_MAIN = "Pdu48VMain";
    public static final String PDU_24V_MAIN = "Pdu24VMain";
    public static final String PDU_ELEX     = "PduElex";
    
    /** Different devices for the UT test switches. Note
     * the UT test CSC doesn't implement the Device interface */
    public static final int DEVC_BFR     = 0;
    /**
     * Device ids are a separate numbering from switch ids. NUM_DEVICES = 3 counts only the
     * devices.
     */
    public static final int DEVC_PDU_24V = 1;
    public static final int DEVC_PDU_48V = 2;
    public static final int NUM_DEVICES = 3;

    /** Map for names to/from ids: these need to match
     * the switch ID's above! */
    public static final Map<String, Integer> switchNameToId = new LinkedHashMap();
    public static final Map<Integer, String> switchIdToName;

    /* Ordered names/ids: BFR BALREF switches listed in CSC */
    static {
        // Only the five power switches are named here, so switchIdToName has no entry for the fan
        // switch (id 5). The puts start with the 24V switch, so iteration order differs from id
        // order.
        switchNameToId.put(BFR_24V_PDU, SW_BFR_24V_PDU);
        switchNameToId.put(BFR_48V_PDU, SW_BFR_48V_PDU);
        switchNameToId.put(PDU_48V_MAIN, SW_PDU_48V_MAIN);
        switchNameToId.put(PDU_24V_MAIN, SW_PDU_24V_MAIN);
        switchNameToId.put(PDU_ELEX, SW_PDU_ELEX);
        switchIdToName = new LinkedHashMap();
        for (Map.Entry<String, Integer> e : switchNameToId.entrySet()) {
            switchIdToName.put(e.getValue(), e.getKey());
        }
    }
}
