package org.galvirio.ccs.subsystem.power.data;

import java.util.Map;

import org.galvirio.ccs.subsystem.power.constants.SwitchState;

/**
 * The state of the ComCam quad box, its switches being those of
 * {@link org.galvirio.ccs.subsystem.power.constants.ComCamQuadBoxSwitches}.
 */
public class ComCamQuadBoxState extends QuadBoxState {

    private static final long serialVersionUID = 1L;

    public ComCamQuadBoxState(int tickMillis, Map<Integer, SwitchState> switchStates) {
        super(tickMillis, switchStates);
    }
}
