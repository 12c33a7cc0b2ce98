/*
 * Module that presents itself as a Sensor and holds a package-private CanOpenPlutoGateway field.
 * Each of its Sensor methods, getValue, readNewValue and updateValue, throws
 * UnsupportedOperationException when called, so no reading reaches a caller through this class.
 */
package org.galvirio.ccs.subsystems.fcs.drivers;

import org.galvirio.ccs.HardwareException;
import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.subsystems.fcs.common.Sensor;
import org.galvirio.ccs.subsystems.fcs.errors.SensorValueOutOfRangeException;

public class PlutoSensor extends Module implements Sensor
{

   CanOpenPlutoGateway pluto_gateway;
   
   @Override
    public int getValue() {
       throw new UnsupportedOperationException("Not supported yet."); 
        
    }

    @Override
    public int readNewValue() throws HardwareException {
        
       throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public void updateValue() throws SensorValueOutOfRangeException, HardwareException {
      
       throw new UnsupportedOperationException("Not supported yet."); 
    }
}
