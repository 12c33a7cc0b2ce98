/*
 * Holds one CANopen command as package-visible fields: name, node ID, object index and subindex,
 * size and data.
 */
package org.galvirio.ccs.subsystems.fcs.drivers;

public class CanOpenCommand {

    String command;
    int nodeID;
    int index;
    int subindex;
    int size;
    int data;

    public CanOpenCommand(String aCommand, int nodeID, int anIndex) {
        this.command = aCommand;
        this.nodeID = nodeID;
        this.index = anIndex;
        this.subindex = 0;
        this.size = 0;
    }

}
