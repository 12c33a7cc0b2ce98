package org.galvirio.ccs.subsystem.common.devices.refrigeration.states;

/** The state of a cryocooler device. */
public class CryoDevState {

    public enum cryostates {
        NOTCONFIGURED, OK, OFF, FAULT
    }
}
