/*
 * Simulates the loader carrier's motor controller. A target position is reached through timed
 * intermediate steps, and at each step the carrier position, the sibling Pluto gateway's position
 * sensors and the loader state are refreshed and published. init refuses to continue without that
 * gateway. All other behaviour comes from the in-memory EPOS simulation it extends.
 */
package org.galvirio.ccs.subsystems.fcs.simulation;

import java.util.logging.Logger;

import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupPath;
import org.galvirio.ccs.subsystems.fcs.Loader;
import org.galvirio.ccs.subsystems.fcs.LoaderCarrier;
import org.galvirio.ccs.subsystems.fcs.errors.FcsHardwareException;
import org.galvirio.ccs.subsystems.fcs.errors.RejectedCommandException;

public class SimuLoaderCarrierController extends SimuEPOSController {

    private static final Logger FCSLOG = Logger.getLogger(SimuLoaderCarrierController.class.getName());

    @LookupField(strategy = LookupField.Strategy.TREE, pathFilter = ".*carrier")
    private LoaderCarrier carrier;

    @LookupField(strategy = LookupField.Strategy.TREE, pathFilter = "loader")
    private Loader loader;
    
    @LookupField(strategy = LookupField.Strategy.SIBLINGS)
    private SimuLoaderPlutoGateway plutoGateway;

    @LookupPath
    private String nodePath;

    public SimuLoaderCarrierController() {
        super();
    }

    @Override
    public void init() {

        // Fails at init if no sibling gateway was injected, since every move calls it.
        if (plutoGateway == null) {
            throw new RuntimeException("Invalid initialization. An instance of SimuAutochangerPlutoGateway should have been picked up"
                    + " from the Lookup tree from the siblinds of this node: " + nodePath);
        }

    }

    /**
     * In PROFILE_POSITION mode this methods set the target position. For
     * simulation we also simulate the carrier position sensors with plutoGateway.
     *
     * @param positionToReached the position reached at the end of the process.
     */
    @Override
    public void writeTargetPosition(int positionToReached) {
        this.targetPosition = positionToReached;
        int positionInitiale = this.position;

        FCSLOG.finer("loader carrier is moving.");
        FCSLOG.finer(name + "=>position intitiale=" + position);

        // The move runs in stepsNB = 20 slices: 19 intermediate positions, each followed by a 10
        // ms sleep and a halt check, then a jump to the exact target. Example: from 0 to 1000,
        // step is 50, giving 50 to 950 and then 1000. Integer division truncates, and a distance
        // under 20 gives step 0, so the carrier stays at its start until the final jump.
        int stepsNB = 20;

        int step = (targetPosition - position) / stepsNB;

        for (int i = 1; i < stepsNB; i++) {
            try {
                this.position = positionInitiale + i * step;
                carrier.updatePosition();

                // During the move, handoff or storage is reported only on an exact match with
                // those positions, otherwise in travel; engaged is checked only at the final
                // position.
                if (this.position == carrier.getHandoffPosition()) {
                    FCSLOG.finer("plutoGateway=" + plutoGateway.toString());
                    plutoGateway.simulateLoaderCarrierIsAtHandoff();
                } else if (this.position == carrier.getStoragePosition()) {
                    plutoGateway.simulateLoaderCarrierIsAtStorage();
                } else {
                    plutoGateway.simulateLoaderCarrierIsInTravel();
                }
                loader.updateStateWithSensors();
                carrier.publishData();
                
                FCSLOG.finer(name + "i=" + i + "," + "position=" + position);

                try {

                    Thread.sleep(10);

                    // check to avoid running infinitely after a halt is requested :
                    if (carrier.getHaltRequired().get()) {
                        // A halt returns at once: position stays at the last step, and the final
                        // position and sensor update are skipped.
                        FCSLOG.finer(name + " STOP simulated carrier motion.");
                        return;
                    }

                } catch (InterruptedException ex) {
                    // An interrupted sleep reaches the caller as a RejectedCommandException.
                    throw new RejectedCommandException(name + " sleep was interrupted.");
                }

            } catch (FcsHardwareException ex) {
                // Hardware errors during a step are logged and rethrown as a
                // RejectedCommandException carrying the original message.
                FCSLOG.severe(ex.toString());
                throw new RejectedCommandException(ex.getMessage());
            }
        }
        // The final position is set exactly, and the matching sensor state is chosen among
        // handoff, storage, engaged or travel. Unlike the steps, this part calls neither
        // carrier.updatePosition, loader.updateStateWithSensors nor publishData.
        this.position = targetPosition;
        if (this.position == carrier.getHandoffPosition()) {
            FCSLOG.finer("plutoGateway=" + plutoGateway.toString());
            plutoGateway.simulateLoaderCarrierIsAtHandoff();
        }else if(this.position == carrier.getStoragePosition()) {
            plutoGateway.simulateLoaderCarrierIsAtStorage();
        }else if (this.position == carrier.getEngagedPosition()) {
            plutoGateway.simulateLoaderCarrierIsAtEngaged();
        } else {
            plutoGateway.simulateLoaderCarrierIsInTravel();
        }
       
    }
}
