package org.galvirio.ccs.utilities.location;

/**
 * Where a CCD sits on the focal plane: its raft's bay (0 to 24, row by row of the 5 x 5 bays), its
 * slot in the raft (0 to 8, row by row of 3 x 3) and the REB that reads it. Written
 * {@code R<row><column>/Reb<n>/S<row><column>}, e.g. {@code R22/Reb2/S22}.
 */
public class SensorLocation {

    private final byte raftBay, ccdSlot;
    private final int reb;

    public SensorLocation(byte raftBay, byte ccdSlot, int reb) {
        this.raftBay = raftBay;
        this.ccdSlot = ccdSlot;
        this.reb = reb;
    }

    @Override
    public String toString() {
        return "R" + raftBay / 5 + raftBay % 5 + "/Reb" + reb + "/S" + ccdSlot / 3 + ccdSlot % 3;
    }
}
