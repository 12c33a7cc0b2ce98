package org.galvirio.ccs.drivers.canopenjni;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in of the native CANopen library (see {@link CanOpenInterface}): the process data
 * objects received at a SYNC, the 64-bit word of each COB-ID.
 */
public class PDOData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<Integer, Long> pdos = new TreeMap<>();

    /** The words received, by COB-ID. */
    public Map<Integer, Long> getPDOs() {
        return pdos;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("PDOData[");
        pdos.forEach((cobid, value) -> sb.append(" 0x").append(Integer.toHexString(cobid)).append("=0x").append(Long.toHexString(value)));
        return sb.append(" ]").toString();
    }
}
