/*
 * Simulated flip rail actuator whose on and off calls change nothing and return null. Every query
 * method, covering on/off state, name, read value, sent value and current limits, throws
 * UnsupportedOperationException.
 */
package org.galvirio.ccs.subsystems.fcs.simulation;

import org.galvirio.ccs.subsystems.fcs.common.Actuator;

public class SimuFlipRailActuator implements Actuator {

    @Override
    public String off() {
        // Returns null, not a status string, so any caller using the result must handle null.
        return null;
    }

    @Override
    public String on() {
        // As with off, nothing is recorded, so isOn and isOff cannot reflect this call.
        return null;
    }

    @Override
    public boolean isOn() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isOff() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getReadValue() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getSentValue() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getSentCurrentMinValue() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getSentCurrentMaxValue() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
