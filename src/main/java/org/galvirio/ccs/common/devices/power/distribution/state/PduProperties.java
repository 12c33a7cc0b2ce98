package org.galvirio.ccs.common.devices.power.distribution.state;

/*
 * A set of properties applicable to pdus
 */
public final class PduProperties {
   
    /**
     * These are compile-time constants copied into callers, so changing one needs their
     * recompilation.
     */
    public final static String 
            HAS_PDU = "HasPdu",
            PDU_COMPONENTS = "Pdu_Components",
            PDU_OUTLET_ALERT = "Pdu_Outlet_Alert",
            PDU_ALERT = "Pdu_Alert";
}
