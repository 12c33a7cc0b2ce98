package org.galvirio.ccs.subsystems.fcs.common;

import org.galvirio.ccs.subsystems.fcs.EPOSEnumerations.EposState;

/**
 * A part moved by an EPOS controller.
 */
public interface MovedByEPOSController {

    EPOSController getController();

    default String getControllerName() {
        return getController().getName();
    }

    /** Whether the controller is in fault, as last read. */
    default boolean isControllerInFault() {
        return getController().getEposState() == EposState.FAULT;
    }

    /** Records that the controller is, or is no more, in fault. */
    default void setControllerInFault(boolean controllerInFault) {
    }
}
