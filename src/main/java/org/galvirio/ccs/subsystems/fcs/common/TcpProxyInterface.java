/*
 * Contract for hardware behind a TCP proxy: checking, connecting and disconnecting devices,
 * listing names and state, and publishing data.
 */
package org.galvirio.ccs.subsystems.fcs.common;

import java.util.List;

import org.galvirio.ccs.HardwareException;
import org.galvirio.ccs.command.annotations.Command;

public interface TcpProxyInterface {

    /**
     * Only this method carries the Command annotation, marking it a level-0 query.
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Retrieve information for booted devices and checks if CANopen node ID and serial number match those"
            + "in description file .")
    public void checkNewHardware() throws HardwareException;

    public void connectHardware() throws HardwareException;

    /**
     * Declares no HardwareException, so implementations cannot throw that checked exception here.
     */
    public void disconnectHardware();

    public String printHardwareList();

    public String printHardwareState();

    public List<String> listHardwareNames();

    public void publishData();

}
