/*
 * Classifies focal-plane positions with static methods. A raft counts as a corner when both its
 * column and row are multiples of four. The four-index overload reuses that test, then splits
 * corner rafts into guide or wavefront sensors and returns science for every other raft.
 */
package org.galvirio.ccs.subsystem.focalplane.ui.fpmap;

/**
 * Focal plane geometry helpers.
 */

public class FocalPlane {

    public static CCDType getRaftTypeForCcd( int ccdID ) {
        throw new UnsupportedOperationException();
    }

    public static CCDType getType( int raftX, int raftY ) {
        // Both remainders must be zero, so (0,0), (4,0), (0,4) and (4,4) are corners, while (0,1)
        // is science.
        return raftX % 4 == 0 && raftY % 4 == 0 ? CCDType.CORNER : CCDType.SCIENCE;
    }

    public static CCDType getType( int raftX, int raftY, int ccdX, int ccdY ) {
        // The type comes from an exclusive-or of two diagonal tests. For raft (0,0) with CCD
        // (1,0), true XOR false gives GUIDE; with CCD (1,1), true XOR true gives WAVEFRONT.
        if( getType( raftX, raftY ).equals( CCDType.CORNER ) ) {
            // Corner rafts hold both guide and wavefront sensors
            return raftX == raftY ^ ccdX == ccdY ? CCDType.GUIDE : CCDType.WAVEFRONT;
        }
        else {
            return CCDType.SCIENCE;
        }
    }

    public static int getRaftIdForCcd( int ccdID ) {
        throw new UnsupportedOperationException();
    }

    public static int toCcdId( int raftX, int raftY, int ccdX, int ccdY ) {
        throw new UnsupportedOperationException();
    }

    public static int[] toCcdIndices( int ccdID ) {
        throw new UnsupportedOperationException();
    }

}
