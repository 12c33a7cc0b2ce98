package org.galvirio.ccs.subsystems.fcs.simulation;

import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.subsystems.fcs.LoaderClamp;

/**
 * A simulated controller of the loader's clamp: the current or position reached at once; the
 * clamping current clamps, the opening current opens, another current unclamps, and the closing
 * position closes, in the loader's simulated gateway.
 */
public class SimuLoaderClampController extends SimuEPOSController {

    @LookupField(strategy = LookupField.Strategy.TREE)
    private LoaderClamp clamp;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private SimuLoaderPlutoGateway plutoGateway;

    @Override
    public void writeCurrent(int current) {
        actualCurrent = current;
        targetCurrent = current;
        if (current == clamp.getCurrentToClamp()) {
            plutoGateway.simulateLoaderClampIsClamped();
        } else if (current == clamp.getCurrentToOpen()) {
            plutoGateway.simulateLoaderClampIsOpened();
        } else if (clamp.isClamped()) {
            plutoGateway.simulateLoaderClampIsClosed();
        }
    }

    @Override
    public void writeTargetPosition(int targetPosition) {
        this.targetPosition = targetPosition;
        this.position = targetPosition;
        if (targetPosition == clamp.getRelativePositionToClose()) {
            plutoGateway.simulateLoaderClampIsClosed();
        }
    }
}
