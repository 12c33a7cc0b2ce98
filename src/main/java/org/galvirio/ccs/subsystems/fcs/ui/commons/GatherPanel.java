package org.galvirio.ccs.subsystems.fcs.ui.commons;

import javax.swing.JPanel;

/** The panels of a page's devices, which a {@link BottomPanel} lists. */
public abstract class GatherPanel {

    /** The panel of the CANopen hardware. */
    public abstract JPanel getHardwarePanel();
}
