package org.galvirio.ccs.common.devices.power.distribution.state;

/*
 * Represents the possible state of configure Pdu outputs. 
 */
public enum PduOutletState {
     /**
      * Declaration order fixes the ordinals, so OFF is 0 and ON is 1.
      */
     OFF, ON;
}
