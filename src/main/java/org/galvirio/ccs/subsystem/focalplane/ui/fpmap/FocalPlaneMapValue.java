package org.galvirio.ccs.subsystem.focalplane.ui.fpmap;

import java.awt.Color;

/**
 * What a focal-plane map shows for one segment: a background colour and a tool tip; a split
 * value asks the map to show the segments below this one. {@link #NONE} is a segment with no
 * data, {@link #EMPTY} a place where there is no segment; a model gives null where it has
 * nothing to say at that level.
 */
public class FocalPlaneMapValue {

    public static final FocalPlaneMapValue NONE = new FocalPlaneMapValue();
    public static final FocalPlaneMapValue EMPTY = new FocalPlaneMapValue();

    public Color bgColor;
    public String toolTip;
    private boolean split;

    public boolean isSplit() {
        return split;
    }

    public void setSplit(boolean split) {
        this.split = split;
    }
}
