package org.galvirio.ccs.subsystem.refrig.ui;

import org.galvirio.ccs.subsystem.monitor.data.MonitorState;
import org.galvirio.ccs.subsystem.refrig.data.RefrigState;
import org.galvirio.ccs.subsystem.refrig.data.RefrigState0;

/**
 * The Subscale window's control panel: the stand panel, given the state of a stand without load
 * set points as one whose set points are 0; the time of the last update is its tool tip.
 */
public class SubscaleControlPanel extends SubscaleControlPanel0 {

    private static final long serialVersionUID = 1L;

    public SubscaleControlPanel(SubscaleGUI gui) {
        super(gui);
    }

    /** Either state may be null; the channels' state is the table's. */
    public void updateControlPanel(RefrigState rs, MonitorState ms) {
        if (rs != null) {
            updateControlPanel(RefrigState0.of(rs));
        }
    }

    public void updateTime() {
        String time = new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date());
        javax.swing.SwingUtilities.invokeLater(() -> setToolTipText("Last update " + time));
    }
}
