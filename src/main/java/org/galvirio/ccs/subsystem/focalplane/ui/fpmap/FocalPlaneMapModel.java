package org.galvirio.ccs.subsystem.focalplane.ui.fpmap;

/**
 * The values a focal-plane map shows, level by level: the whole plane, a raft (x, y), a REB
 * of a raft, a CCD row of a REB, an amplifier (x, y) of a CCD.
 */
public interface FocalPlaneMapModel {

    FocalPlaneMapValue getValue();

    FocalPlaneMapValue getValue(int raftX, int raftY);

    FocalPlaneMapValue getValue(int raftX, int raftY, int reb);

    FocalPlaneMapValue getValue(int raftX, int raftY, int reb, int ccdY);

    FocalPlaneMapValue getValue(int raftX, int raftY, int reb, int ccdY, int ampX, int ampY);
}
