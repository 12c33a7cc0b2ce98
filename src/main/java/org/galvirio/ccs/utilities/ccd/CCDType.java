package org.galvirio.ccs.utilities.ccd;

/** The two makes of science CCD, with the layout in which each is read out. */
public enum CCDType {

    /** 4096 x 4004 active pixels; segments of 512 x 2002, 10 prescan and 54 overscan columns. */
    E2V(10, 512, 54, 2002, 46),
    /** 4072 x 4000 active pixels; segments of 509 x 2000, 3 prescan and 64 overscan columns. */
    ITL(3, 509, 64, 2000, 48);

    private final CCDGeometry geometry;

    CCDType(int prescan, int activeWidth, int overscan, int activeHeight, int parallelOverscan) {
        this.geometry = new CCDGeometry(this, prescan, activeWidth, overscan, activeHeight, parallelOverscan);
    }

    public CCDGeometry getGeometry() {
        return geometry;
    }
}
