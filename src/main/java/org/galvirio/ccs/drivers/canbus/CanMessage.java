/*
 * Holds one CAN frame: combinable flag bits, identifier, timestamp and a payload whose valid bytes
 * are counted by length.
 */
package org.galvirio.ccs.drivers.canbus;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents a CAN message
 */
public class CanMessage implements Serializable{
    /**
     * Each flag is a distinct bit, so several can be set together in flags.
     */
    static final int MSG_RTR = 0x01;
    static final int MSG_OVR = 0x02;
    static final int MSG_EXT = 0x04;
    static final int MSG_SELF = 0x08;
    static final int MSG_PASSIVE = 0x10;
    static final int MSG_BUSOFF = 0x20;
    static final int MSG_WARNING = 0x40;
    static final int MSG_BOVR = 0x80;

    /**
     * Masks keep an identifier's low 11 or 29 bits.
     */
    static final long CAN_SFF_MASK = 0x000007FFL;
    static final long CAN_EFF_MASK = 0x1FFFFFFFL;

    static final long CANDRIVERERROR = -1L;

    int flags;
    int cob;
    long id; //unsigned integer 29 bit.
    Date timestamp;
    short length;
    byte[ ] data; // only data[0] to [length-1] has valid data
}
