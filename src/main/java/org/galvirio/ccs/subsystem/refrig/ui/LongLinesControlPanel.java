package org.galvirio.ccs.subsystem.refrig.ui;

/**
 * The long lines window's control panel: the stand panel (main power, load trip, load power).
 */
public class LongLinesControlPanel extends SubscaleControlPanel0 {

    private static final long serialVersionUID = 1L;

    public LongLinesControlPanel(LongLinesGUI gui) {
        super(gui);
    }
}
