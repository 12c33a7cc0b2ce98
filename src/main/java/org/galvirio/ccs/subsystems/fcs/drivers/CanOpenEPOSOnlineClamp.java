/*
 * Drives the online clamp's EPOS controller, adding homing and brake control to the PDO-based base
 * class. Homing defines the current position as zero and waits for the controller. It then
 * requires a read position of exactly 0 before marking homing done and braking; any other result
 * throws with homingDone left false.
 */
package org.galvirio.ccs.subsystems.fcs.drivers;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.subsystems.fcs.common.EPOSControllerForOnlineClamp;
import org.galvirio.ccs.subsystems.fcs.errors.FcsHardwareException;
import org.galvirio.ccs.subsystems.fcs.errors.RejectedCommandException;

/**
 * EPOS controller for the online clamp.
 */
public class CanOpenEPOSOnlineClamp extends CanOpenEPOSWithPDO implements EPOSControllerForOnlineClamp {

    private boolean homingDone = false;
    private boolean brakeActivatedPub = false;

    @Override
    public void init() {
        super.init();

        hasEncoder = true;
    }
    
    @Override
    public void resetHoming() {
        homingDone = false;
    }
    
    @Override
    public boolean isBrakeActivatedPub() {
        return brakeActivatedPub;
    }

    @Override
    public void setBrakeActivatedPub(boolean brakeActivatedToPublish) {
        // Only stores the flag; unlike the linear-rail truck, it does not publish.
        this.brakeActivatedPub = brakeActivatedToPublish;
    }
    
    @Command(type = Command.CommandType.ACTION, level = 1, description = "Release brake to be able to move clamp.")
    public void releaseBrake() {
        if (!isEnabled()) {
            throw new RejectedCommandException(name + " can't releaseBrake if not enabled.");
        }
        doReleaseBrake();
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // The brake is applied only on a booted controller, after the base shutdown.
        if (isBooted()) {
            activateBrakeAndDisable();
        }
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "return true if homing is done: the controller knows its absolute position.")
    public boolean isHomingDone() {
        return homingDone;
    }

    @Override
    @Command(type = Command.CommandType.ACTION, level = 3, description = "Perform homing procedure of the clamp.")
    public void homing() {
        homingDone = false;
        // The new zero is checked by reading the position back; any value other than 0 throws.
        defineAbsolutePosition(0);
        checkHomingDone();
        position = readPosition();
        if (position != 0) {
            throw new FcsHardwareException(name + " could not do homing.");
        }
        homingDone = true;
        activateBrakeAndDisable();
    }

    @Override
    public void setHomingDone() {
        this.homingDone = true;
    }

    @Override
    public void updateHomingFromControllerStatusWord() {
        // Replaces the local flag with what the controller reports, so the result of resetHoming
        // or setHomingDone can be overwritten here.
        homingDone = checkHomingStatusOnController();
    }
}
