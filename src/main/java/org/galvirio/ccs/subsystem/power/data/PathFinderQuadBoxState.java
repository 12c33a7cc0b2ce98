package org.galvirio.ccs.subsystem.power.data;

import java.util.Map;

import org.galvirio.ccs.subsystem.power.constants.SwitchState;

/**
 * The state of the PathFinder quad box, whose switches are those of the ComCam one.
 */
public class PathFinderQuadBoxState extends ComCamQuadBoxState {

    private static final long serialVersionUID = 1L;

    public PathFinderQuadBoxState(int tickMillis, Map<Integer, SwitchState> switchStates) {
        super(tickMillis, switchStates);
    }
}
