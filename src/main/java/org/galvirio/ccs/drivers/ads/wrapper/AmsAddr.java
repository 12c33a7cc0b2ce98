/*
 * Pairs an AMS NetId with a port as one unpadded JNA structure, used to address a remote ADS
 * device in native calls. Instances compare and hash by both members and print as netId:port.
 */
package org.galvirio.ccs.drivers.ads.wrapper;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Combination of the AMS NetID and the AMS port.
 *
 * This class uses byte packing.
 */
public class AmsAddr extends Structure {

    public AmsNetId netId;
    public short port;

    public AmsAddr(AmsNetId netId, short port) {
        super(Structure.ALIGN_NONE);
        this.netId = netId;
        this.port = port;
    }

    public AmsAddr() {
        super(Structure.ALIGN_NONE);
        // The default form builds an empty nested AmsNetId, so JNA has a structure to fill rather
        // than a null member.
        this.netId = new AmsNetId();
        this.port = 0;
    }

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("netId", "port");
    }

    @Override
    public String toString() {
        // Because port is a signed short, a port above 32767 prints as a negative number.
        return netId.toString() + ":" + port;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 59 * hash + Objects.hashCode(this.netId);
        hash = 59 * hash + this.port;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AmsAddr other = (AmsAddr) obj;
        if (this.port != other.port) {
            return false;
        }
        if (!Objects.equals(this.netId, other.netId)) {
            return false;
        }
        return true;
    }

}
