// Stand-in for the graphical console host (not available here): layout spacings.
package org.galvirio.ccs.gconsole.base;

import java.awt.Dimension;

/** Spacings used between the widgets of console pages. */
public final class Const {

    /** Horizontal gap between widgets in a row. */
    public static final Dimension HDIM = new Dimension(10, 0);
    /** Vertical gap between rows. */
    public static final Dimension VDIM = new Dimension(0, 5);

    private Const() {
    }
}
