/*
 * Lets simulation code reach the filter identificator's sensors through
 * SimuFilterIDPlutoGatewayInterface and refresh them through the gateway.
 */
package org.galvirio.ccs.subsystems.fcs.simulation;

import java.util.List;

import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.subsystems.fcs.DigitalSensor;
import org.galvirio.ccs.subsystems.fcs.FilterIdentificator;

/**
 * A simulated gateway that also gives the sensors of the filter identificator.
 */
public class SimuPlutoGatewayWithFilterID extends SimuPlutoGateway implements SimuFilterIDPlutoGatewayInterface {

    @LookupField(strategy = LookupField.Strategy.TREE)
    private FilterIdentificator filterIdentificator;

    @Override
    public List<DigitalSensor> getFilterIDSensors() {
        // The list comes from the looked-up identificator, so it is reachable only once lookup has
        // filled that field.
        return filterIdentificator.getFilterIDSensors();
    }

    @Override
    public void updateFilterIDSensors() {
        // Delegates to the inherited updateValues; no filter-ID bit is written here.
        updateValues();
    }
}
