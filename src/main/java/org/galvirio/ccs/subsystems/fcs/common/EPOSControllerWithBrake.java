package org.galvirio.ccs.subsystems.fcs.common;

import org.galvirio.ccs.subsystems.fcs.EPOSEnumerations;
import org.galvirio.ccs.subsystems.fcs.utils.FcsUtils;

/**
 * An EPOS controller whose motor has a holding brake, driven by the holding brake output: bit 2
 * of its digital outputs state (0x2078 sub 1), set while the brake holds.
 */
public interface EPOSControllerWithBrake extends EPOSController {

    /** The brake state to publish. */
    boolean isBrakeActivatedPub();

    void setBrakeActivatedPub(boolean brakeActivatedToPublish);

    default void activateBrake() {
        int state = (int) readParameter(EPOSEnumerations.Parameter.DigitalOutputFonctionnalityState);
        writeParameter(EPOSEnumerations.Parameter.DigitalOutputFonctionnalityState, FcsUtils.force2one(state, 2));
    }

    /** Releases the brake, with no check. */
    default void doReleaseBrake() {
        int state = (int) readParameter(EPOSEnumerations.Parameter.DigitalOutputFonctionnalityState);
        writeParameter(EPOSEnumerations.Parameter.DigitalOutputFonctionnalityState, FcsUtils.force2zero(state, 2));
    }

    /** Whether the brake is activated, as the controller reports it. */
    default boolean isBrakeActivated() {
        return ((readParameter(EPOSEnumerations.Parameter.DigitalOutputFonctionnalityState) >> 2) & 1) == 1;
    }

    /** Activates the brake, then disables the controller. */
    default void activateBrakeAndDisable() {
        activateBrake();
        goToSwitchOnDisabled();
        setBrakeActivatedPub(true);
    }

    /** Enables the controller, then releases the brake. */
    default void enableAndReleaseBrake() {
        goToOperationEnable();
        doReleaseBrake();
        setBrakeActivatedPub(false);
    }
}
