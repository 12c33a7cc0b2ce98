/*
 * Declares reading a temperature as a double, either directly from hardware or from a stored
 * CANopen PDO reply.
 */
package org.galvirio.ccs.subsystems.fcs;

import org.galvirio.ccs.HardwareException;
import org.galvirio.ccs.bus.BadCommandException;
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenProxy;

public interface Thermometer {

    public double readTemperature() throws HardwareException;    
    
    public double readTemperatureWithPDO(CanOpenProxy.PDOStorage pdoReply) throws BadCommandException;
}
