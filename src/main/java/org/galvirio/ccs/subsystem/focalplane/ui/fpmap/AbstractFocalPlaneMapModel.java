package org.galvirio.ccs.subsystem.focalplane.ui.fpmap;

/** A focal-plane map model that has nothing to say (null) at any level it does not override. */
public abstract class AbstractFocalPlaneMapModel implements FocalPlaneMapModel {

    @Override
    public FocalPlaneMapValue getValue() {
        return null;
    }

    @Override
    public FocalPlaneMapValue getValue(int raftX, int raftY) {
        return null;
    }

    @Override
    public FocalPlaneMapValue getValue(int raftX, int raftY, int reb) {
        return null;
    }

    @Override
    public FocalPlaneMapValue getValue(int raftX, int raftY, int reb, int ccdY) {
        return null;
    }

    @Override
    public FocalPlaneMapValue getValue(int raftX, int raftY, int reb, int ccdY, int ampX, int ampY) {
        return null;
    }
}
