package org.galvirio.ccs.utilities.ccd;

/**
 * The layout of a CCD read by 16 amplifiers: 2 rows of 8 segments. Each segment is read out as
 * its serial prescan, its active columns and its serial overscan, then its parallel overscan
 * rows below its active rows. Positions are 1-based, as in FITS section keywords.
 */
public class CCDGeometry {

    public static final int SEGMENTS_X = 8, SEGMENTS_Y = 2;

    private final CCDType type;
    private final int prescan, activeWidth, overscan, activeHeight, parallelOverscan;

    public CCDGeometry(CCDType type, int prescan, int activeWidth, int overscan, int activeHeight, int parallelOverscan) {
        this.type = type;
        this.prescan = prescan;
        this.activeWidth = activeWidth;
        this.overscan = overscan;
        this.activeHeight = activeHeight;
        this.parallelOverscan = parallelOverscan;
    }

    /** The same CCD read with that many more serial overscan columns. */
    public CCDGeometry withOverscan(int extraColumns) {
        return new CCDGeometry(type, prescan, activeWidth, overscan + extraColumns, activeHeight, parallelOverscan);
    }

    public CCDType getType() {
        return type;
    }

    /** The active width of the whole CCD, in pixels. */
    public int getWidth() {
        return activeWidth * SEGMENTS_X;
    }

    /** The active height of the whole CCD, in pixels. */
    public int getHeight() {
        return activeHeight * SEGMENTS_Y;
    }

    public int getSegmentCount() {
        return SEGMENTS_X * SEGMENTS_Y;
    }

    public int getPrescan() {
        return prescan;
    }

    public int getSegmentActiveWidth() {
        return activeWidth;
    }

    public int getOverscan() {
        return overscan;
    }

    public int getSegmentActiveHeight() {
        return activeHeight;
    }

    public int getParallelOverscan() {
        return parallelOverscan;
    }

    /** The columns read out per segment and line. */
    public int getSegmentReadoutWidth() {
        return prescan + activeWidth + overscan;
    }

    /** The lines read out per segment. */
    public int getSegmentReadoutHeight() {
        return activeHeight + parallelOverscan;
    }

    /** {@code [1:width,1:height]}: the active area of the CCD. */
    public String getDetSize() {
        return "[1:" + getWidth() + ",1:" + getHeight() + "]";
    }

    /**
     * The name of the segment read by amplifier {@code channel} (1 to 16): channels 1 to 8 are
     * Segment10 to Segment17 of the upper half, 9 to 16 Segment07 down to Segment00 of the lower.
     */
    public String getSegmentName(int channel) {
        return channel <= SEGMENTS_X ? "Segment1" + (channel - 1) : "Segment0" + (2 * SEGMENTS_X - channel);
    }

    /**
     * Where the active pixels of a segment lie on the CCD: the upper half is read from the top
     * (rows flipped), the lower half from the right (columns flipped).
     */
    public String getDetSec(int channel) {
        if (channel <= SEGMENTS_X) {
            int x0 = (channel - 1) * activeWidth;
            return "[" + (x0 + 1) + ":" + (x0 + activeWidth) + "," + getHeight() + ":" + (activeHeight + 1) + "]";
        }
        int x0 = (2 * SEGMENTS_X - channel) * activeWidth;
        return "[" + (x0 + activeWidth) + ":" + (x0 + 1) + ",1:" + activeHeight + "]";
    }
}
