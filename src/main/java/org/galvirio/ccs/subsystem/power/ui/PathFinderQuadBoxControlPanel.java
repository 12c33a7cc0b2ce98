package org.galvirio.ccs.subsystem.power.ui;

/**
 * Panel of the PathFinder quad box, whose switches are those of the ComCam box.
 */
public class PathFinderQuadBoxControlPanel extends ComCamQuadBoxControlPanel {

    private static final long serialVersionUID = 1L;

    public PathFinderQuadBoxControlPanel(String agent) {
        super(agent);
    }
}
