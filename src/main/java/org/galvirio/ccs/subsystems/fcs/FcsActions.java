package org.galvirio.ccs.subsystems.fcs;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.KeyValueData;

/**
 * Actions of the filter changer whose durations are published.
 */
public class FcsActions {

    private FcsActions() {
    }

    /** Actions that are not those of one mobile item. */
    public enum GeneralAction {
        RECOVERY_CAROUSEL_CONTROLLER;

        /** Publishes how long the action took for the element at the given path, in ms. */
        public void publishDurationPerElement(Subsystem subs, long durationMillis, String path) {
            subs.publishSubsystemDataOnStatusBus(new KeyValueData(path + "/" + name() + "_duration", durationMillis));
        }
    }
}
